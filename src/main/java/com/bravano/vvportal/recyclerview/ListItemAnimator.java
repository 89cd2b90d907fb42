package com.bravano.vvportal.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the store's lists: the default add, remove and move animations, without the
 * cross-fade on a changed row, so that a row refreshed in place (download progress, read state)
 * does not flash.
 */
public class ListItemAnimator extends DefaultItemAnimator {
    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
