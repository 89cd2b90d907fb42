package com.bravano.vvportal.entity;

/**
 * The app's theme: the theme colour, the background colour and the login cover url.
 */
public class ThemeInfo {

    /** Colour of the theme pixel image. */
    public int themeColor;
    /** Background colour of the pages (app_backcolor). */
    public int backgroundColor;
    /** Login page cover url. */
    public String pixelLabel;
}
