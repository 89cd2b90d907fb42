package com.bravano.vvportal.info;

public class BookstoreInfo implements java.io.Serializable {
    public BookstoreInfo(Object... args) {
    }
}
