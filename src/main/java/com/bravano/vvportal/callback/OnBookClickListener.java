package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;

/**
 * A category cover in a channel.
 */
public interface OnBookClickListener {
    void onGroupClick(BookItem bookItem, BookGroup bookGroup);
}
