package com.bravano.vvportal.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bravano.vvportal.callback.ApiCallback;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One API request: a POST of the signed parameters as form fields. The reply body goes to the
 * callback's onResponseWithHeaders together with the reply's headers, whose names are upper-cased
 * (X-UID, X-TS, X-APPID, X-NO) whatever case the server wrote them in.
 */
public class ApiRequest extends Request<String> {

    private final HashMap<String, String> params;
    private final ApiCallback callback;
    private HashMap<String, String> responseHeaders = new HashMap<>();

    public ApiRequest(String url, HashMap<String, String> params, final ApiCallback callback) {
        super(Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError();
            }
        });
        this.params = params;
        this.callback = callback;
        // every request goes to the same URL, so a cached reply would answer the wrong request
        setShouldCache(false);
    }

    /**
     * A value that is not set yet (a token before the first registration) is sent empty: a form
     * field has no null.
     */
    @Override
    protected Map<String, String> getParams() {
        HashMap<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return form;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        HashMap<String, String> headers = new HashMap<>();
        if (response.headers != null) {
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                headers.put(entry.getKey().toUpperCase(Locale.US), entry.getValue());
            }
        }
        responseHeaders = headers;
        return Response.success(body, null);
    }

    @Override
    protected void deliverResponse(String response) {
        callback.onResponseWithHeaders(response, responseHeaders);
    }
}
