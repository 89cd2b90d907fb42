package com.bravano.vvportal.callback;

/**
 * What the host activity asks of the personal centre.
 */
public interface LoginRequestListener {
    void showPurchaseTab();

    void showMessageTab();

    void onRefreshRequested();

    void onNeedLogin();
}
