package com.bravano.vvportal.callback;

/**
 * Opens the search page from a detail page: with a tag as the keywords, or empty.
 */
public interface BookmarkCallback {
    void showFragmentByName(String keywords);

    void openSearch();
}
