// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk): it answers as when the Weibo app is
// not installed.
package com.sina.weibo.sdk.api;

/** A Weibo post of text and an optional image. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
