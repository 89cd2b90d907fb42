package com.bravano.vvportal.viewer.video;

import java.io.Serializable;

/**
 * One subtitle of a video: its text and when it shows, in milliseconds.
 */
public class Subtitle implements Serializable {
    private static final long serialVersionUID = 1L;

    public int start;
    public int end;
    public String text;

    public Subtitle(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
