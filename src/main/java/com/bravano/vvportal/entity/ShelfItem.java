package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One entry of the member's shelf (book_shelf row) with the book or series it holds.
 */
public class ShelfItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 1 book, 2 series. */
    public int type;
    public long addTime;
    public int orderNo;
    /** A Book for type 1, a Series for type 2. */
    public PurchaseDetailItem item;
    public boolean selected;

    public ShelfItem(int type, long addTime, int orderNo, PurchaseDetailItem item, boolean selected) {
        this.type = type;
        this.addTime = addTime;
        this.orderNo = orderNo;
        this.item = item;
        this.selected = selected;
    }
}
