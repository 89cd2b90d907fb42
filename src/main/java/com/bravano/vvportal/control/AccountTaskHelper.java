/*
 * Runs account edit and logout work on networkExecutor and reports each outcome as a broadcast
 * Intent instead of a return value. editInfoAsync sends the edit request and hands a successful
 * body to retryEditAsync for parsing. Every failure path ends in broadcastEditFail with error code
 * 0. logoutAsync only parses a body the caller already holds. Receivers tell results apart by
 * action string and read the status, the count under key_worker_flag and, for edits, the type
 * under key_worker_data_2.
 */
package com.bravano.vvportal.control;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;

import com.loopj.android.http.TextHttpResponseHandler;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.Serializable;
import java.sql.SQLException;

import org.json.JSONException;

public class AccountTaskHelper {

    /**
     * The request is issued from networkExecutor. If saveUserInfo throws before any handler runs,
     * the outer catch still reports failure with tryCount 50, so a receiver always hears back.
     */
    public static void editInfoAsync(final int type, final Object objects) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.saveUserInfo(type, objects, new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String jsonStr) {
                            // Parsing is pushed back onto networkExecutor rather than done inside
                            // the response callback; 50 is the tryCount that every edit broadcast
                            // in this file carries.
                            retryEditAsync(50, jsonStr, type);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String jsonStr, Throwable e) {
                            // handleNetworkError decides whether the error is worth resending; a
                            // true result reissues the same request instead of reporting failure.
                            boolean isLimit = NetworkApi.handleNetworkError(e);
                            if (isLimit) {
                                try {
                                    // Passing this reuses the same handler, so the resent
                                    // request's outcome comes back through these same onSuccess
                                    // and onFailure methods, and another true result resends
                                    // again.
                                    NetworkApi.saveUserInfo(type, objects, this);
                                } catch (Exception e1) {
                                    ErrorLogger.log(e1);
                                    broadcastEditFail(0, 50, type);
                                }
                            } else {
                                broadcastEditFail(0, 50, type);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastEditFail(0, 50, type);
                }
            }
        });

    }

    /**
     * Only parses the body. Whatever code handleUserRelogin returns is broadcast as success;
     * only a JSONException leads to the fail broadcast.
     */
    private static void retryEditAsync(final int tryCount, final String jsonStr, final int type) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int ret_code = ResponseParser.handleUserRelogin(jsonStr);
                    // The int code is boxed to Integer, which satisfies the Serializable cast in
                    // broadcastEditSuccess.
                    broadcastEditSuccess(ret_code, tryCount, type);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                    broadcastEditFail(0, tryCount, type);
                }
            }
        });
    }

    /**
     * Only parsing with handleCodeRefresh runs here. A JSON or database error is reported through
     * the logout fail broadcast with status 0.
     */
    public static void logoutAsync(final String jsonStr) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseParser.handleCodeRefresh(jsonStr);
                    broadcastLogoutSuccess(result);
                } catch (JSONException | SQLException e) {
                    ErrorLogger.log(e);
                    broadcastLogoutFail(0);
                }
            }
        });
    }

    private static void broadcastLogoutSuccess(int status) {
        String action = "setting_logout_success";
        String key = "key_worker_data";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(key, status);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastLogoutFail(int status) {
        String action = "setting_logout_fail";
        String key = "key_worker_data";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(key, status);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * status is cast to Serializable, so a caller passing a non-Serializable object gets a
     * ClassCastException before anything is sent. The type extra is added only when tryCount is
     * 50; every call in this file passes 50, so edit results from here always carry it.
     */
    public static void broadcastEditSuccess(Object status, int tryCount, int type) {
        String action = "edit_info_success";
        String key = "key_worker_data";
        String key2 = "key_worker_flag";
        String key3 = "key_worker_data_2";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(key, (Serializable) status);
        intent.putExtra(key2, tryCount);
        if (tryCount == 50) {
            intent.putExtra(key3, type);
        }
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void broadcastEditFail(int errorCode, int tryCount, int type) {
        String action = "edit_info_fail";
        String key0 = "key_worker_error_code";
        String key2 = "key_worker_flag";
        String key3 = "key_worker_data_2";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(key0, errorCode);
        intent.putExtra(key2, tryCount);
        if (tryCount == 50) {
            intent.putExtra(key3, type);
        }
        BroadcastUtil.sendBroadcast(intent);
    }
}
