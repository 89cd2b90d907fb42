package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * An Alipay order for a book or series (parseBuyInfo reply, alipay table row). Two orders are
 * equal when they are the same member's order for the same item (memberId, itemId, itemType).
 */
public class AlipayOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Purchase time (server time). */
    public long time;
    public String rsaPrivateKey;
    public String partnerId;
    public String sellerId;
    /** The order number. */
    public String outTradeNo;
    public String notifyUrl;
    public double totalFee;
    public int memberId;
    public int itemId;
    /** 1 book, 2 series. */
    public int itemType;
    /** 2 when the order is already paid. */
    public int status;
    public int companyId;
    public String companyIdentifier;
    public String identifier;
    /** The item's name. */
    public String subject;
    /** The item's introduction. */
    public String body;
    public String author;
    public String cover;
    public String category;
    /** Days bought; -1 without limit. */
    public long buyPeriod;
    /** Book format of a book order. */
    public int payType;

    public AlipayOrder(long time, String rsaPrivateKey, String partnerId, String sellerId, String outTradeNo,
                       String notifyUrl, double totalFee, int memberId, int itemId, int itemType, int status,
                       int companyId, String companyIdentifier, String identifier, String subject, String body,
                       String author, String cover, String category, long buyPeriod) {
        this.time = time;
        this.rsaPrivateKey = rsaPrivateKey;
        this.partnerId = partnerId;
        this.sellerId = sellerId;
        this.outTradeNo = outTradeNo;
        this.notifyUrl = notifyUrl;
        this.totalFee = totalFee;
        this.memberId = memberId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.status = status;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.identifier = identifier;
        this.subject = subject;
        this.body = body;
        this.author = author;
        this.cover = cover;
        this.category = category;
        this.buyPeriod = buyPeriod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlipayOrder)) return false;
        AlipayOrder other = (AlipayOrder) o;
        return memberId == other.memberId && itemId == other.itemId && itemType == other.itemType;
    }

    @Override
    public int hashCode() {
        return (31 * memberId + itemId) * 31 + itemType;
    }
}
