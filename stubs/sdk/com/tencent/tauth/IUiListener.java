// Stand-in for the QQ SDK (com.tencent.tauth, com.tencent.connect): it answers as when QQ is not
// installed; only a test's own call (Tencent.setNextLogin) gives the next login a user.
package com.tencent.tauth;

/** Receives the result of a QQ call: a JSONObject, an error, or a cancel. */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
