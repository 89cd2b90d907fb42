package com.bravano.vvportal.api;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.LocalDataStore;
import com.bravano.vvportal.cache.PortalCache;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.logs.ErrorLogger;
import com.ecnup.aAyu8S3.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;

/**
 * Sends each server request that ApiRequestBuilder builds to server_url + "/api": the plain ones as
 * Volley ApiRequests through MyApplication.addRequest, the RequestParams ones (files and multipart)
 * through android-async-http. Also the local checks that decide whether to send one.
 */
public final class NetworkApi {

    /**
     * The one-hour interval that every api_request row is seeded with, used for the series channel
     * pages, which keep their times in series_channel_api_time instead.
     */
    private static final long SERIES_CHANNEL_INTERVAL = 3600000L;

    private static AsyncHttpClient asyncHttpClient;
    private static SyncHttpClient syncHttpClient;

    private NetworkApi() {
    }

    public static String getServerUrl() {
        return MyApplication.instance.getString(R.string.server_url);
    }

    private static String getApiUrl() {
        return getServerUrl() + "/api";
    }

    private static void send(String tag, HashMap<String, String> params, ApiCallback callback) {
        ApiRequest request = new ApiRequest(getApiUrl(), params, callback);
        if (tag != null) {
            request.setTag(tag);
        }
        MyApplication.instance.addRequest(request);
    }

    private static synchronized AsyncHttpClient getAsyncHttpClient() {
        if (asyncHttpClient == null) {
            asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setTimeout(30000);
        }
        return asyncHttpClient;
    }

    /**
     * For handlers made on a thread without a looper (the app's executors): those answer in the
     * calling thread, so the request runs there too.
     */
    private static synchronized AsyncHttpClient getSyncHttpClient() {
        if (syncHttpClient == null) {
            syncHttpClient = new SyncHttpClient();
            syncHttpClient.setTimeout(30000);
        }
        return syncHttpClient;
    }

    /**
     * Posts the params as multipart/form-data. False when the request could not be started.
     */
    private static boolean post(RequestParams params, TextHttpResponseHandler handler) {
        if (params == null) {
            return false;
        }
        params.setForceMultipartEntityContentType(true);
        AsyncHttpClient client = handler.getUseSynchronousMode() ? getSyncHttpClient() : getAsyncHttpClient();
        return client.post(getApiUrl(), params, handler) != null;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the api_request row of this slot was last stamped (updateApiLocalTime) at least its
     * api_interval_time ago, or never. A slot without a row counts as expired.
     */
    public static boolean isCacheExpired(int slot) {
        long localTime = 0L;
        long interval = 0L;
        Cursor cursor = PortalCache.getInstance().query("api_request",
                new String[]{"local_time", "api_interval_time"}, "api_id = ?",
                new String[]{String.valueOf(slot)}, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    localTime = cursor.getLong(0);
                    interval = cursor.getLong(1);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            PortalCache.getInstance().closeDatabase();
        }
        return System.currentTimeMillis() - localTime >= interval;
    }

    /**
     * Page type -2 (series channel pages) keeps one time per page id; every other type is a slot.
     */
    public static boolean isCacheExpiredFor(int pageType, int pageId) {
        if (pageType != -2) {
            return isCacheExpired(pageType);
        }
        long time = LocalDataStore.getInstance().getSeriesChannelApiTime(pageId);
        return System.currentTimeMillis() - time >= SERIES_CHANNEL_INTERVAL;
    }

    /**
     * True while no network is available, so the book info cannot be synced now.
     */
    public static boolean isSyncRequired() {
        return !isNetworkAvailable();
    }

    /**
     * True when a streamed video cannot start because no network is available.
     */
    public static boolean refreshCacheIfNeeded() {
        return !isNetworkAvailable();
    }

    /**
     * True when the failed request timed out while the network is still up, so it is worth sending
     * again.
     */
    public static boolean handleNetworkError(Throwable throwable) {
        ErrorLogger.log(throwable);
        return throwable instanceof InterruptedIOException && isNetworkAvailable();
    }

    private static TextHttpResponseHandler wrap(final ApiCallback callback) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onError();
            }
        };
    }

    // ── requests ─────────────────────────────────────────────────────────────

    public static void verifyMember(String tk, String userId, String token, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(null, ApiRequestBuilder.buildDeviceInfoRequest(token, tk), callback);
    }

    public static void getGuestUserId(String token, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(null, ApiRequestBuilder.buildBaseRequest(), callback);
    }

    public static void getAppInfo(String token, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(null, ApiRequestBuilder.buildDetailRequest(), callback);
    }

    public static void getPageData(String tag, int pageId, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildPageRequest(pageId), callback);
    }

    /**
     * One page (from 1) of the books of a category of a channel; onlyBook leaves out the books of
     * its child categories (MoreFragment).
     */
    public static void getCategoryBooks(String tag, int channelId, int categoryId, int page, boolean onlyBook,
                                        ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildChannelPageRequest(channelId, categoryId, page, onlyBook), callback);
    }

    /**
     * The hot search keywords (SearchPrimaryFragment, slot 6).
     */
    public static void getHotKeywords(String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildNoticeRequest(), callback);
    }

    /**
     * The books whose name, author or tags hold the word (SearchResultFragment).
     */
    public static void search(String tag, String word, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildSearchRequest(word), callback);
    }

    /**
     * onlyFromLocal is kept for the callers; the book always comes from the server.
     */
    public static void getBookInfo(boolean onlyFromLocal, int companyId, String companyIdentifier,
                                   String bookIdentifier, int bookId, String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildBookRequest(bookId, bookIdentifier, companyIdentifier), callback);
    }

    public static void getSeriesInfo(boolean onlyFromLocal, int seriesId, String seriesIdentifier,
                                     String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildSeriesRequest(seriesId, seriesIdentifier, 1), callback);
    }

    /**
     * The maps take each book id to its identifier and to its name.
     */
    public static void getMoreBookInfo(HashMap<String, String> identifiers, HashMap<String, String> names,
                                       String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildBookKeysRequest(identifiers, names), callback);
    }

    public static void getMoreSeriesBookInfo(HashMap<String, String> identifiers, HashMap<String, String> names,
                                             String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildSeriesKeysRequest(identifiers, names), callback);
    }

    /**
     * Lists the book when it changed after time (BookDownloader's update check).
     */
    public static void getUpdateList(int bookId, String bookIdentifier, int companyId, String companyIdentifier,
                                     long time, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(null, ApiRequestBuilder.buildBookTimeListRequest(bookId, bookIdentifier, companyId, companyIdentifier, time), callback);
    }

    public static void getBookIdBySeries(String tag, ApiCallback callback, String seriesJson)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildSeriesCodeRequest(seriesJson), callback);
    }

    public static void getConsumptionRecord(String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildStatusRequest(), callback);
    }

    public static void requestPersonalMessage(String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildUserRequest(), callback);
    }

    public static void getMessage(String tag, int userId, long time, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildTimeRequest(time, userId), callback);
    }

    /**
     * Activates the comma-separated codes of paid messages in one request.
     */
    public static void activeDevice(String codes, ApiCallback callback) throws UnsupportedEncodingException {
        try {
            if (!post(ApiRequestBuilder.buildCodeUploadRequest(codes), wrap(callback))) {
                callback.onError();
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
            callback.onError();
        }
    }

    public static void activate(String tag, String code, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildCodeRequest(code), callback);
    }

    public static void getSignedList(String tag, int userId, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildListRequest(), callback);
    }

    public static void getServiceInfo(String tag, int userId, int serviceType, int serviceId, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildServiceRequest(userId, serviceId, serviceType), callback);
    }

    public static void alipay(String tag, String userId, String itemId, String itemType, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildItemRequest(userId, itemId, itemType), callback);
    }

    public static void alipaySuccess(String orderNo, String tag, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildOrderRequest(orderNo), callback);
    }

    public static void requestCode(String tag, String account, int action, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildAccountActionRequest(account, action), callback);
    }

    public static void verifyCode(String tag, String account, String code, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildVerifyCodeRequest(account, code), callback);
    }

    public static void regist(String tag, String account, String password, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildRegisterPasswordRequest(account, password), callback);
    }

    public static void changePwd(String tag, String account, String password, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildResetPasswordRequest(account, password), callback);
    }

    /**
     * Sends a login that the caller built (72914 password login, 72920 re-login after 1216): the
     * caller keeps the params, whose signed keys decrypt the reply (LoginHelper.loginWithParameters).
     */
    public static void login(String tag, HashMap<String, String> params, ApiCallback callback) {
        send(tag, params, callback);
    }

    /**
     * Logs the member out on the server (72929); AccountTaskHelper.logoutAsync reads the reply.
     */
    public static void logout(String tag, int userId, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildUserIdRequest(userId), callback);
    }

    /**
     * Changes a signed-in member's password, with the old one (ModPasswordFragment).
     */
    public static void changePwd(String tag, String account, String oldPassword, String password, ApiCallback callback)
            throws UnsupportedEncodingException, JSONException {
        send(tag, ApiRequestBuilder.buildChangePasswordRequest(account, oldPassword, password), callback);
    }

    /**
     * Binds the phone (account) with its code to the third-party user kept in lastPush.
     */
    public static void setPassword(String code, String account, TextHttpResponseHandler handler)
            throws UnsupportedEncodingException, JSONException {
        if (!post(ApiRequestBuilder.buildFileUploadRequest(account, code), handler)) {
            handler.onFailure(0, null, "", new IllegalStateException("no third-party user to bind"));
        }
    }

    public static void saveUserInfo(int type, Object value, TextHttpResponseHandler handler)
            throws UnsupportedEncodingException, JSONException {
        post(ApiRequestBuilder.buildUserInfoRequest(type, value), handler);
    }

    public static boolean thirdPartyLogin(TextHttpResponseHandler handler, RequestParams params) {
        return post(params, handler);
    }
}
