/*
 * Holds one share event. The book identity passes up to BookStatisticRecord, and the page it was
 * shared from and the share id are kept here as public ints.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A share from a book page (share table).
 */
public class ShareRecord extends BookStatisticRecord {

    public int actionPage;
    public int shareId;

    public ShareRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                       long bookVersion, int actionPage, int shareId) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.actionPage = actionPage;
        this.shareId = shareId;
    }
}
