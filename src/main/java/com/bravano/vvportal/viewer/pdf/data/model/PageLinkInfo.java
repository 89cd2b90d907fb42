package com.bravano.vvportal.viewer.pdf.data.model;

public class PageLinkInfo implements java.io.Serializable {
    public PageLinkInfo(Object... args) {
    }
}
