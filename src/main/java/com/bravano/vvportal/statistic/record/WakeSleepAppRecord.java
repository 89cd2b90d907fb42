package com.bravano.vvportal.statistic.record;

public class WakeSleepAppRecord implements java.io.Serializable {
    public WakeSleepAppRecord(Object... args) {
    }
}
