/*
 * One callback method that hands the Book of a clicked cover to its listener.
 */
package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.Book;

public interface OnCoverListener {
    void onCoverClick(Book book);
}
