package com.bravano.vvportal.statistic.record;

public class OpenCloseBookRecord implements java.io.Serializable {
    public OpenCloseBookRecord(Object... args) {
    }
}
