/*
 * Holds one media file's record as read-only values: the constructor sets all seven fields once
 * and each getter returns its field unchanged.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * A media file of a PDF book (media_list row).
 */
public class MediaFileInfo {

    private int mediaId;
    private int type;
    private String url;
    /**
     * A long, so sizes above the int range fit without overflow.
     */
    private long fileSize;
    private int bookId;
    /**
     * Stored as passed, null included; getSubtitleUrl returns it with no default put in its place.
     */
    private String subtitleUrl;
    /**
     * Kept as the raw int given; this class gives its values no meaning.
     */
    private int fileState;

    public MediaFileInfo(int mediaId, int type, String url, long fileSize, int bookId, String subtitleUrl, int fileState) {
        this.mediaId = mediaId;
        this.type = type;
        this.url = url;
        this.fileSize = fileSize;
        this.bookId = bookId;
        this.subtitleUrl = subtitleUrl;
        this.fileState = fileState;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getBookId() {
        return bookId;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public int getFileState() {
        return fileState;
    }
}
