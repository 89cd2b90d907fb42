/*
 * Parses a book-list response on the network executor and broadcasts the result on an action
 * suffixed with the caller's tag, so each receiver sees only its own list's outcome.
 */
package com.bravano.vvportal.control;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ResponseParser;

import java.io.Serializable;

public class MoreDataLoader {
    public static void loadMoreData(final String tag, final String responseString)
    {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            public void run() {
                try {
                    Object result = ResponseParser.parseBookListResponse(responseString);
                    MoreDataLoader.broadcastMoreSuccess(result, tag);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    MoreDataLoader.broadcastMoreFailure(0, tag);
                }
            }
        });
    }

    private static void broadcastMoreSuccess(Object data, String tag)
    {
        // The tag is concatenated directly, so a null tag becomes the text null in the action.
        Intent intent = new Intent("more_success" + tag);
        // The parsed object must be Serializable. If the cast fails, the exception is caught in
        // run() and a more_fail broadcast with code 0 is sent instead.
        intent.putExtra("key_worker_data", (Serializable) data);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastMoreFailure(int errorCode, String tag)
    {
        Intent intent = new Intent("more_fail" + tag);
        intent.putExtra("key_worker_error_code", errorCode);
        BroadcastUtil.sendBroadcast(intent);
    }
}
