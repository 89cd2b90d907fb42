package com.bravano.vvportal.customview.commontitlebar;

/**
 * Clicks on a SuperTitleBar of a store tab: return, messages, option and search.
 */
public interface OnTitleClickListener {
    void onReturnClick();

    void onMessageClick();

    void onOptionClick();

    void onSearchClick();
}
