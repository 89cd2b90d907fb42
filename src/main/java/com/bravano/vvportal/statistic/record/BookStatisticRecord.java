package com.bravano.vvportal.statistic.record;

/**
 * A statistics record about one version of a book: the book's company, id and version.
 */
public abstract class BookStatisticRecord extends StatisticRecord {

    public int targetCompanyId;
    public int bookId;
    public long bookVersion;

    protected BookStatisticRecord(String operationId, int userId, long actionTime, int targetCompanyId,
                                  int bookId, long bookVersion) {
        super(operationId, userId, actionTime);
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
    }
}
