package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.Book;

/**
 * Handed to the child pages of a list page (FragmentNavigator); the page that opens them is the
 * listener.
 */
public interface ReadListener {
    /**
     * A book of a child page was tapped: its detail is opened.
     */
    void onCoverClick(Book book);
}
