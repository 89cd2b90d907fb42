package com.bravano.vvportal.callback;

/**
 * What the store activity asks of its Recommend tab.
 */
public interface PositionCallback {
    void setPosition(int position);

    void refreshData();
}
