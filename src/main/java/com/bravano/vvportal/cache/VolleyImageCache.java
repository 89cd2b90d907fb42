package com.bravano.vvportal.cache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The memory cache of the Volley ImageLoader that NetworkImageViews load through.
 */
public class VolleyImageCache extends BitmapCache implements ImageLoader.ImageCache {
}
