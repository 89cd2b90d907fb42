package com.bravano.vvportal.statistic.record;

public class BrowseDetailRecord implements java.io.Serializable {
    public BrowseDetailRecord(Object... args) {
    }
}
