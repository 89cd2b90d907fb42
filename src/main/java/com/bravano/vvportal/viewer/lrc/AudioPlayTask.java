package com.bravano.vvportal.viewer.lrc;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Finds the lyric line sung at a play position (ms) off the main thread: the last line that starts
 * at or before it, or the first line before any has started. Lines are sorted by time (LrcLoader).
 * An empty list reports nothing.
 */
public class AudioPlayTask extends AsyncTask<Void, Void, Integer> {

    private final ArrayList<LrcLine> lines;
    private final int position;
    private final AudioPlayListener listener;

    public AudioPlayTask(ArrayList<LrcLine> lines, int position, AudioPlayListener listener) {
        this.lines = lines;
        this.position = position;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (lines.isEmpty()) {
            return -1;
        }
        int index = 0;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).time <= position) {
                index = i;
            } else {
                break;
            }
        }
        return index;
    }

    @Override
    protected void onPostExecute(Integer index) {
        if (listener != null && index >= 0) {
            listener.onPageChanged(index);
        }
    }

    public interface AudioPlayListener {
        /**
         * The index of the current line.
         */
        void onPageChanged(int line);
    }
}
