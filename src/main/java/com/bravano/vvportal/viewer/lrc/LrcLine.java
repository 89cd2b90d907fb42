package com.bravano.vvportal.viewer.lrc;

public class LrcLine implements java.io.Serializable {
    public LrcLine(Object... args) {
    }
}
