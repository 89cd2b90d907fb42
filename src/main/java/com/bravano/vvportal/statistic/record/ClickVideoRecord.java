/*
 * Adds the page and the mediaId of the played video. The first six constructor arguments go to
 * BookStatisticRecord, which stores the company, book id and version.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A video played from a book page (click_video table).
 */
public class ClickVideoRecord extends BookStatisticRecord {

    public int actionPage;
    public int mediaId;

    public ClickVideoRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                            long bookVersion, int actionPage, int mediaId) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.actionPage = actionPage;
        this.mediaId = mediaId;
    }
}
