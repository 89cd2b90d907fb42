/*
 * Adds the page and the link value of the opened link. The first six constructor arguments go to
 * BookStatisticRecord, which stores the company, book id and version.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A link opened from a book page (click_link table).
 */
public class ClickLinkRecord extends BookStatisticRecord {

    public int actionPage;
    public int actionLink;

    public ClickLinkRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                           long bookVersion, int actionPage, int actionLink) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.actionPage = actionPage;
        this.actionLink = actionLink;
    }
}
