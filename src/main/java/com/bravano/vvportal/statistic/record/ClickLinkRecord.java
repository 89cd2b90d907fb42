package com.bravano.vvportal.statistic.record;

public class ClickLinkRecord implements java.io.Serializable {
    public ClickLinkRecord(Object... args) {
    }
}
