package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import java.io.Serializable;

/**
 * How the link areas of one link type look in a book (book_link_setting row): the hint shown, its
 * colours (hex without '#'), their opacities (0 to 100) and how often it blinks.
 */
public class LinkStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    private int bookId;
    private int type;
    private int display;
    private String borderColor;
    private String fillColor;
    private int borderOpacity;
    private int fillOpacity;
    private int blink;

    public LinkStyle(int bookId, int type, int display, String borderColor, String fillColor, int borderOpacity,
                     int fillOpacity, int blink) {
        this.bookId = bookId;
        this.type = type;
        this.display = display;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.borderOpacity = borderOpacity;
        this.fillOpacity = fillOpacity;
        this.blink = blink;
    }

    public int getBookId() {
        return bookId;
    }

    public int getType() {
        return type;
    }

    /** 1 shows the hint. */
    public int getDisplay() {
        return display;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getBorderOpacity() {
        return borderOpacity;
    }

    public int getFillOpacity() {
        return fillOpacity;
    }

    /** Times the hint blinks. */
    public int getBlink() {
        return blink;
    }
}
