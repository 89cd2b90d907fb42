package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

public class LinkStyle implements java.io.Serializable {
    public LinkStyle(Object... args) {
    }
}
