/*
 * Holds one book open-or-close event for the statistics tables. The book identity goes up to
 * BookStatisticRecord, and the page, the preview flag and the open/close value stay here as public
 * ints.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A book opened or closed (open_close_book table).
 */
public class OpenCloseBookRecord extends BookStatisticRecord {

    public int actionPage;
    public int isPreview;
    public int openClose;

    public OpenCloseBookRecord(String operationId, int userId, long actionTime, int targetCompanyId,
                               int bookId, long bookVersion, int actionPage, int isPreview, int openClose) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.actionPage = actionPage;
        this.isPreview = isPreview;
        this.openClose = openClose;
    }
}
