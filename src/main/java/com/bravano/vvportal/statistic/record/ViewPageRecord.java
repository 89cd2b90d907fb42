/*
 * Holds one page-view event. The book identity passes up to BookStatisticRecord, and the preview
 * flag and the viewed page number stay here as public ints.
 */
package com.bravano.vvportal.statistic.record;

/**
 * A book page viewed (view_page table).
 */
public class ViewPageRecord extends BookStatisticRecord {

    public int isPreview;
    public int pageNumber;

    public ViewPageRecord(String operationId, int userId, long actionTime, int targetCompanyId, int bookId,
                          long bookVersion, int isPreview, int pageNumber) {
        super(operationId, userId, actionTime, targetCompanyId, bookId, bookVersion);
        this.isPreview = isPreview;
        this.pageNumber = pageNumber;
    }
}
