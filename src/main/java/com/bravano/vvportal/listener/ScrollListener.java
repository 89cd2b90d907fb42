package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;

/**
 * Handed to the child pages of a list page (FragmentNavigator); the page that opens them is the
 * listener.
 */
public interface ScrollListener {
    /**
     * A category of a child page was tapped: its book list (MoreFragment) is opened.
     */
    void onCategoryClick(int type, String title, int id, String identifier, BookItem bookItem);

    /**
     * A category cell of a child page's channel was tapped: its category page is opened.
     */
    void onGroupClick(BookItem bookItem, BookGroup bookGroup);
}
