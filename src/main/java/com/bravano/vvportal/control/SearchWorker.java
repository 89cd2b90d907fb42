/*
 * Parses search replies on MyApplication.instance.networkExecutor and broadcasts the result:
 * loadKeywords yields a list of strings and loadSearchResults a list of Book. The action depends
 * only on whether flag is 90 (keyword actions) or anything else (search actions). suffix is
 * appended to that action, so a receiver must register for the action with the same suffix.
 * Failures come only from exceptions and carry error code 0.
 */
package com.bravano.vvportal.control;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.broadcast.BroadcastUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchWorker {
    public static void loadKeywords(final int flag, final String json, final String suffix) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> list = ResponseParser.parseKeywords(json);
                    broadcastSearchSuccess(flag, list, suffix);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastSearchFail(0, flag, suffix);
                }
            }
        });
    }

    private static void broadcastSearchSuccess(int flag, Object object, String suffix) {
        Intent intent = new Intent();

        // For example, flag 90 with suffix "A" gives search_keyword_successA, while flag 91 with
        // the same suffix gives search_search_successA.
        if (flag == 90) {
            intent.setAction("search_keyword_success" + suffix);
        } else {
            intent.setAction("search_search_success" + suffix);
        }

        intent.putExtra("key_worker_flag", flag);
        // Both callers pass an ArrayList, which is Serializable, so the cast holds.
        intent.putExtra("key_worker_data", (Serializable) object);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastSearchFail(int errorCode, int flag, String suffix) {
        Intent intent = new Intent();

        if (flag == 90) {
            intent.setAction("search_keyword_fail" + suffix);
        } else {
            intent.setAction("search_search_fail" + suffix);
        }

        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void loadSearchResults(final int flag, final String json, final String suffix) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<Book> list = ResponseParser.parseBookListOnly(json);
                    broadcastSearchSuccess(flag, list, suffix);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastSearchFail(0, flag, suffix);
                }
            }
        });
    }
}
