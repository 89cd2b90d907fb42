/*
 * Stores the EPUB reader's brightness, page colour, night-mode flag and font size as static getter
 * and setter pairs over one private SharedPreferences file. Each getter returns a fixed default
 * until its setter has run, and each setter writes through apply().
 */
package com.bravano.vvportal.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

public class EpubPrefs {

    private static final String KEY_EPUB_SETTING = "epubSetting";
    private static final String KEY_BRIGHTNESS = "kEpubBrightness";
    private static final String KEY_PAGE_COLOR = "kEpubPageColor";
    private static final String KEY_NIGHTMODE = "kEpubNightMode";
    private static final String KEY_FONT_SIZE = "kEpubFontSize";

    /**
     * Opened once, when the class is first used, so MyApplication.instance must already be set by
     * then. Every accessor shares this one file.
     */
    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences(KEY_EPUB_SETTING, Context.MODE_PRIVATE);

    public static int getBrightness() {
        return prefs.getInt(KEY_BRIGHTNESS, 125);
    }

    public static void setBrightness(int value) {
        // apply() updates the in-memory values at once, so a following getBrightness returns the
        // new value, while the disk write happens in the background.
        prefs.edit().putInt(KEY_BRIGHTNESS, value).apply();
    }

    public static String getPageColor() {
        return prefs.getString(KEY_PAGE_COLOR, "#f6f5f1");
    }
    public static void setPageColor(String value) {
        prefs.edit().putString(KEY_PAGE_COLOR, value).apply();
    }


    public static boolean isNightMode() {
        return prefs.getBoolean(KEY_NIGHTMODE, false);
    }

    public static void setNightMode(boolean value) {
        prefs.edit().putBoolean(KEY_NIGHTMODE, value).apply();
    }

    public static int getFontSize() {
        return prefs.getInt(KEY_FONT_SIZE, 24);
    }

    public static void setFontSize(int value) {
        prefs.edit().putInt(KEY_FONT_SIZE, value).apply();
    }
}
