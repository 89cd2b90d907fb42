/*
 * Opens or closes the portal, resource and book cache databases together, in that order, through
 * their shared singletons.
 */
package com.bravano.vvportal.cache;

public class CacheManager {

    private CacheManager() {

    }

    public static CacheManager getInstance() {
        return CacheManagerHolder.INSTANCE;
    }

    private static class CacheManagerHolder {
        private static final CacheManager INSTANCE = new CacheManager();
    }

    /**
     * Each openDatabase call raises that cache's open count, so each open() should be matched by
     * one close() for the databases to actually close.
     */
    public void open() {
        PortalCache.getInstance().openDatabase();
        ResourceCache.getInstance().openDatabase();
        BookCache.getInstance().openDatabase();
    }

    public void close() {
        PortalCache.getInstance().closeDatabase();
        ResourceCache.getInstance().closeDatabase();
        BookCache.getInstance().closeDatabase();
    }
}
