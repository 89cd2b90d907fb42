package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.BookItem;

/**
 * Opens the book list of a category (from a detail page or a Discover category block).
 */
public interface CategoryCallback {
    void onCategoryClick(int type, String title, int id, String identifier, BookItem bookItem);
}
