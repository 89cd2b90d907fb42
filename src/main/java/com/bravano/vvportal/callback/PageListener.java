package com.bravano.vvportal.callback;

/**
 * Pager rows of a list page (banners, journals) report their page changes here.
 */
public interface PageListener {
    void onScaleChanged(float scale);

    void onJournalPageChanged(int journalWidgetItemId, boolean isLastJournalPage);

    void savePagerPosition(int position, int layoutId);
}
