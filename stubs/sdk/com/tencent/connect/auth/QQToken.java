// Stand-in for the QQ SDK (com.tencent.tauth, com.tencent.connect): it answers as when QQ is not
// installed; only a test's own call (Tencent.setNextLogin) gives the next login a user.
package com.tencent.connect.auth;

/** The signed-in user: openid and profile (JSON text); no openid while no one is signed in. */
public class QQToken {
    private String openId;
    private String userInfoJson;

    public String getOpenId() {
        return openId;
    }

    public String getUserInfoJson() {
        return userInfoJson;
    }

    public void setUser(String openId, String userInfoJson) {
        this.openId = openId;
        this.userInfoJson = userInfoJson;
    }
}
