package com.bravano.vvportal.callback;

/**
 * Back from a child page (its title bar's return button) to the page that opened it. Also
 * handed on as the title-bar listener of the pages that FragmentNavigator opens.
 */
public interface BackCallback {
    void onBack();
}
