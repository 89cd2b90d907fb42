package com.bravano.vvportal.statistic.record;

public class ViewPageRecord implements java.io.Serializable {
    public ViewPageRecord(Object... args) {
    }
}
