/*
 * Adds the page and the mediaId of the played audio. The first six constructor arguments go to
 * BookStatisticRecord, which stores the company, book id and version.
 */
package com.bravano.vvportal.statistic.record;

/**
 * An audio played from a book page (click_audio table).
 */
public class ClickAudioRecord extends BookStatisticRecord {

    public int actionPage;
    public int mediaId;

    public ClickAudioRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                            long bookVersion, int actionPage, int mediaId) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.actionPage = actionPage;
        this.mediaId = mediaId;
    }
}
