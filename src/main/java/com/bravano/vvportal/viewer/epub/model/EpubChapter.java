package com.bravano.vvportal.viewer.epub.model;

public class EpubChapter implements java.io.Serializable {
    public EpubChapter(Object... args) {
    }
}
