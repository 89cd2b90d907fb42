package com.bravano.vvportal.statistic.record;

public class ClickVideoRecord implements java.io.Serializable {
    public ClickVideoRecord(Object... args) {
    }
}
