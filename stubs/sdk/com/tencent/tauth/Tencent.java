// Stand-in for the QQ SDK (com.tencent.tauth, com.tencent.connect): it answers as when QQ is not
// installed; only a test's own call (Tencent.setNextLogin) gives the next login a user.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** The user the next login signs in, as a test set it; null: QQ is not installed. */
    private static String[] nextLogin;

    private final QQToken qqToken;

    private Tencent() {
        qqToken = new QQToken();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * For tests only: the next login signs in this user (openid, access token, and the profile
     * JSON that UserInfo.getUserInfo returns).
     */
    public static synchronized void setNextLogin(String openId, String accessToken, String userInfoJson) {
        nextLogin = new String[]{openId, accessToken, userInfoJson};
    }

    /**
     * Without QQ the login fails at once through the listener (onError) and returns -1. After
     * setNextLogin it completes with {"ret":0,"openid","access_token","expires_in"} and returns 0.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        String[] user;
        synchronized (Tencent.class) {
            user = nextLogin;
            nextLogin = null;
        }
        if (user == null) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return -1;
        }
        qqToken.setUser(user[0], user[2]);
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
            result.put("openid", user[0]);
            result.put("access_token", user[1]);
            result.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(result);
        return 0;
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public String getOpenId() {
        return qqToken.getOpenId();
    }
}
