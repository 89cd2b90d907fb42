package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

public class PageMedia implements java.io.Serializable {
    public PageMedia(Object... args) {
    }
}
