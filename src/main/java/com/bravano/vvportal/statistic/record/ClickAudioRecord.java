package com.bravano.vvportal.statistic.record;

public class ClickAudioRecord implements java.io.Serializable {
    public ClickAudioRecord(Object... args) {
    }
}
