package com.bravano.vvportal.viewer.pdf.data;

public class MenuItem implements java.io.Serializable {
    public MenuItem(Object... args) {
    }
}
