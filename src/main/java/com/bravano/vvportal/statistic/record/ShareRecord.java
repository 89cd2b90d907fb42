package com.bravano.vvportal.statistic.record;

public class ShareRecord implements java.io.Serializable {
    public ShareRecord(Object... args) {
    }
}
