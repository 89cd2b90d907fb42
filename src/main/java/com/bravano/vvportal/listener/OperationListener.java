package com.bravano.vvportal.listener;

import com.bravano.vvportal.entity.LinkItem;

/**
 * Opens one link of a link list.
 */
public interface OperationListener {
    void onBookmarkClick(LinkItem linkItem);
}
