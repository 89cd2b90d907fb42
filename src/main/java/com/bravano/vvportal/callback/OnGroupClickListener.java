package com.bravano.vvportal.callback;

import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.Series;

/**
 * Taps in a channel of a list page: a category, the channel's "more", a series and a link.
 */
public interface OnGroupClickListener {
    void onGroupClick(BookItem bookItem, BookGroup bookGroup);

    void onDetailClick(BookItem bookItem);

    void onPageClick(BookItem bookItem, Series series);

    void onLinkClick(LinkItem linkItem);

    void onBookmarkClick(LinkItem linkItem);
}
