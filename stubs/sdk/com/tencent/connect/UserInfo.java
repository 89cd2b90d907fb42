// Stand-in for the QQ SDK (com.tencent.tauth, com.tencent.connect): it answers as when QQ is not
// installed; only a test's own call (Tencent.setNextLogin) gives the next login a user.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the signed-in user's QQ profile. */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Completes with the profile JSON (nickname, figureurl_qq_2, province, gender ...) of the
     * signed-in user; reports an error when no one is signed in.
     */
    public void getUserInfo(IUiListener listener) {
        if (token == null || token.getOpenId() == null) {
            listener.onError(new UiError(-1, "not signed in to QQ", null));
            return;
        }
        try {
            listener.onComplete(new JSONObject(token.getUserInfoJson() == null ? "{}" : token.getUserInfoJson()));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, "bad user info", e.getMessage()));
        }
    }
}
