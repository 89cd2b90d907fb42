package com.bravano.vvportal.viewer.pdf.data.model;

public class PdfDownloadTask implements java.io.Serializable {
    public PdfDownloadTask(Object... args) {
    }
}
