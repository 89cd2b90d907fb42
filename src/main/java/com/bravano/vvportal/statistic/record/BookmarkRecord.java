/*
 * A book event that adds the page it happened on and an action status. The company, book id and
 * version are passed up to BookStatisticRecord.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A bookmark added or removed in a book (bookmark table).
 */
public class BookmarkRecord extends BookStatisticRecord {

    public int actionPage;
    public int actionStatus;

    public BookmarkRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                          long bookVersion, int actionPage, int actionStatus) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.actionPage = actionPage;
        this.actionStatus = actionStatus;
    }
}
