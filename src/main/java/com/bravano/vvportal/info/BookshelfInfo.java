package com.bravano.vvportal.info;

public class BookshelfInfo implements java.io.Serializable {
    public BookshelfInfo(Object... args) {
    }
}
