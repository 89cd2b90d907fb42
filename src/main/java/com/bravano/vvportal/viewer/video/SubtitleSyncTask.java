package com.bravano.vvportal.viewer.video;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Finds the subtitle shown at a play position (ms) off the main thread: the entry whose start to
 * end range holds the position, or null between entries.
 */
public class SubtitleSyncTask extends AsyncTask<Void, Void, Subtitle> {

    private final ArrayList<Subtitle> subtitles;
    private final int position;
    private final SubtitleListener listener;

    public SubtitleSyncTask(ArrayList<Subtitle> subtitles, int position, SubtitleListener listener) {
        // A copy, since the player may clear its list while this runs.
        this.subtitles = subtitles != null ? new ArrayList<>(subtitles) : new ArrayList<Subtitle>();
        this.position = position;
        this.listener = listener;
    }

    @Override
    protected Subtitle doInBackground(Void... params) {
        for (Subtitle subtitle : subtitles) {
            if (position >= subtitle.start && position <= subtitle.end) {
                return subtitle;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Subtitle subtitle) {
        if (listener != null) {
            listener.onSubtitleChanged(subtitle);
        }
    }

    public interface SubtitleListener {
        void onSubtitleChanged(Subtitle subtitle);
    }
}
