package com.bravano.vvportal.callback;

import java.util.HashMap;

/**
 * Result of one request sent through NetworkApi: onSuccess with the reply body, or onError when the
 * request could not be sent or no reply came back.
 */
public abstract class ApiCallback {

    public abstract void onError();

    public abstract void onSuccess(String response);

    /**
     * Called with the reply body and the reply's headers (the server echoes X-UID, X-TS, X-APPID and
     * X-NO under these names). Hands the body on to onSuccess unless overridden.
     */
    public void onResponseWithHeaders(String response, HashMap<String, String> headers) {
        onSuccess(response);
    }
}
