package com.bravano.vvportal.entity;

import com.bravano.vvportal.MyApplication;

import java.io.Serializable;

/**
 * An item named by a QR link (itemid, itemtype, ... parameters), taken through activation, the
 * shelf and the purchase record for the member who was signed in when it was read.
 */
public class BookInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Where the link came from, as the caller of QrScanHelper.parseQrCode gives it. */
    public int from;
    public int memberId;
    public int itemId;
    /** 1 book, 2 series. */
    public int itemType;
    public String itemIdentifier;
    public int companyId;
    public String companyIdentifier;
    public int openType;
    /** Activation code. */
    public String code;
    public int lessonId;
    /** Whether the item came through activation. */
    public boolean fromBook;
    public int purchaseState;

    public BookInfo(int from) {
        this.from = from;
        this.memberId = MyApplication.instance.pushSetting != null ? MyApplication.instance.pushSetting.memberId : -1;
    }
}
