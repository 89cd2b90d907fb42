/*
 * Holds one link area of a PDF page: its box, what it shows, the action it triggers, and font
 * colour and size for the shown and the event text. Fields are set only by the two constructors
 * and read only through getters, so an instance never changes after it is built. The short
 * constructor fills just page and shown value.
 */
package com.bravano.vvportal.viewer.pdf.data.model;

/**
 * A link area on a PDF page (book_link row): where it is, what it shows and what it does.
 */
public class PageLinkInfo {

    private int linkId;
    private int bookId;
    private int page;
    /**
     * The box is stored as given; nothing here checks it against the page size or against negative
     * values.
     */
    private int posX;
    private int posY;
    private int posW;
    private int posH;
    private int showType;
    private int eventType;
    private String showValue;
    private String eventValue;
    private String showFontColor;
    private int showFontSize;
    private String eventFontColor;
    private int eventFontSize;
    private int audioOrder;

    /** Only the page and the shown value, as the download planning reads them. */
    public PageLinkInfo(int page, String showValue) {
        // Every other field keeps Java's default, 0 or null, so getters such as getLinkId,
        // getEventValue or getShowFontColor return those on an instance built this way.
        this.page = page;
        this.showValue = showValue;
    }

    /**
     * The arguments follow field order; many are neighbouring ints or Strings, so a swap such as
     * posW with posH, or showFontColor with eventFontColor, still compiles and is stored silently.
     */
    public PageLinkInfo(int linkId, int bookId, int page, int posX, int posY, int posW, int posH, int showType,
                        int eventType, String showValue, String eventValue, String showFontColor, int showFontSize,
                        String eventFontColor, int eventFontSize, int audioOrder) {
        this.linkId = linkId;
        this.bookId = bookId;
        this.page = page;
        this.posX = posX;
        this.posY = posY;
        this.posW = posW;
        this.posH = posH;
        this.showType = showType;
        this.eventType = eventType;
        this.showValue = showValue;
        this.eventValue = eventValue;
        this.showFontColor = showFontColor;
        this.showFontSize = showFontSize;
        this.eventFontColor = eventFontColor;
        this.eventFontSize = eventFontSize;
        this.audioOrder = audioOrder;
    }

    public int getLinkId() {
        return linkId;
    }

    public int getBookId() {
        return bookId;
    }

    public int getPage() {
        return page;
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    public int getPosW() {
        return posW;
    }

    public int getPosH() {
        return posH;
    }

    public int getShowType() {
        return showType;
    }

    public int getEventType() {
        return eventType;
    }

    public String getShowValue() {
        return showValue;
    }

    public String getEventValue() {
        return eventValue;
    }

    public String getShowFontColor() {
        return showFontColor;
    }

    public int getShowFontSize() {
        return showFontSize;
    }

    public String getEventFontColor() {
        return eventFontColor;
    }

    public int getEventFontSize() {
        return eventFontSize;
    }

    public int getAudioOrder() {
        return audioOrder;
    }
}
