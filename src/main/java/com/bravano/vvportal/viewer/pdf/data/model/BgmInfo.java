/*
 * Holds one page's background-music record as read-only values: the constructor sets every field
 * and the getters only return them, so an instance never changes after it is built.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * The background music of one page (book_page_bgm row).
 */
public class BgmInfo {

    private int bgmId;
    private int bookId;
    private int mediaId;
    /**
     * Start and end are kept as the text given; nothing in this class parses or checks them.
     */
    private String start;
    private String end;
    private int page;

    public BgmInfo(int bgmId, int bookId, int mediaId, String start, String end, int page) {
        this.bgmId = bgmId;
        this.bookId = bookId;
        this.mediaId = mediaId;
        this.start = start;
        this.end = end;
        this.page = page;
    }

    public int getBgmId() {
        return bgmId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public int getPage() {
        return page;
    }
}
