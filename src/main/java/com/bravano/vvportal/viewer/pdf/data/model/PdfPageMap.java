package com.bravano.vvportal.viewer.pdf.data.model;

public class PdfPageMap implements java.io.Serializable {
    public PdfPageMap(Object... args) {
    }
}
