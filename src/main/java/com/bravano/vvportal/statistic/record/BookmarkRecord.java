package com.bravano.vvportal.statistic.record;

public class BookmarkRecord implements java.io.Serializable {
    public BookmarkRecord(Object... args) {
    }
}
