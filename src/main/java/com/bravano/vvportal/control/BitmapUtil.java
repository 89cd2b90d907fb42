package com.bravano.vvportal.control;

import android.graphics.Bitmap;

import com.bravano.vvportal.broadcast.CacheFileUtil;

/**
 * Stores the member's cropped head image where the profile upload (72918, type 4) reads it.
 */
public class BitmapUtil {

    /**
     * Writes bitmap to CacheFileUtil.getHeadImgFile(); a null bitmap (an image that could not be
     * decoded) writes nothing.
     */
    public static void saveHeadImage(Bitmap bitmap) {
        if (bitmap != null) {
            CacheFileUtil.saveBitmapAsJpeg(bitmap, CacheFileUtil.getHeadImgFile());
        }
    }
}
