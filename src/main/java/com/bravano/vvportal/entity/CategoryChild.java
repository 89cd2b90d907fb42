/*
 * A serializable value holding a child category's ids, name, book counts, order and channel,
 * filled once by its constructor and read through its public fields.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A child category of a BookGroup (category_child_new row).
 */
public class CategoryChild implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int parentId;
    public String name;
    /** Books in the category. */
    public int count;
    public int order;
    public int openBookCount;
    public int channelId;

    /**
     * Stores each argument as given, with no checks, so a null name or negative counts pass
     * through unchanged.
     */
    public CategoryChild(int id, int parentId, String name, int count, int order, int openBookCount, int channelId) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.count = count;
        this.order = order;
        this.openBookCount = openBookCount;
        this.channelId = channelId;
    }
}
