// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk): it answers as when the Weibo app is
// not installed.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** The image part of a Weibo post. */
public class ImageObject {
    public Bitmap image;

    public void setImageObject(Bitmap bitmap) {
        image = bitmap;
    }
}
