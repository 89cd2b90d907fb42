package com.bravano.vvportal.viewer.pdf.data.model;

public class BgmInfo implements java.io.Serializable {
    public BgmInfo(Object... args) {
    }
}
