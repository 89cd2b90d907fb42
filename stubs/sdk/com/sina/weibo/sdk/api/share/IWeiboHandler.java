// Stand-in for the old Weibo share SDK (com.sina.weibo.sdk): it answers as when the Weibo app is
// not installed.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    /** Receives the Weibo app's answer to a share request. */
    interface Response {
        void onResponse(BaseResponse response);
    }
}
