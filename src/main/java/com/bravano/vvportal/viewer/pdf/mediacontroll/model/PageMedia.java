package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.util.ArrayList;

/**
 * The media of one PDF page, as MediaLoader sorts them: all link areas of the page and the
 * groups the controls play.
 */
public class PageMedia {

    public int page;
    public ArrayList<MediaItem> pageItems = new ArrayList<>();
    public ArrayList<MediaItem> mainItems = new ArrayList<>();
    public ArrayList<MediaItem> linkItems = new ArrayList<>();
    public ArrayList<MediaItem> singleItems = new ArrayList<>();
    public ArrayList<MediaItem> bookmarkItems = new ArrayList<>();

    public PageMedia(int page) {
        this.page = page;
    }

    /** Empties every list. */
    public void release() {
        pageItems.clear();
        mainItems.clear();
        linkItems.clear();
        singleItems.clear();
        bookmarkItems.clear();
    }
}
