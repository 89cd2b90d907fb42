package com.bravano.vvportal.statistic.record;

/**
 * A book page viewed (view_page table).
 */
public class ViewPageRecord {

    /** The app identity the record was made under (open_app_id). */
    public String operationId;
    public int userId;
    public long actionTime;
    public int targetCompanyId;
    public int bookId;
    public long bookVersion;
    public int isPreview;
    public int pageNumber;

    public ViewPageRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                          long bookVersion, int isPreview, int pageNumber) {
        this.operationId = operationId;
        this.userId = userId;
        this.actionTime = actionTime;
        this.targetCompanyId = targetCompanyId;
        this.bookId = bookId;
        this.bookVersion = bookVersion;
        this.isPreview = isPreview;
        this.pageNumber = pageNumber;
    }
}
