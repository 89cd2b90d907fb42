/*
 * Stores the app's background color, login cover URL and numbered page names in a dedicated
 * private SharedPreferences file. savePageTheme writes the color and URL and mirrors them into
 * MyApplication.setPixelInfo. applyLoginCover reads the stored pair, or the defaults, and hands it
 * to that same setter.
 */
package com.bravano.vvportal.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;

/**
 * Read/write wrapper around the theme SharedPreferences file.
 */
public final class ThemePrefs {

    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal.theme", Context.MODE_PRIVATE);

    /**
     * 获取书城类目名称
     */
    public static String getPageName(int key) {
        // The key is built by appending the number, for example key 2 becomes "page_name2";
        // setPageName uses the same scheme.
        return prefs.getString("page_name" + key, "");
    }

    public static void applyLoginCover() {
        int bgColor = getBgColor();
        String loginCoverUrl = getLoginCoverUrl();

        MyApplication.instance.setPixelInfo(bgColor, loginCoverUrl);
    }

    /**
     * 写入
     */
    public static void savePageTheme(int bgColor, String loginCoverUrl) {
        setBgColor(bgColor);
        setLoginCoverUrl(loginCoverUrl);

        MyApplication.instance.setPixelInfo(bgColor, loginCoverUrl);
    }

    /**
     * 存储登录页面背景图片地址
     */
    private static void setLoginCoverUrl(String value) {
        prefs.edit().putString("login_cover_url", value).commit();
    }

    /**
     * 存储列表类目名称
     */
    public static void setPageName(String value, int key) {
        prefs.edit().putString("page_name" + key, value).commit();
    }

    /**
     * 读取登录页面背景图片地址
     */
    private static String getLoginCoverUrl() {
        return prefs.getString("login_cover_url", "");
    }

    /**
     * 存储APP默认背景色
     */
    private static void setBgColor(int value) {
        prefs.edit().putInt("bg_color", value).commit();
    }

    /**
     * 读取APP默认背景色
     */
    private static int getBgColor() {
        // Before any color is saved, the value comes from the bg_main color resource, which is
        // resolved on every call.
        return prefs.getInt("bg_color", MyApplication.instance.getResources().getColor(R.color.bg_main));
    }
}
