package com.bravano.vvportal.statistic.record;

/**
 * A book opened or closed (open_close_book table).
 */
public class OpenCloseBookRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookVersion;
    public int actionPage;
    public int isPreview;
    public int openClose;

    public OpenCloseBookRecord(String operationId, int userId, long actionTime, int targetCompanyId,
                               int bookId, long bookVersion, int actionPage, int isPreview, int openClose) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
        this.actionPage = actionPage;
        this.isPreview = isPreview;
        this.openClose = openClose;
    }
}
