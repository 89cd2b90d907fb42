/*
 * One callback method that hands the clicked album's Book to its listener.
 */
package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.Book;

public interface OnAlbumClickListener {
    void onAlbumClick(Book book);
}
