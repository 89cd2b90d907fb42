/*
 * Looks up a cover bitmap by the hashed image URI, first in appCache and then in memoryCache. It
 * returns a scaled copy, or null when neither cache holds the image.
 */
package com.bravano.vvportal.control;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheKeys;

public class CoverImageHelper {
    // 获取书籍的bitmap 无图则null
    public static Bitmap getCoverBitmap(String imgURI) {
        String key = CacheKeys.hash(imgURI);
        Bitmap bitmap = MyApplication.instance.appCache.get(key);
        if (bitmap == null) {
            bitmap = MyApplication.instance.memoryCache.get(key);
        }
        if (bitmap != null) {
            // Scaling always produces an 80 by 100 bitmap, whatever the source aspect ratio; the
            // cached original is not altered.
            bitmap = Bitmap.createScaledBitmap(bitmap, 80, 100, true);
        }
        return bitmap;
    }

    // 判断两个参数合法性 同为-1则非法
    public static boolean isBothInvalid() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1") && !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    // 判断参数合法性 -1则非法
    public static boolean isNotInvalid() {
        return !TextUtils.isEmpty("-1") && !"-1".equals("-1");
    }

    // 判断参数合法性 空白返回false
    public static boolean isEmptyCheck() {
        return !TextUtils.isEmpty("") && !"".equals("-1");
    }
}
