package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.Book;

/**
 * Opens the detail of a book picked in a list (related books, search results, series books).
 */
public interface DetailIntroCallback {
    void onCoverClick(Book book);
}
