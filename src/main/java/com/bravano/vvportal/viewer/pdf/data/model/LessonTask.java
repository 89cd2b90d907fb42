package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * One file to download for a book (file_info row): a page, a media file, a lesson file or a part
 * of the book's base files.
 */
public class LessonTask implements Serializable {
    private static final long serialVersionUID = 1L;

    public int bookId;
    /** File type, e.g. 13 one pdf page, 14 a page of the big pdf, 7 audio, 8 video. */
    public int fileType;
    /** Page, or lesson number for lesson files. */
    public int pageNo;
    public int mediaId;
    public long fileSize;
    public String url;
    public int sortIndex;
    public int linkId;
    public int eventType;

    public LessonTask(int bookId, int fileType, int pageNo, int mediaId, long fileSize, String url, int sortIndex) {
        this(bookId, fileType, pageNo, mediaId, fileSize, url, sortIndex, 0, 0);
    }

    public LessonTask(int bookId, int fileType, int pageNo, int mediaId, long fileSize, String url, int sortIndex,
                      int linkId, int eventType) {
        this.bookId = bookId;
        this.fileType = fileType;
        this.pageNo = pageNo;
        this.mediaId = mediaId;
        this.fileSize = fileSize;
        this.url = url;
        this.sortIndex = sortIndex;
        this.linkId = linkId;
        this.eventType = eventType;
    }
}
