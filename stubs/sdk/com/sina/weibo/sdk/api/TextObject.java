// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk): it answers as when the Weibo app is
// not installed.
package com.sina.weibo.sdk.api;

/** The text part of a Weibo post. */
public class TextObject {
    public String text;
}
