/*
 * Loads a lyric file on a background thread. It finds the cached file, gets a decrypted copy's
 * path, reads it line by line into an LrcInfo and sorts the timed lines. The result reaches
 * onLrcLoaded on the UI thread, which stores it and sets ready. The listener is told then, or
 * later in setListener if it is attached after loading ends. A missing file or any parse failure
 * gives null, and deliverResult does not call the listener for null.
 */
package com.bravano.vvportal.viewer.lrc;

import android.os.AsyncTask;

import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcLoader extends AsyncTask<Void,Void,LrcInfo>{

    private LoadListener listener;
    private final int resourceId;
    private final String resourceName;
    /**
     * Set once loading has finished, even when the result is null.
     */
    private boolean ready;
    private LrcInfo lrcInfo;

    public LrcLoader(int resourceId, String resourceName, LoadListener listener) {
        this.listener = listener;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
    }

    @Override
    protected LrcInfo doInBackground(Void... voids) {
        return loadLrc();
    }

    @Override
    protected void onPostExecute(LrcInfo lrcInfo) {
        onLrcLoaded(lrcInfo);
    }

    protected LrcInfo loadLrc() {
        LrcInfo lrc = null;
        BufferedReader br = null;
        try {
            File f = CacheFileUtil.getFileWithExtension(resourceId,resourceName);
            if (f != null && f.exists()) {
                // Placeholder key codes
                int[] k = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // The key comes from the int array and is used to get the path of a decrypted
                // copy; a null path leaves the result null.
                String key = DemoTool.socialEIrelia(k);
                String filePath = BitmapUtil.getDecryptedPath(resourceId, f.getAbsolutePath(), key);
                if(filePath != null) {
                    br = new BufferedReader(new FileReader(filePath));
                    lrc = parseLrc(br);
                }
            }
        } catch (Exception e) {
            // A parse error also ends up here, for example a bad number in parseTime or a tag line
            // with no ']'. Since lrc is only assigned after parseLrc returns, the whole result
            // becomes null.
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sorting uses LrcLine's natural ordering. It is needed because a line with several time
        // tags, or a file out of time order, adds entries out of order.
        if(lrc != null)
            Collections.sort(lrc.lines);
        return lrc;
    }

    private LrcInfo parseLrc(BufferedReader br) throws IOException {
        LrcInfo lrc = new LrcInfo();
        lrc.resourceName = resourceName;

        String line;
        while ((line = br.readLine()) != null) {
            parseLine(lrc,line);
        }

        return lrc;
    }

    private void deliverResult() {
        // Both conditions must hold, so whichever of setListener or onLrcLoaded comes second does
        // the delivery.
        if(listener != null && lrcInfo != null) {
            listener.onLrcParsed(resourceId,resourceName,lrcInfo);
        }
    }

    private void parseLine(LrcInfo lrc,String line) {
        if (line.startsWith("[ti:")) {
            // Takes the text between the 4-character prefix and the last ']'; without a ']'
            // substring throws and the load fails.
            String title = line.substring(4, line.lastIndexOf("]"));
            lrc.title = title;
        } else if (line.startsWith("[ar:")) {
            String singer = line.substring(4, line.lastIndexOf("]"));
            lrc.artist = singer;
        } else if (line.startsWith("[al:")) {
            String album = line.substring(4, line.lastIndexOf("]"));
            lrc.album = album;
        } else if (line.startsWith("[by:")) {
            String bySomeBody = line.substring(4, line.lastIndexOf("]"));
            lrc.bySomeBody = bySomeBody;
        } else {
            // Matches [m:ss.xxx] or [m:ss] tags with 1–3 minute digits; other bracket lines such
            // as [offset:...] do not match and add nothing.
            Pattern p = Pattern.compile("\\[(\\d{1,3}:\\d{1,2}\\.\\d{1,3})\\]|\\[(\\d{1,3}:\\d{1,2})\\]");
            Matcher m = p.matcher(line);
            // "[00:10.00][01:20.00]Hello" splits into "", "", "Hello". A line of tags only splits
            // into an empty array, so its content stays "".
            String[] sa = p.split(line);

            if (sa.length >= 0) {
                String content = "";
                if (sa.length > 0) {
                    content = sa[sa.length - 1].trim();
                }

                while (m.find()) {
                    //[01:30.21]
                    String timeTag = m.group();
                    int lrcMsecond = parseTime(timeTag.substring(1, timeTag.length() - 1));
                    // Each tag adds its own LrcLine with the same text.
                    lrc.lines.add(new LrcLine(content, lrcMsecond));
                }
            }
        }
    }

    /**
     * "01:30.21" gives 1*60000 + 30*1000 + 210 = 90210 ms.
     */
    private int parseTime(String s) {
        String[] time;
        time = s.split(":");
        int min = Integer.parseInt(time[0]);
        int second = 0;
        int msecond = 0;
        // Optional fraction of a second: ".5", ".50" and ".500" are all 500 ms
        if (time[1].contains(".")) {
            String[] sa = time[1].split("\\.");
            second = Integer.parseInt(sa[0]);
            msecond = Integer.parseInt((sa[1] + "00").substring(0, 3));
        } else {
            second = Integer.parseInt(time[1]);
        }
        // "02:05" has no fraction: 2*60000 + 5*1000 = 125000 ms.
        return min * 60 * 1000 + second * 1000 + msecond;
    }

    public void setListener(LoadListener listener) {
        // Attaching after loading has finished delivers the stored result at once.
        this.listener = listener;
        if(ready) {
            deliverResult();
        }
    }

    protected void onLrcLoaded(LrcInfo lrcInfo) {
        this.lrcInfo = lrcInfo;
        ready = true;
        deliverResult();
    }


    public interface LoadListener {
        void onLrcParsed(int resourceId, String resourceName, LrcInfo lrcInfo);
    }
}
