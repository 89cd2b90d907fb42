package com.bravano.vvportal.viewer.pdf.data.model;

import java.io.Serializable;

/**
 * A member's download task for one book (download_info row) as the download queue holds it. Two
 * tasks are equal when they are for the same book.
 */
public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int bookId;
    /** Book format: 0 pdf, 1 epub, 2 audio, 3 video, 4 multimedia. */
    public int type;
    public int memberId;
    public int mediaProgress;
    public int progress;
    public int mediaStatus;
    /** 1 loading, 2 stopped, 3 done, 4 waiting, 5 error. */
    public int status;
    /** Download every file (offline reading), not only what the open page needs. */
    public boolean downloadAll;
    /** Open the book when the download is done. */
    public boolean openAfterLoad;
    public String url;
    public String savePath;
    public int mapSize;
    /** 1 plans only the base files, 0 the full set. */
    public int downloadMode;

    public DownloadInfo(int bookId, int type, int memberId, int mediaProgress, int progress, int mediaStatus,
                        int status, boolean downloadAll, boolean openAfterLoad, String url, String savePath,
                        int mapSize) {
        this.bookId = bookId;
        this.type = type;
        this.memberId = memberId;
        this.mediaProgress = mediaProgress;
        this.progress = progress;
        this.mediaStatus = mediaStatus;
        this.status = status;
        this.downloadAll = downloadAll;
        this.openAfterLoad = openAfterLoad;
        this.url = url;
        this.savePath = savePath;
        this.mapSize = mapSize;
    }

    /** Takes over every value of the other task. */
    public void copyFrom(DownloadInfo other) {
        bookId = other.bookId;
        type = other.type;
        memberId = other.memberId;
        mediaProgress = other.mediaProgress;
        progress = other.progress;
        mediaStatus = other.mediaStatus;
        status = other.status;
        downloadAll = other.downloadAll;
        openAfterLoad = other.openAfterLoad;
        url = other.url;
        savePath = other.savePath;
        mapSize = other.mapSize;
        downloadMode = other.downloadMode;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DownloadInfo && bookId == ((DownloadInfo) o).bookId);
    }

    @Override
    public int hashCode() {
        return bookId;
    }
}
