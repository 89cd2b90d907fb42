/*
 * Screen-measurement helpers that read sizes from the application's resources and default display.
 * getContentHeight subtracts the status bar height from the resource display height. isPad and
 * isLandscape read boolean resources, so they follow whichever resource qualifiers the device
 * matches. The reflective lookups log the error and return a default instead of throwing.
 */
package com.bravano.vvportal.display;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DisplayUtil {
    public static int getStatusBarHeight() {
        // Returned unchanged when the reflective lookup of the platform dimension fails.
        int statusBarHeight = 75;
        try {
            // Reads the id of the platform's status_bar_height dimension from the hidden internal
            // R class, then resolves that id to pixels through the app's resources.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = MyApplication.instance.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            Log.d("1", "get status bar height fail");
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    public static Point getRealScreenSize(WindowManager windowManager) {
        Point realSize = new Point();
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics realMetrics = new DisplayMetrics();

        // getRealMetrics is invoked by reflection. On failure the Point stays at 0,0, so callers
        // get a zero size rather than an exception.
        try {
            Class<?> cls = Class.forName("android.view.Display");
            Method method = cls.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, realMetrics);
            realSize.x = realMetrics.widthPixels;
            realSize.y = realMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return realSize;
    }

    public static int getScreenHeight() {
        // Uses the resource display metrics for the current configuration, so width and height
        // swap when the orientation changes.
        return getDisplayMetrics2().heightPixels;
    }

    public static int getScreenWidth() {
        return getDisplayMetrics2().widthPixels;
    }

    public static int getContentHeight() {
        return getScreenHeight() - getStatusBarHeight();
    }

    // 是否为平板配置
    public static boolean isPad() {
        return MyApplication.instance.getResources().getBoolean(R.bool.isPad);
    }

    // 是否为横屏配置
    public static boolean isLandscape() {
        return MyApplication.instance.getResources().getBoolean(R.bool.isLand);
    }

    public static DisplayMetrics getDisplayMetrics2() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    public static double getScreenDiagonalInches()
    {
        DisplayMetrics dm = getDisplayMetrics2();
        // Converts each side to inches by dividing pixels by that axis's dpi, then applies
        // Pythagoras. Example: 1080 px at 400 xdpi and 1920 px at 400 ydpi give sqrt(2.7² + 4.8²)
        // ≈ 5.51.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);
        return screenInches;
    }
}
