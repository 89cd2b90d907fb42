package com.bravano.vvportal.viewer.pdf.data.model;

public class PdfPageRange implements java.io.Serializable {
    public PdfPageRange(Object... args) {
    }
}
