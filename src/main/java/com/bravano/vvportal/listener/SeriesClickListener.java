package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;

/**
 * A series tapped on the book-set home.
 */
public interface SeriesClickListener {
    void onPageClick(BookItem bookItem, Series series);
}
