package com.bravano.vvportal.customview.commontitlebar;

/**
 * Clicks on a SuperTitleBar of a detail page: the left (return) and the right (search) button.
 */
public interface TitleClickListener {
    void onLeftClick();

    void onRightClick();
}
