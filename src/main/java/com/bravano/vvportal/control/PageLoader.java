/*
 * A singleton that parses one channel response per call on the network executor and broadcasts the
 * outcome. loadPage treats a parser result of 1 as success: it sends the tag-specific success
 * action and then BroadcastUtil.sendUpdatePageDataSuccess with the channel id. Any other result or
 * exception sends the failure action with error code 0.
 */
package com.bravano.vvportal.control;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ResponseParser;

public class PageLoader {
    private PageLoader() {

    }

    public static PageLoader getInstance() {
        return PageLoader.Holder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created when Holder is first initialized, which happens on the
     * first getInstance call, and the JVM runs that initialization only once.
     */
    private static class Holder {
        private static final PageLoader INSTANCE = new PageLoader();
    }

    public void loadPage(final String responseString, final int catalogId, final int channelId, final String tag) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            public void run() {
                try {
                    int result = ResponseParser.handleChannelResponse(responseString, catalogId, channelId);
                    if (result == 1) {
                        broadcastPageSuccess(tag);
                        BroadcastUtil.sendUpdatePageDataSuccess(channelId);
                    } else {
                        broadcastPageFailure(0, tag);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    broadcastPageFailure(0, tag);
                }
            }
        });
    }

    private void broadcastPageSuccess(String tag) {
        Intent intent;
        // A non-empty tag is appended to the action, so tag "x" gives page_data_successx. A null
        // or empty tag falls back to the bare action.
        if (!TextUtils.isEmpty(tag)) {
            intent = new Intent("page_data_success" + tag);
        } else {
            intent = new Intent("page_data_success");
        }
        BroadcastUtil.sendBroadcast(intent);
    }

    private void broadcastPageFailure(int errorCode, String tag) {
        Intent intent;
        if (!TextUtils.isEmpty(tag)) {
            intent = new Intent("page_data_fail" + tag);
        } else {
            intent = new Intent("page_data_fail");
        }
        // Only the failure action carries an extra, and loadPage always passes 0 as the code.
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastUtil.sendBroadcast(intent);
    }
}
