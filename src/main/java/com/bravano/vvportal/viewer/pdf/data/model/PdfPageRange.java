package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * The byte range of one page in a big PDF file.
 */
public class PdfPageRange {

    public int page;
    public long start;
    public long end;
    public String md5;

    public PdfPageRange(int page, long start, long end, String md5) {
        this.page = page;
        this.start = start;
        this.end = end;
        this.md5 = md5;
    }
}
