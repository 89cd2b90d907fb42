package com.bravano.vvportal.callback;

/**
 * What the store activity asks of its Discover tab: reload its page.
 */
public interface RefreshListener {
    void onRefresh2();
}
