/*
 * Runs start-up account setup and the app-info fetch, reporting each outcome as a broadcast whose
 * action is a fixed prefix joined with the caller's subKey and whose extra carries the activity
 * type. initMember reads three strings from DemoTool: with version "0" it saves them and loads
 * client settings at once, otherwise it queues verifyMember, which hands the headers to
 * handleMemberResponse. initCached restores pushSetting and pendingPush from stored members, or
 * else queues fetchToken, which hands the reply to loadAccount. getAppInfo is throttled against a
 * stored fetch time and passes the reply to fetchAppInfo. Each step queues a new task on
 * networkExecutor, and the account steps write the shared MyApplication.instance.pushSetting and
 * pendingPush.
 */
package com.bravano.vvportal.export;

import android.content.Intent;
import android.os.Environment;

import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.bookshelf.query.LocalDataStore;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.DownloadItem;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * 应用初始化
 */
public final class AppInit {

    // ── ACTION 常量 ────────────────────────────────────────────────────────────

    private static final class Actions {
        /**
         * These are prefixes only: the broadcast action is prefix plus the subKey, so with subKey
         * "main" a receiver must register "app_init_net_failmain".
         */
        static final String TOKEN_SUCCESS  = "app_init_token_success";
        static final String MEMBER_SUCCESS = "app_init_member_success";
        static final String SERVER_FAIL    = "app_init_server_fail";
        static final String NET_FAIL       = "app_init_net_fail";
        static final String APP_INFO_OK    = "app_get_app_info_success";
        static final String APP_INFO_FAIL  = "app_get_app_info_fail";
    }

    // ── 入口方法 ───────────────────────────────────────────────────────────────

    /**
     * 检查并初始化用户账号
     */
    public static boolean initMember(String token, int activity, long timestamp, String subKey) throws SQLException {
        // The three strings are taken in order as userId, tk and version; any other array length
        // returns false without sending a broadcast.
        String[] raw = DemoTool.socialELeBlanc(MyApplication.instance, false);
        if (raw.length != 3) return false;

        String userId   = raw[0];
        String tk       = raw[1];
        String version  = raw[2];

        // When version is not "0", verification is queued only if both token and subKey are
        // non-null, and false is returned either way, so the caller learns the result only from
        // the TOKEN_SUCCESS, SERVER_FAIL or NET_FAIL broadcast.
        if (!version.equals("0")) {
            if (token != null && subKey != null)
                verifyMember(token, userId, tk, activity, String.valueOf(timestamp), subKey);
            return false;
        }

        // Identity saving and client-setting loading finish before true is returned; the
        // local-file setup is queued, and its failure is only logged.
        AppPrefs.saveAppIdentity(userId, tk);
        LocalDataStore.getInstance().loadClientSetting();
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser.initLocalFiles();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        return true;
    }

    /**
     * 检查本地是否有该用户的账号信息
     */
    public static boolean initCached(String token, int activity, String subKey) throws SQLException {
        // entries[0] is preferred for pushSetting, with entries[1] as the fallback, while
        // pendingPush is always set to entries[1], possibly null. Example: {null, B} gives
        // pushSetting B and pendingPush B; {A, null} gives pushSetting A and pendingPush null.
        DownloadItem[] entries = LocalDataStore.getInstance().getMembers();
        if (entries[0] != null || entries[1] != null) {
            if (entries[0] != null) {
                MyApplication.instance.pushSetting  = entries[0];
            } else {
                MyApplication.instance.pushSetting  = entries[1];
            }
            MyApplication.instance.pendingPush = entries[1];
            return true;
        }

        // With no stored member, a guest account is fetched only when both token and subKey are
        // non-null; otherwise false is returned and nothing is broadcast.
        if (token != null && subKey != null)
            fetchToken(token, activity, subKey);

        return false;
    }

    /**
     * 获取应用基本信息
     */
    public static void getAppInfo(String token, int activity, String subKey) {
        // A missing network and a fetch made less than 3600 seconds ago both send APP_INFO_FAIL,
        // so that broadcast does not always mean a request failed. Example: stored time 1000, now
        // 4000, difference 3000 is below 3600, so fail.
        if (!NetworkApi.isNetworkAvailable()) {
            notifyAppInfoFail(activity, subKey);
        } else {
            long lastFetchTime = AppPrefs.getGetAppInfoTime();
            // Seconds since the epoch, so the stored fetch time must also be in seconds for the
            // 3600 window to hold.
            long now = System.currentTimeMillis() / 1000;
            if (now - lastFetchTime < 3600) {
                notifyAppInfoFail(activity, subKey);
            } else {
                MyApplication.instance.networkExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NetworkApi.getAppInfo(token, new ApiCallback() {
                                @Override
                                public void onError() {
                                    notifyAppInfoFail(activity, subKey);
                                }

                                @Override
                                public void onSuccess(String response) {
                                    fetchAppInfo(response, activity, subKey);
                                }
                            });
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            notifyAppInfoFail(activity, subKey);
                        }
                    }
                });
            }
        }
    }

    // ── 私有辅助方法 ───────────────────────────────────────────────────────────

    private static void notifyTokenSuccess(int sourceType, String action) {
        Intent in = new Intent(Actions.TOKEN_SUCCESS + action);
        in.putExtra("bundle_key_activity_type", sourceType);
        BroadcastUtil.sendBroadcast(in);
    }

    public static void notifyMemberSuccess(int sourceType, String action) {
        Intent in = new Intent(Actions.MEMBER_SUCCESS + action);
        in.putExtra("bundle_key_activity_type", sourceType);
        BroadcastUtil.sendBroadcast(in);
    }

    private static void notifyServerFail(int sourceType, String action) {
        Intent in = new Intent(Actions.SERVER_FAIL + action);
        in.putExtra("bundle_key_activity_type", sourceType);
        BroadcastUtil.sendBroadcast(in);
    }

    private static void notifyNetFail(int sourceType, String action) {
        Intent in = new Intent(Actions.NET_FAIL + action);
        in.putExtra("bundle_key_activity_type", sourceType);
        BroadcastUtil.sendBroadcast(in);
    }

    private static void notifyAppInfoSuccess(int sourceType, String action) {
        Intent in = new Intent(Actions.APP_INFO_OK + action);
        in.putExtra("bundle_key_activity_type", sourceType);
        BroadcastUtil.sendBroadcast(in);
    }

    private static void notifyAppInfoFail(int sourceType, String action) {
        Intent in = new Intent(Actions.APP_INFO_FAIL + action);
        in.putExtra("bundle_key_activity_type", sourceType);
        BroadcastUtil.sendBroadcast(in);
    }

    /**
     * Only source type 3 with featureFlag 0 is remapped, to 5. Examples: (3, 0) gives 5, (3, 1)
     * gives 3, (4, 0) gives 4.
     */
    public static int resolveType(int sourceType, int featureFlag) {
        if (sourceType == 3) {
            if (featureFlag == 0) {
                return 5;
            }
        }
        return sourceType;
    }

    // ── 异步任务链 ─────────────────────────────────────────────────────────────

    private static void fetchToken(String token, int sourceType, String action) {
        // Any exception here is reported as NET_FAIL and, unlike loadAccount, is not logged.
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!NetworkApi.isNetworkAvailable()) {
                        notifyNetFail(sourceType, action);
                        return;
                    }
                    NetworkApi.getGuestUserId(token, new ApiCallback() {
                        @Override
                        public void onError() {
                            notifyNetFail(sourceType, action);
                        }

                        @Override
                        public void onSuccess(String response) {
                            loadAccount(response, sourceType, action);
                        }
                    });
                } catch (Exception e) {
                    notifyNetFail(sourceType, action);
                }
            }
        });
    }

    private static void loadAccount(final String response, int sourceType, String action) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both fields receive the same parsed value, including null, which overwrites
                    // any earlier member; a null result is reported as SERVER_FAIL.
                    MyApplication.instance.pushSetting = ResponseParser.handleUserRefresh(response);
                    MyApplication.instance.pendingPush = MyApplication.instance.pushSetting;
                    if (MyApplication.instance.pushSetting == null) {
                        notifyServerFail(sourceType, action);
                    } else {
                        notifyMemberSuccess(sourceType, action);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyServerFail(sourceType, action);
                }
            }
        });
    }

    private static void verifyMember(String token, String userId, String tk, int sourceType,
                                     String timestamp, String action) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!NetworkApi.isNetworkAvailable()) {
                        notifyNetFail(sourceType, action);
                        return;
                    }
                    // The arguments go in the order tk, userId, token. Only onResponseWithHeaders
                    // acts on the reply; onSuccess does nothing.
                    NetworkApi.verifyMember(tk, userId, token, new ApiCallback() {
                        @Override
                        public void onError() {
                            notifyNetFail(sourceType, action);
                        }

                        @Override
                        public void onSuccess(String response) {
                            // 结果只在带响应头的回调中处理
                        }

                        @Override
                        public void onResponseWithHeaders(String response, HashMap<String, String> headers) {
                            handleMemberResponse(headers, response, userId, tk, timestamp, sourceType, action);
                        }
                    });
                } catch (Exception e) {
                    notifyNetFail(sourceType, action);
                }
            }
        });
    }

    private static void handleMemberResponse(HashMap<String, String> headers, final String response, String userId,
                                             String tk, String timestamp, int sourceType, String action) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A result of 1 sets the setNotVersion22 flag and sends TOKEN_SUCCESS. Any
                    // other result deletes the storage marker and sends SERVER_FAIL, while an
                    // exception sends SERVER_FAIL without deleting it.
                    int result = ResponseParser.handleAppConfigResponse(headers, response, userId, tk, timestamp);
                    if (result == 1) {
                        AppPrefs.setNotVersion22(true);
                        notifyTokenSuccess(sourceType, action);
                    } else {
                        deleteStorageMarker();
                        notifyServerFail(sourceType, action);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyServerFail(sourceType, action);
                }
            }
        });
    }

    private static void fetchAppInfo(String response, int sourceType, String action) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = ResponseParser.parseAppConfig(response);
                    if (result == 1) {
                        notifyAppInfoSuccess(sourceType, action);
                    } else {
                        notifyAppInfoFail(sourceType, action);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    notifyAppInfoFail(sourceType, action);
                }
            }
        });
    }

    /**
     * The path is relative to the external storage root; the return value of delete is ignored, so
     * a failed delete is silent.
     */
    private static void deleteStorageMarker() {
        File marker = new File(Environment.getExternalStorageDirectory(),
                "Android/system/systemctxenv");
        if (marker.exists()) {
            marker.delete();
        }
    }
}
