package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One purchase record (buy_record row or a server record item), with the bought book or series.
 * Two records are equal when they name the same item (itemId and type).
 */
public class PurchaseItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int itemId;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public int buyCompanyId;
    /** 1 book, 2 series. */
    public int type;
    /** Purchase time. */
    public long time;
    public String name;
    public String cover;
    public String author;
    public String category;
    public double price;
    /** Download status of the bought item (3 done, 1 or 4 loading). */
    public int downloadStatus;
    /** Book format of a bought book. */
    public int goodsType;
    /** Days of use. */
    public long validPeriod;
    /** Expiry in seconds; 9999999999 never expires. */
    public long validTime;
    public PurchaseDetailItem item;

    public PurchaseItem(int itemId, String identifier, int companyId, String companyIdentifier, int buyCompanyId,
                        int type, long time, String name, String cover, String author, String category, double price,
                        int downloadStatus, int goodsType, long validPeriod, long validTime, PurchaseDetailItem item) {
        this.itemId = itemId;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.buyCompanyId = buyCompanyId;
        this.type = type;
        this.time = time;
        this.name = name;
        this.cover = cover;
        this.author = author;
        this.category = category;
        this.price = price;
        this.downloadStatus = downloadStatus;
        this.goodsType = goodsType;
        this.validPeriod = validPeriod;
        this.validTime = validTime;
        this.item = item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PurchaseItem)) return false;
        PurchaseItem other = (PurchaseItem) o;
        return itemId == other.itemId && type == other.type;
    }

    @Override
    public int hashCode() {
        return 31 * itemId + type;
    }
}
