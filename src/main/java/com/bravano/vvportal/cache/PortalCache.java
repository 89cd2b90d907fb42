/*
 * Provides one shared DatabaseAccess over a BookshelfDbHelper. The holder class builds it on the
 * first getInstance call, so every caller shares one open count.
 */
package com.bravano.vvportal.cache;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.BookshelfDbHelper;

public class PortalCache extends DatabaseAccess {

    private PortalCache(BookshelfDbHelper helper) {
        super(helper);
    }

    public static PortalCache getInstance() {
        return PortalCacheHolder.INSTANCE;
    }

    private static class PortalCacheHolder {
        private static final PortalCache INSTANCE = new PortalCache(new BookshelfDbHelper(MyApplication.instance));
    }

}
