package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a lesson's downloaded subtitle file (SubRip: a number, "00:00:01,000 --> 00:00:02,500",
 * then the text lines of the entry, entries apart by a blank line) off the main thread. A missing
 * or unreadable file gives an empty list. A listener attached after the task has finished still
 * gets the result.
 */
public class VideoLoadTask extends AsyncTask<Void, Void, ArrayList<Subtitle>> {

    private static final Pattern TIME_LINE = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    private final int bookId;
    private final String fileName;
    private VideoLoadListener listener;
    private ArrayList<Subtitle> subtitles;
    private boolean loaded;

    public VideoLoadTask(int bookId, String fileName, VideoLoadListener listener) {
        this.bookId = bookId;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected ArrayList<Subtitle> doInBackground(Void... params) {
        ArrayList<Subtitle> list = new ArrayList<>();
        File file = CacheFileUtil.getFileWithExtension(bookId, fileName);
        if (file == null || !file.exists()) {
            return list;
        }
        BufferedReader reader = null;
        try {
            // The file is kept encrypted, as the lyrics are (LrcLoader): its decrypted copy is read.
            String path = BitmapUtil.getDecryptedPath(bookId, file.getAbsolutePath(), DemoTool.socialEIrelia(new int[]{/* key placeholder */}));
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            Subtitle current = null;
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = TIME_LINE.matcher(line);
                if (m.find()) {
                    addEntry(list, current, text);
                    current = new Subtitle(toMillis(m, 1), toMillis(m, 5), "");
                    text.setLength(0);
                } else if (current != null && line.trim().length() > 0) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(line.trim());
                } else if (current != null) {
                    // A blank line ends the entry; the number line of the next one is skipped.
                    addEntry(list, current, text);
                    current = null;
                    text.setLength(0);
                }
            }
            addEntry(list, current, text);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return list;
    }

    private static void addEntry(ArrayList<Subtitle> list, Subtitle entry, StringBuilder text) {
        if (entry != null) {
            entry.text = text.toString();
            list.add(entry);
        }
    }

    /**
     * The fraction is milliseconds: "1" is 100 ms, "10" 100 ms, "100" 100 ms.
     */
    private static int toMillis(Matcher m, int group) {
        int hours = Integer.parseInt(m.group(group));
        int minutes = Integer.parseInt(m.group(group + 1));
        int seconds = Integer.parseInt(m.group(group + 2));
        int millis = Integer.parseInt((m.group(group + 3) + "00").substring(0, 3));
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }

    @Override
    protected void onPostExecute(ArrayList<Subtitle> result) {
        subtitles = result;
        loaded = true;
        deliverResult();
    }

    public void setListener(VideoLoadListener listener) {
        this.listener = listener;
        if (loaded) {
            deliverResult();
        }
    }

    private void deliverResult() {
        if (listener != null) {
            listener.onSubtitlesLoaded(bookId, fileName, subtitles);
        }
    }

    public interface VideoLoadListener {
        void onSubtitlesLoaded(int bookId, String fileName, ArrayList<Subtitle> subtitles);
    }
}
