/*
 * Provides one shared DatabaseAccess over a ViewerDatabaseHelper. The holder class creates it on
 * the first getInstance call, so every caller shares the same open count and handle.
 */
package com.bravano.vvportal.cache;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.ViewerDatabaseHelper;

public class ResourceCache extends DatabaseAccess {

    private ResourceCache(ViewerDatabaseHelper helper) {
        super(helper);
    }

    public static ResourceCache getInstance() {
        return ResourceCacheHolder.INSTANCE;
    }

    private static class ResourceCacheHolder {
        private static final ResourceCache INSTANCE = new ResourceCache(new ViewerDatabaseHelper(MyApplication.instance));
    }

}
