// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk): it answers as when the Weibo app is
// not installed.
package com.sina.weibo.sdk.api.share;

/** The Weibo app's answer to a share request. */
public class BaseResponse {
}
