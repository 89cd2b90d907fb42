/*
 * Carries one member service entry as plain public fields that the constructor fills from its
 * eight arguments without checks. Being Serializable, it can go into an Intent or Bundle extra.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A member service entry (service row).
 */
public class ServiceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int memberId;
    public String title;
    public long date;
    public String content;
    public String url;
    /** -1 unread, 1 read. */
    public int readType;
    public int type;

    public ServiceItem(int id, int memberId, String title, long date, String content, String url, int readType, int type) {
        this.id = id;
        this.memberId = memberId;
        this.title = title;
        this.date = date;
        this.content = content;
        this.url = url;
        this.readType = readType;
        this.type = type;
    }
}
