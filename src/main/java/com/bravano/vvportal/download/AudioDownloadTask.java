/*
 * Downloads one file of a book on a background thread and reports success or failure on the main
 * thread. doInBackground streams the response into a .tmp sibling of the target and renames it
 * only after the last byte. onPostExecute stores the outcome and delivers it, and setListener
 * delivers it again when a listener is attached after completion.
 */
package com.bravano.vvportal.download;

import android.os.AsyncTask;

import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the lyric or subtitle file of a lesson (its path on the file server, appInfo.rootPath +
 * '/' + fileName) into CacheFileUtil.getFileWithExtension(bookId, fileName), where LrcLoader and
 * VideoLoadTask read it. The file is written under a temporary name and renamed when complete, so
 * a broken download never looks like a cached file. A listener attached after the task has
 * finished still gets the result.
 */
public class AudioDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final int bookId;
    private final String fileName;
    private AudioDownloadListener listener;
    /**
     * finished and success are set together in onPostExecute, which AsyncTask runs on the main
     * thread.
     */
    private boolean finished;
    private boolean success;

    public AudioDownloadTask(int bookId, String fileName, AudioDownloadListener listener) {
        this.bookId = bookId;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File target = CacheFileUtil.getFileWithExtension(bookId, fileName);
        if (target == null) {
            // Without a cache location for this book and name, the task fails without any network
            // call.
            return false;
        }
        File temp = new File(target.getAbsolutePath() + ".tmp");
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            conn = DownloadUtils.openRangeConnection(new URL(DownloadUtils.getFilePath(fileName)), 0, -1, 0);
            int code = conn.getResponseCode();
            // Any status other than 200 or 206 counts as failure, and nothing is written.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            is = conn.getInputStream();
            os = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                // Cancellation is checked once per 8 KB chunk. Returning here leaves the partial
                // temp file for the finally block to delete.
                if (isCancelled()) {
                    return false;
                }
                os.write(buffer, 0, read);
            }
            // Closed before the rename so every byte is flushed. Setting os to null keeps the
            // finally block from closing it a second time.
            os.close();
            os = null;
            // The result of the rename is the outcome, so a failed rename reports the download as
            // failed.
            return temp.renameTo(target);
        } catch (IOException e) {
            ErrorLogger.log(e);
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
            if (conn != null) {
                conn.disconnect();
            }
            // Runs on every path. After a successful rename the temp name no longer exists;
            // otherwise this removes the partial file.
            temp.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finished = true;
        success = result;
        deliverResult();
    }

    public void setListener(AudioDownloadListener listener) {
        this.listener = listener;
        // A listener attached after completion gets the stored result at once, while one attached
        // earlier hears it from onPostExecute. Each call after completion delivers the result
        // again.
        if (finished) {
            deliverResult();
        }
    }

    private void deliverResult() {
        if (listener != null) {
            if (success) {
                listener.onDownloadSuccess(bookId, fileName);
            } else {
                listener.onDownloadFailed(bookId, fileName);
            }
        }
    }

    public interface AudioDownloadListener {
        void onDownloadSuccess(int bookId, String fileName);

        void onDownloadFailed(int bookId, String fileName);
    }
}
