package com.bravano.vvportal.viewer.pdf.data.model;

public class MediaFileInfo implements java.io.Serializable {
    public MediaFileInfo(Object... args) {
    }
}
