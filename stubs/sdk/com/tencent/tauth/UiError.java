// Stand-in for the QQ SDK (com.tencent.tauth, com.tencent.connect): it answers as when QQ is not
// installed; only a test's own call (Tencent.setNextLogin) gives the next login a user.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
