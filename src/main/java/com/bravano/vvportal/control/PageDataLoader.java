/*
 * Parses two kinds of responses on the network executor and reports each outcome as a plain
 * broadcast action with no extras. loadPageData and loadBuyList each treat a parser result of 1 as
 * success, and any other value or an exception as failure. After its success action, the page path
 * also calls BroadcastUtil.sendUpdateItemListSuccess.
 */
package com.bravano.vvportal.control;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ResponseParser;

public class PageDataLoader {
    public static void loadPageData(final String responseString) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Uses the fixed arguments 8 and 5, whereas PageLoader.loadPage passes the
                    // caller's catalog and channel ids.
                    int result = ResponseParser.handleChannelResponse(responseString, 8, 5);
                    if (result == 1)
                    {
                        // Both success broadcasts sit inside the try. If either throws, the catch
                        // also sends get_page_data_fail after the success action has already gone
                        // out.
                        PageDataLoader.broadcastSuccess("get_page_data_success");
                        BroadcastUtil.sendUpdateItemListSuccess();
                    } else {
                        PageDataLoader.broadcastFailure("get_page_data_fail");
                    }
                } catch (Exception e)
                {
                    ErrorLogger.logException(e);
                    PageDataLoader.broadcastFailure("get_page_data_fail");
                }
            }
        });
    }

    public static void loadBuyList(final String responseString, final int userId) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // userId is forwarded to the parser together with the response; only a result
                    // of exactly 1 counts as success.
                    int result = ResponseParser.handleRecordResponse(responseString, userId);
                    if (result == 1)
                    {
                        PageDataLoader.broadcastSuccess("get_buy_list_success");
                    } else {
                        PageDataLoader.broadcastFailure("get_buy_list_fail");
                    }
                } catch (Exception e)
                {
                    ErrorLogger.logException(e);
                    PageDataLoader.broadcastFailure("get_buy_list_fail");
                }
            }
        });
    }

    /**
     * broadcastFailure and broadcastSuccess have identical bodies, so only the action string tells
     * receivers the outcome.
     */
    private static void broadcastFailure(String broadcastFilter)
    {
        Intent intent = new Intent(broadcastFilter);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastSuccess(String broadcastFilter)
    {
        Intent intent = new Intent(broadcastFilter);
        BroadcastUtil.sendBroadcast(intent);
    }
}
