package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What Book and Series share: the item a purchase, a message accessory or a shelf entry refers to.
 */
public class PurchaseDetailItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public String name;
    public String cover;
    /** Book format (0 pdf, 1 epub, 2 audio, 3 video, 4 multimedia) or series type. */
    public int type;
    /** Purchase state: 1 locked, 2 readable (bought or free). */
    public int payStatus;
    /** Days of use after purchase. */
    public long validPeriod;
}
