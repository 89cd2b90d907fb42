/*
 * Runs the QQ sign-in flow and reports each end state as a local broadcast. loginWithQq moves to
 * the executor, requestQqUserInfo asks the Tencent SDK for the profile, fetchQqUserInfo builds a
 * registration request for the third-party login call, and checkLoginResponse acts on the server
 * reply. The flow ends in one of four broadcasts: kicked member, bind phone (with a partly filled
 * DownloadItem kept in MyApplication), success after the user is saved, or failure.
 */
package com.bravano.vvportal.control;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.entity.DownloadItem;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.ApiRequestBuilder;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONObject;

public class ThirdLoginWorker {

    public static void loginWithQq(final Tencent token) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    requestQqUserInfo(token);
                } catch (Exception e) {
                    broadcastLoginFail();
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public static void broadcastLoginFail() {
        BroadcastUtil.sendBroadcast(new Intent("third_login_fail"));
    }

    /**
     * An SDK error and a cancel both end as third_login_fail. A completed result goes back to the
     * executor through fetchQqUserInfo.
     */
    private static void requestQqUserInfo(final Tencent token) {
        UserInfo userInfo = new UserInfo(MyApplication.instance, token.getQQToken());
        userInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                fetchQqUserInfo(o, token);
            }

            @Override
            public void onError(UiError error) {
                broadcastLoginFail();
            }

            @Override
            public void onCancel() {
                broadcastLoginFail();
            }
        });
    }

    private static void fetchQqUserInfo(final Object o, final Tencent token) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Province defaults to 1. It becomes the 1-based position of the returned province
                // name in R.array.province, so a match at index 4 gives 5 and no match keeps 1.
                int province = 1;
                try {
                    Bitmap bmp = null;
                    // openid
                    final String openId = token.getOpenId();
                    // The cast expects the SDK to pass a JSONObject; anything else throws and ends
                    // in the fail broadcast below. optString gives an empty string for a missing
                    // key.
                    JSONObject jo = (JSONObject) o;
                    // 昵称
                    String name = jo.optString("nickname");
                    String figureUrl = jo.optString("figureurl_qq_2");
                    String p = jo.optString("province");
                    String g = jo.optString("gender");
                    int gender = mapErrorCode(g);

                    if (!TextUtils.isEmpty(figureUrl)) {
                        // The avatar download runs on this executor thread. A failed download
                        // leaves bmp null, and the login continues without an image.
                        bmp = downloadBitmap(figureUrl);
                    }
                    if (!TextUtils.isEmpty(p)) {
                        String[] pla = MyApplication.instance.getResources().getStringArray(R.array.province);
                        for (int i = 0; i < pla.length; i++) {
                            if (p.equals(pla[i])) {
                                province = i + 1;
                                break;
                            }
                        }
                    }

                    // Index 0 holds the request parameters for the login call. Index 1 holds a
                    // plain map that checkLoginResponse later passes to the parser.
                    Object[] objects = ApiRequestBuilder.buildRegisterRequest(openId, 3, province, gender, name, bmp, null, null, "72921");
                    final com.loopj.android.http.RequestParams tokenRequest = (com.loopj.android.http.RequestParams) objects[0];
                    final HashMap<String, String> params = (HashMap<String, String>) objects[1];

                    // Copies into final locals so the response handler can capture them.
                    final int finalProvince = province;
                    final int finalGender = gender;
                    final String finalName = name;
                    final Bitmap finalBmp = bmp;

                    //第三方登录接口
                    if (!NetworkApi.thirdPartyLogin(new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            checkLoginResponse(params, responseString, openId, 3, finalProvince, finalGender, finalName, finalBmp);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                            // When handleNetworkError accepts the error, the same request is
                            // resent with this same handler, so a later failure goes through this
                            // check again. Otherwise the login fails.
                            if (NetworkApi.handleNetworkError(e)) {
                                NetworkApi.thirdPartyLogin(this, tokenRequest);
                            } else {
                                broadcastLoginFail();
                            }
                        }
                    }, tokenRequest)) {
                        // 请求失败
                        broadcastLoginFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail();
                }
            }
        });
    }

    /**
     * Returns 1 or 2 when the gender text equals one of two resource strings, and 0 otherwise. An
     * empty string from optString gives 0.
     */
    private static int mapErrorCode(String gender) {
        int code = 0;
        if (gender.equals(MyApplication.instance.getResources().getString(R.string.sts_15010))) {
            code = 1;
        } else if (gender.equals(MyApplication.instance.getResources().getString(R.string.sts_15013))) {
            code = 2;
        }
        return code;
    }

    /**
     * Returns null when the URL cannot be fetched, memory runs out, or BitmapFactory cannot decode
     * the stream. It does blocking network I/O, so it must run off the Android main thread.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bmp = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream stream = conn.getInputStream();
            bmp = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
            bmp = null;
        }
        return bmp;
    }

    private static void checkLoginResponse(final HashMap<String, String> params, final String json, final String qqOpenId, final int loginType, final int province, final int gender, final String name, final Bitmap bmp) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parser returns the user, possibly null, at index 0 and the boxed status
                    // at index 1. Both status checks come before the null check on user.
                    Object[] objects = ResponseParser.parseUserWithStatus(params, json);
                    DownloadItem user = (DownloadItem) objects[0];
                    int status = (Integer) objects[1];
                    if (status == 1216) {
                        broadcastKickMember(user);
                    } else if (status == 4013) {//需要绑定手机号
                        // For status 4013, a new DownloadItem is built from the login type,
                        // gender, open id, name and province. It is kept with the avatar in
                        // MyApplication.instance.lastPush and themeBitmap for the bind-phone step.
                        DownloadItem third = new DownloadItem(0, loginType, gender, 0L, 0.0, "", qqOpenId, name, "", "", "", "", province, 0, 0L);
                        MyApplication.instance.lastPush = third;
                        MyApplication.instance.themeBitmap = bmp;
                        broadcastBindPhone(third);
                    } else if (user != null) {
                        finishLogin(user);
                    } else {
                        broadcastLoginFail();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastLoginFail();
                }
            }
        });
    }

    /**
     * The user is saved before the success broadcast is sent. A SQLException skips the broadcast,
     * and the caller then sends the fail action.
     */
    private static void finishLogin(DownloadItem user) throws SQLException {
        saveLoginUser(user);
        broadcastLoginSuccess();
    }

    public static void broadcastLoginSuccess() {
        BroadcastUtil.sendBroadcast(new Intent("third_login_success"));
    }

    public static void broadcastKickMember(DownloadItem user) {
        Intent intent = new Intent("third_login_kick_member");
        intent.putExtra("key_worker_data", user);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastBindPhone(DownloadItem third) {
        Intent intent = new Intent("third_login_bind_pn");
        intent.putExtra("key_worker_data", third);
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void saveLoginUser(DownloadItem user) throws SQLException {
        // Guest purchases move to the member id first, then the user is saved, then pushSetting is
        // set and push registration starts. An exception in any step stops the steps after it.
        PurchaseDataManager.getInstance().transferGuestPurchase(user.memberId);
        // 保存用户
        ShelfTasks.saveDownloadItem(user);
        // 注册push推送
        MyApplication.instance.pushSetting = user;
        MyApplication.instance.registerPush(user);
    }

    public static void broadcastLoginButtonEnable() {
        BroadcastUtil.sendBroadcast(new Intent("third_login_set_btn_true"));
    }
}
