package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * One page to download: the file it goes into and its byte range in the big PDF file.
 */
public class PdfDownloadTask {

    public String filePath;
    public int pageNumber;
    public long start;
    public long end;

    public PdfDownloadTask(String filePath, int pageNumber, long start, long end) {
        this.filePath = filePath;
        this.pageNumber = pageNumber;
        this.start = start;
        this.end = end;
    }
}
