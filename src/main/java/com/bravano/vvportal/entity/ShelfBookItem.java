package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A book entry of the shelf, as BookDao.removeShelfBooks takes them.
 */
public class ShelfBookItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public Book book;
}
