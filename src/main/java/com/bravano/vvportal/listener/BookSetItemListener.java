package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.Book;

/**
 * Items of the book-set home: the shelf entry and book selection.
 */
public interface BookSetItemListener {
    void onShelfRequested();

    void onSelectionChanged(int selectionMode, boolean selectionCleared);

    void onItemSelected(Book book);
}
