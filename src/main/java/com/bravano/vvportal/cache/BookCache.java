/*
 * Provides one shared DatabaseAccess over a StatisticDbHelper. The holder class builds it on the
 * first getInstance call, so every caller shares one open count and one handle.
 */
package com.bravano.vvportal.cache;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.StatisticDbHelper;

public class BookCache extends DatabaseAccess {

    private BookCache(StatisticDbHelper helper) {
        super(helper);
    }

    public static BookCache getInstance() {
        return BookCacheHolder.INSTANCE;
    }

    private static class BookCacheHolder {
        private static final BookCache INSTANCE = new BookCache(new StatisticDbHelper(MyApplication.instance));
    }
}
