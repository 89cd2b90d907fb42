package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A top category of a category channel (category_new row) with its child categories.
 */
public class BookGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    /** Books in the category. */
    public int count;
    public ArrayList<CategoryChild> children;
    public int order;
    /** Books that are open (shown) in the category. */
    public int openBookCount;
    public String coverUrl;
    public int channelId;

    public BookGroup(int id, String name, int count, ArrayList<CategoryChild> children, int order,
                     int openBookCount, String coverUrl, int channelId) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.children = children;
        this.order = order;
        this.openBookCount = openBookCount;
        this.coverUrl = coverUrl;
        this.channelId = channelId;
    }
}
