package com.bravano.vvportal.entity;

/**
 * A book's download state as BookManager.getPageSize reads it from download_info: the status and
 * the progress.
 */
public class PageSize {

    /** Download status (download_pdf_status). */
    public int totalPageNo;
    /** Download progress (download_pdf_progress). */
    public int initPageNo;

    public PageSize(int totalPageNo, int initPageNo) {
        this.totalPageNo = totalPageNo;
        this.initPageNo = initPageNo;
    }
}
