package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A message of the member's message list (message row), with the book or series it carries.
 */
public class MessageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String content;
    public String title;
    public long time;
    /** Accessory type: 1 book, 2 series, 3 open, 4 buy after login, 5 none. */
    public int category;
    public String accessoryContent;
    /** Activation codes of an item message. */
    public String code;
    /** 1 when the item is paid. */
    public int buyStatus;
    public PurchaseDetailItem item;
    /** 1 unread, 2 read. */
    public int readState;
    public int memberId;
    public int memberType;

    public MessageItem(int id, String content, String title, long time, int category, String accessoryContent,
                       String code, int buyStatus, PurchaseDetailItem item, int readState, int memberId,
                       int memberType) {
        this.id = id;
        this.content = content;
        this.title = title;
        this.time = time;
        this.category = category;
        this.accessoryContent = accessoryContent;
        this.code = code;
        this.buyStatus = buyStatus;
        this.item = item;
        this.readState = readState;
        this.memberId = memberId;
        this.memberType = memberType;
    }
}
