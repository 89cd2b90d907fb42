package com.bravano.vvportal.viewer.pdf.data;

import java.io.Serializable;

/**
 * An entry of a PDF book's catalogue (book_menu row).
 */
public class MenuItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int bookId;
    /** Depth, from 1. */
    public int level;
    public int page;
    public int order;
    public String value;

    public MenuItem(int bookId, int level, int page, int order, String value) {
        this.bookId = bookId;
        this.level = level;
        this.page = page;
        this.order = order;
        this.value = value;
    }
}
