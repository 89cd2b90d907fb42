package com.bravano.vvportal.statistic.record;

/**
 * A bookmark added or removed in a book (bookmark table).
 */
public class BookmarkRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookVersion;
    public int actionPage;
    public int actionStatus;

    public BookmarkRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                          long bookVersion, int actionPage, int actionStatus) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
        this.actionPage = actionPage;
        this.actionStatus = actionStatus;
    }
}
