package com.bravano.vvportal.info;

public class RecordInfo implements java.io.Serializable {
    public RecordInfo(Object... args) {
    }
}
