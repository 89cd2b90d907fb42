package com.bravano.vvportal.viewer.lrc;

/**
 * One timed line of a lyric file. Lines sort by time.
 */
public class LrcLine implements Comparable<LrcLine> {

    public String text;
    /** Milliseconds. */
    public int time;
    public boolean highlighted;

    public LrcLine(String text, int time) {
        this.text = text;
        this.time = time;
    }

    @Override
    public int compareTo(LrcLine other) {
        return Integer.compare(time, other.time);
    }
}
