package com.bravano.vvportal.viewer.epub.model;

public class EpubLocation implements java.io.Serializable {
    public EpubLocation(Object... args) {
    }
}
