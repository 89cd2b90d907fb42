/*
 * Keeps audio repeat mode and subtitle switches in a dedicated private SharedPreferences file
 * opened once through MyApplication.instance. Both subtitle setters write the same key, and both
 * subtitle getters read it with a default of true.
 */
package com.bravano.vvportal.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * Read/write wrapper around the multimedia SharedPreferences file.
 */
public final class MultimediaPrefs {

    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal.multimedia", Context.MODE_PRIVATE);

    public static void setAudioRepeatMode(int value) {
        prefs.edit().putInt("audio_repeat_mode", value).apply();
    }

    public static void setSubtitleEnable(boolean bool) {
        prefs.edit().putBoolean("subtitle_enable", bool).apply();
    }

    /**
     * 字幕开关
     */
    public static boolean isSubtitleEnable() {
        // Reads the same key as isSubtitleOn, so the two always agree.
        return prefs.getBoolean("subtitle_enable", true);
    }

    public static void setSubtitleEnableSilently(boolean b) {
        prefs.edit().putBoolean("subtitle_enable", b).apply();
    }

    public static boolean isSubtitleOn() {
        return prefs.getBoolean("subtitle_enable", true);
    }

    public static int getAudioRepeatMode() {
        // Defaults to mode 1 until setAudioRepeatMode stores a value.
        return prefs.getInt("audio_repeat_mode", 1);
    }
}
