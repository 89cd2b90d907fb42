package com.bravano.vvportal.viewer.pdf.data.model;

import android.util.SparseArray;

/**
 * A PDF page map file (DownloadUtils.parsePageMap): the byte range of each page in the big file.
 */
public class PdfPageMap {

    /** Page number (from 1) to its range. */
    public SparseArray<PdfPageRange> pages;
    public int pageNumber;
    public long fileSize;
    public String md5;

    public PdfPageMap(SparseArray<PdfPageRange> pages, int pageNumber, long fileSize, String md5) {
        this.pages = pages;
        this.pageNumber = pageNumber;
        this.fileSize = fileSize;
        this.md5 = md5;
    }
}
