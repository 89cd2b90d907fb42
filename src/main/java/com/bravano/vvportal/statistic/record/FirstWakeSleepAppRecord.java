package com.bravano.vvportal.statistic.record;

public class FirstWakeSleepAppRecord implements java.io.Serializable {
    public FirstWakeSleepAppRecord(Object... args) {
    }
}
