package com.bravano.vvportal.viewer.epub.model;

import java.io.Serializable;

/**
 * An EPUB bookmark (epub_bookmark row): the chapter, the position in it and a text excerpt.
 */
public class EpubChapter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 1-based chapter. */
    public int sectionNo;
    /** Position in the chapter, scaled by EpubPagination.POSITION_SCALE. */
    public int percent;
    public String text;
    /** Seconds. */
    public int addTime;

    public EpubChapter(int sectionNo, int percent, String text, int addTime) {
        this.sectionNo = sectionNo;
        this.percent = percent;
        this.text = text;
        this.addTime = addTime;
    }
}
