package com.bravano.vvportal.cache;

/**
 * The second in-memory bitmap cache (MyApplication.memoryCache), for scaled and blurred copies.
 */
public class LocalDataCache extends BitmapCache {
}
