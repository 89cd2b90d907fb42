/*
 * Builds the signed parameter sets that the app sends with each API call. Each public builder
 * starts from buildBaseParams or buildUserParams, which hold shared app and user fields read from
 * MyApplication.instance. It then adds its own fields, mostly as strings, serializes the JSON, and
 * hands it with a numeric operation code to one of the putSignedParams wrappers. putSignedParams
 * writes a fixed set of X- keys into either a HashMap or a loopj RequestParams: IDs, timestamp,
 * date, token, sequence number, code, X-NO, X-SIGN and X-DATA. The wrappers differ only in the IDs
 * and in the mode and crypt pair they pass, and that pair decides whether X-NO, X-SIGN and an
 * encoded X-DATA are computed. Each signing pass also advances and persists the application's
 * appMode sequence counter, so building a request has a side effect.
 */
package com.bravano.vvportal.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.android.volley.demo.DemoTool;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper with no instance state. Every signing pass still shares the dateFormat field
 * below and the application singleton's counter.
 */
public class ApiRequestBuilder {

    /**
     * A single formatter is reused by every putSignedParams call to render X-DATE. It is fed the
     * same millisecond value that produces X-TS.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.US);

    /**
     * The code argument selects which profile field to send: 4 sends the cached head image as a
     * "logo" part, 3 the nickname, 2 sex, 1 province and 0 birthday. Any other code, or an empty
     * nickname or birthday, leaves dataJson null. The method then returns an empty RequestParams
     * with no signed keys and without touching the sequence counter. It returns RequestParams
     * rather than a map so the file part can travel with the signed fields.
     */
    public static RequestParams buildUserInfoRequest(int code, Object value) throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = null;
        RequestParams params = null;
        switch (code) {
            case 4:
                // For code 4 the JSON holds only the shared user fields, and the image goes as a
                // separate file part. A missing file leaves params null; it is created further
                // down and the request is still signed, just without the logo.
                File file = CacheFileUtil.getHeadImgFile();
                dataJson = buildUserParams();
                if (file.exists()) {
                    params = new RequestParams();
                    try {
                        params.put("logo", file);
                    } catch (FileNotFoundException e) {
                        // A file that disappears between exists() and put() is only printed.
                        // Signing still goes ahead without the logo.
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                // value must be a String here; any other type throws ClassCastException before the
                // emptiness check.
                String nickname = (String) value;
                if (!TextUtils.isEmpty(nickname)) {
                    dataJson = buildUserParams();
                    dataJson.put("nickname", nickname);
                }
                break;
            case 2:
                dataJson = buildUserParams();
                // String.valueOf accepts any type, so sex and province are always sent as text. A
                // null value becomes the text "null".
                dataJson.put("sex", String.valueOf(value));
                break;
            case 1:
                dataJson = buildUserParams();
                dataJson.put("province", String.valueOf(value));
                break;
            case 0:
                // The birthday is cast to String like the nickname, so a non-String value throws
                // before parsing.
                String birthday = (String) value;
                if (!TextUtils.isEmpty(birthday)) {
                    // The pattern is yyyy-MM-dd. Parsing uses the default time zone, because the
                    // locale does not set one.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    Date d;
                    try {
                        d = sdf.parse(birthday);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // An unparseable birthday is not rejected. It falls back to the current
                        // time on the next lines.
                        d = null;
                    }
                    long tmpTime = System.currentTimeMillis();
                    // Milliseconds are converted to whole seconds by integer division. For
                    // example, 946656000123 ms becomes 946656000. X-TS, by contrast, stays in
                    // milliseconds.
                    long birthdayTimestamp = (d != null ? d.getTime() : tmpTime) / 1000L;
                    dataJson = buildUserParams();
                    dataJson.put("birthday", String.valueOf(birthdayTimestamp));
                }
                break;
        }
        // This covers every branch except code 4 with an existing file, so the caller never gets
        // null back.
        if (params == null) params = new RequestParams();
        if (dataJson != null) {
            // Signing runs only when some branch filled dataJson. That is why an empty
            // RequestParams comes back for unknown codes or empty text.
            putSignedParamsDefault(params, dataJson.toString(), "72918");
        }
        return params;
    }

    /**
     * Renders milliseconds as a plain decimal string. X-TS is therefore something like
     * "1700000000000" rather than seconds.
     */
    private static String timeToString(long time) {
        return String.valueOf(time);
    }

    /**
     * Passes four values to DemoTool.socialESona in this order: the stored token, socialEQuinn(),
     * the caller's JSON and the literal "2". It returns whatever string that produces.
     */
    public static String signRequest(String dataJson) {
        return DemoTool.socialESona(new String[]{
                MyApplication.instance.appInfo.token,
                DemoTool.socialEQuinn(),
                dataJson,
                "2"
        });
    }

    /**
     * Used only for the encoded X-DATA branch of putSignedParams. There body receives the X-UID
     * value, appId the fixed app id and extra the X-NO value, so X-DATA depends on the same
     * timestamp and X-NO as the other keys.
     */
    static String buildSignature(String body, String timestamp, String appId, String extra) {
        return DemoTool.socialESona(new String[]{
                MyApplication.instance.appInfo.token,
                extra,
                DemoTool.socialEQuinn(),
                timestamp,
                appId,
                body,
                DemoTool.socialETeemo(),
                "2",
                MyApplication.instance.deviceId
        });
    }

    /**
     * 创建基本请求
     */
    public static HashMap<String, String> buildBaseRequest() throws UnsupportedEncodingException, JSONException {
        // Carries only the base app fields and passes empty strings for the two ID keys instead of
        // the stored member values. It uses the same socialESivir and socialELux pair as the
        // default wrapper.
        JSONObject dataJson = buildBaseParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsWithIds(params, "", "", dataJson.toString(), "72902");
        return params;
    }

    /**
     * 创建页面请求
     */
    public static HashMap<String, String> buildPageRequest(int pageId) throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        // time is always sent as "0" here, unlike buildTimeRequest, which takes it from the
        // caller.
        dataJson.put("time", "0");
        dataJson.put("pageId", String.valueOf(pageId));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72903");
        return params;
    }

    /**
     * 获取资讯详细
     */
    public static HashMap<String, String> buildNewsRequest(int newsId, int serviceType)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("newsId", String.valueOf(newsId));
        dataJson.put("service_type", String.valueOf(serviceType));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72933");
        return params;
    }

    /**
     * 服务调用
     */
    public static HashMap<String, String> buildServiceRequest(int userId, int serviceId, int serviceType)
            throws UnsupportedEncodingException, JSONException {
        // The caller's userId goes into the JSON userId field through buildUserBaseParams. The
        // X-UID key still comes from the stored memberId, so the two can differ.
        JSONObject dataJson = buildUserBaseParams(userId);
        dataJson.put("serviceId", String.valueOf(serviceId));
        dataJson.put("serviceType", String.valueOf(serviceType));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72930");
        return params;
    }

    /**
     * 获取频道分类下的内容
     */
    public static HashMap<String, String> buildChannelPageRequest(int appId, int cateId, int page, boolean onlyBook)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("categoryId", String.valueOf(cateId));
        dataJson.put("channelId", String.valueOf(appId));
        dataJson.put("page", String.valueOf(page));
        // The boolean maps to onlyNode "1" for true and "2" for false.
        if (onlyBook) {
            dataJson.put("onlyNode", String.valueOf(1));
        } else {
            dataJson.put("onlyNode", String.valueOf(2));
        }
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72908");
        return params;
    }

    public static HashMap<String, String> buildSeriesRequest(int seriesId, String seriesIdentifier, int page)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("seriesId", String.valueOf(seriesId));
        // With org.json, putting a null value removes the key, so a null seriesIdentifier is
        // simply absent from the payload.
        dataJson.put("seriesIdentifier", seriesIdentifier);
        dataJson.put("page", String.valueOf(page));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72906");
        return params;
    }

    public static HashMap<String, String> buildBookTimeListRequest(
            int bookId, String bookIdentifier, int companyId, String companyIdentifier, long last_time) throws UnsupportedEncodingException, JSONException {

        // The single list entry keeps numeric values as JSON numbers, unlike most fields in this
        // class. The array is stringified and stored as a string value, so the server receives
        // JSON nested inside a JSON string.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bookId", bookId);
        jsonObject.put("bookIdentifier", bookIdentifier);
        jsonObject.put("companyId", companyId);
        jsonObject.put("companyIdentifier", companyIdentifier);
        jsonObject.put("time", last_time);
        jsonArray.put(jsonObject);

        JSONObject dataJson = buildUserParams();
        dataJson.put("list", jsonArray.toString());
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72934");
        return params;
    }

    public static HashMap<String, String> buildBookRequest(int bookId, String bookIdentifier, String companyIdentifier)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("companyIdentifier", companyIdentifier);
        dataJson.put("bookIdentifier", bookIdentifier);
        dataJson.put("bookId", String.valueOf(bookId));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72935");
        return params;
    }

    public static HashMap<String, String> buildTimeRequest(long time, int appId)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserBaseParams(appId);
        dataJson.put("time", String.valueOf(time));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72926");
        return params;
    }

    public static HashMap<String, String> buildAccountActionRequest(String account, int action)
            throws UnsupportedEncodingException, JSONException {
        // Uses base params only, so no userId, userIdentifier or userType are sent with the
        // account and action.
        JSONObject dataJson = buildBaseParams();
        dataJson.put("account", account);
        dataJson.put("action", String.valueOf(action));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72912");
        return params;
    }

    public static HashMap<String, String> buildDeviceInfoRequest(String token, String oldToken)
            throws UnsupportedEncodingException, JSONException {
        // Built from scratch instead of buildBaseParams, so companyId, companyIdentifier and
        // appIdentifier are not included. token comes from the argument rather than from appInfo.
        JSONObject dataJson = new JSONObject();
        dataJson.put("token", token);
        dataJson.put("osType", "2");
        dataJson.put("osEdition", MyApplication.instance.appInfo.deviceModel);
        dataJson.put("deviceType", DisplayUtil.isPad() ? "2" : "1");
        dataJson.put("deviceModel", MyApplication.instance.appInfo.deviceModel);
        // The screen diagonal from DisplayUtil is sent as its String.valueOf text.
        dataJson.put("screenSize", String.valueOf(DisplayUtil.getScreenDiagonalInches()));
        dataJson.put("market", MyApplication.instance.deviceId);
        dataJson.put("appId", String.valueOf(1483061965));
        // When AppPrefs.isNotVersion22() returns true, oldToken is replaced by an empty string.
        dataJson.put("oldToken", AppPrefs.isNotVersion22() ? "" : oldToken);
        dataJson.put("", DemoTool.socialETeemo());
        HashMap<String, String> params = new HashMap<>();
        // Signs through putSignedParamsAlt with "-1" for both ID keys and the socialEMissFortune
        // and socialEAshe pair. If that pair differs from socialESivir and socialELux, X-NO,
        // X-SIGN and URL-encoded X-DATA are all computed rather than left empty or raw.
        putSignedParamsAlt(params, "-1", "-1", dataJson.toString(), "72901");
        return params;
    }

    public static HashMap<String, String> buildLoginRequest(String account, String password, int userType, String userLoginToken)
            throws UnsupportedEncodingException, JSONException {
        // Account, password, login token and user type are added to the base fields. userType is
        // turned into a string here, unlike in buildRegisterRequest.
        JSONObject dataJson = buildBaseParams();
        dataJson.put("account", account);
        dataJson.put("password", password);
        dataJson.put("user_login_token", userLoginToken);
        dataJson.put("user_type", String.valueOf(userType));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72920");
        return params;
    }

    public static HashMap<String, String> buildChangePasswordRequest(String account, String password1, String password2)
            throws UnsupportedEncodingException, JSONException {
        // Change-password sends the user fields plus account, "old" and "password". It shares
        // operation code 72917 with buildResetPasswordRequest, which sends base fields without
        // "old".
        JSONObject dataJson = buildUserParams();
        dataJson.put("account", account);
        dataJson.put("old", password1);
        dataJson.put("password", password2);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72917");
        return params;
    }

    public static HashMap<String, String> buildBookKeysRequest(
            HashMap<String, String> map, HashMap<String, String> timeMap)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        JSONArray jsonArray = new JSONArray();
        // HashMap iteration order is unspecified, so the order of array entries can vary between
        // calls with the same maps.
        for (String bookId : map.keySet()) {
            String identifier = map.get(bookId);
            // A book id with no entry in timeMap yields null. org.json then drops "bookName" from
            // that entry instead of storing null.
            String bookTime = timeMap.get(bookId);
            JSONObject inner = new JSONObject();
            inner.put("bookId", bookId);
            inner.put("bookIdentifier", identifier);
            // The time value from timeMap is stored under the key "bookName".
            inner.put("bookName", bookTime);
            jsonArray.put(inner);
        }
        dataJson.put("book_key_str", jsonArray.toString());
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72940");
        return params;
    }

    static HashMap<String, String> buildSeriesNerfRequest(
            boolean upOrDown, int seriesId, String seriesIdentifier) throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("seriesId", String.valueOf(seriesId));
        dataJson.put("seriesIdentifier", seriesIdentifier);
        // The boolean maps to nerf "2" for true and "1" for false. The same mapping is used in
        // buildBookNerfRequest.
        if (upOrDown) {
            dataJson.put("nerf", String.valueOf(2));
        } else {
            dataJson.put("nerf", String.valueOf(1));
        }
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72905");
        return params;
    }

    public static HashMap<String, String> buildBookNerfRequest(
            boolean upOrDown, String companyIdentifier, String bookIdentifier, int bookId, int companyId)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("companyId", String.valueOf(companyId));
        dataJson.put("companyIdentifier", companyIdentifier);
        // The app's own companyId from appInfo is sent as appCompanyId, next to the caller's
        // companyId for the book.
        dataJson.put("appCompanyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        dataJson.put("bookId", String.valueOf(bookId));
        dataJson.put("bookIdentifier", bookIdentifier);
        if (upOrDown) {
            dataJson.put("nerf", String.valueOf(2));
        } else {
            dataJson.put("nerf", String.valueOf(1));
        }
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72904");
        return params;
    }

    /**
     * Adds the bitmap as a PNG "logo" stream, or nothing when the bitmap is null. Quality 100 is
     * passed, but PNG is lossless and the platform ignores the quality value for it. Any failure
     * is logged through ErrorLogger instead of thrown, so registration still proceeds without the
     * image.
     */
    private static void attachLogo(Bitmap bitmap, RequestParams params) {
        ByteArrayOutputStream bos = null;
        try {
            if (bitmap != null) {
                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                params.put("logo", new ByteArrayInputStream(bos.toByteArray()));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Closed in finally so the buffer is released whether compress or put fails. The
            // RequestParams part keeps its own ByteArrayInputStream over a copied array, so
            // closing here does not affect it.
            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Accepts either container type so the same signing code can fill headers or a multipart body.
     * Objects of any other type are silently ignored, and no key is written.
     */
    private static void putParam(Object paramsObj, String key, String value) {
        if (paramsObj instanceof HashMap) {
            ((HashMap) paramsObj).put(key, value);
        } else if (paramsObj instanceof RequestParams) {
            ((RequestParams) paramsObj).put(key, value);
        }
    }

    /**
     * Lets the caller supply both ID values directly, while keeping the default socialESivir and
     * socialELux pair.
     */
    private static void putSignedParamsWithIds(Object paramsObj, String appid, String uid, String dataJson, String code)
            throws UnsupportedEncodingException {
        putSignedParams(paramsObj, appid, uid, DemoTool.socialESivir(), DemoTool.socialELux(), dataJson, code);
    }

    /**
     * 写入公共参数、签名及数据
     */
    private static void putSignedParams(
            Object paramsObj, String paramX, String secureAppId, String paramZ, String secureDataKey, String dataJson, String code)
            throws UnsupportedEncodingException {
        // One timestamp is captured up front so X-TS, X-DATE, X-NO, X-SIGN and X-DATA all derive
        // from the same instant.
        long currentTime = System.currentTimeMillis();
        final String timestamp = timeToString(currentTime);
        // The fixed numeric app id, as text. It is sent as X-APPID and fed into every signature.
        final String param1 = String.valueOf(1483061965);

        putParam(paramsObj, "X-APPID", param1);
        // The second argument becomes X-UID and the third becomes X-UTYPE. In the default and
        // secondary wrappers these are the stored memberId and userType.
        putParam(paramsObj, "X-UID", paramX);
        putParam(paramsObj, "X-UTYPE", secureAppId);
        putParam(paramsObj, "X-APPKEY", DemoTool.socialETeemo());
        putParam(paramsObj, "X-EXT", "");
        putParam(paramsObj, "X-MARKET", MyApplication.instance.deviceId);
        putParam(paramsObj, "X-TS", timestamp);
        putParam(paramsObj, "X-DATE", dateFormat.format(new Date(currentTime)));
        putParam(paramsObj, "X-TOKEN", MyApplication.instance.appInfo.token);
        // The mode and crypt values are sent as is. They are compared below to pick which derived
        // keys get real values.
        putParam(paramsObj, "X-MODE", paramZ);
        putParam(paramsObj, "X-CRYPT", secureDataKey);
        // 请求序号，使用后自增并保存
        putParam(paramsObj, "X-SEQ", String.valueOf(MyApplication.instance.appMode++));
        // Because the field is post-incremented, the header carries the old value and the stored
        // value is the next one. For example, appMode 5 sends X-SEQ "5" and then persists 6.
        AppPrefs.setSeq(MyApplication.instance.appMode);
        putParam(paramsObj, "X-CODE", code);
        String socialEFizz = "";
        // X-NO is computed unless both mode and crypt equal the default socialESivir and
        // socialELux pair. In that default case it stays empty, and the later signatures receive
        // that empty value.
        if (!paramZ.equals(DemoTool.socialESivir()) || !secureDataKey.equals(DemoTool.socialELux())) {
            // buildSignedToken includes a random UUID. X-NO therefore differs on every call, even
            // for identical inputs and timestamps.
            socialEFizz = buildSignedToken(MyApplication.instance.appInfo.token, timestamp, paramX);
        }
        putParam(paramsObj, "X-NO", socialEFizz);
        // X-SIGN depends only on the mode value. The default socialESivir mode always sends an
        // empty X-SIGN.
        if (!paramZ.equals(DemoTool.socialESivir())) {
            String socialESkarner = buildSignatureWithAccount(paramX, timestamp, param1, socialEFizz);
            putParam(paramsObj, "X-SIGN", socialESkarner);
        } else {
            putParam(paramsObj, "X-SIGN", "");
        }
        // A non-default crypt value turns the payload into socialECaitlyn applied to the
        // buildSignature result and the JSON. That result is then URL-encoded as UTF-8, which is
        // where UnsupportedEncodingException comes from.
        if (!secureDataKey.equals(DemoTool.socialELux())) {
            String socialEShen = buildSignature(paramX, timestamp, param1, socialEFizz);
            socialEShen = DemoTool.socialECaitlyn(socialEShen, dataJson);
            socialEShen = URLEncoder.encode(socialEShen, "UTF-8");
            putParam(paramsObj, "X-DATA", socialEShen);
        } else {
            // With the default crypt value, socialEDee is called with the application, openAppId,
            // token and false before the raw JSON is written as X-DATA.
            DemoTool.socialEDee(MyApplication.instance, MyApplication.instance.appInfo.openAppId, MyApplication.instance.appInfo.token, false);
            putParam(paramsObj, "X-DATA", dataJson);
        }
    }

    /**
     * Returns a two-element array. Element 0 is a multipart RequestParams holding the logo and
     * copies of every signed key; element 1 is the HashMap those keys were first written to.
     * paramA is the operation code and must not be null, because equals is called on it. The city
     * argument is stored under "sex", and thirdToken under "code". userType, province and sex stay
     * JSON numbers.
     */
    public static Object[] buildRegisterRequest(
            String social, int socialType, int province, int city, String nickname, Bitmap bitmap, String phone, String thirdToken, String paramA)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildBaseParams();
        dataJson.put("thirdUserToken", social);
        dataJson.put("userType", socialType);
        dataJson.put("province", province);
        dataJson.put("sex", city);
        dataJson.put("nickname", nickname);
        if (!TextUtils.isEmpty(thirdToken)) {
            dataJson.put("code", thirdToken);
        }
        if (!TextUtils.isEmpty(phone)) {
            dataJson.put("phone", phone);
        }

        String paramZ;
        String code;
        // Operation code 72922 selects the default socialESivir and socialELux pair, so X-SIGN is
        // empty and X-DATA is raw JSON. Any other code uses socialEMissFortune and socialEAshe.
        if (paramA.equals("72922")) {
            paramZ = DemoTool.socialESivir();
            code = DemoTool.socialELux();
        } else {
            paramZ = DemoTool.socialEMissFortune();
            code = DemoTool.socialEAshe();
        }

        // The body is created and the logo attached before signing. The signed keys are copied in
        // afterwards.
        RequestParams bodyParams = new RequestParams();
        attachLogo(bitmap, bodyParams);

        HashMap<String, String> headerParams = new HashMap<>();
        String appid = String.valueOf(MyApplication.instance.pushSetting.memberId);
        String uid = String.valueOf(MyApplication.instance.pushSetting.userType);
        // Only one signing pass runs, so the sequence counter advances once even though the keys
        // end up in both containers.
        putSignedParams(headerParams, appid, uid, paramZ, code, dataJson.toString(), paramA);
        // Sixteen keys are copied one by one. A key added to putSignedParams will not reach the
        // body unless it is also copied here.
        bodyParams.put("X-APPID", headerParams.get("X-APPID"));
        bodyParams.put("X-UID", headerParams.get("X-UID"));
        bodyParams.put("X-UTYPE", headerParams.get("X-UTYPE"));
        bodyParams.put("X-APPKEY", headerParams.get("X-APPKEY"));
        bodyParams.put("X-EXT", headerParams.get("X-EXT"));
        bodyParams.put("X-MARKET", headerParams.get("X-MARKET"));
        bodyParams.put("X-TS", headerParams.get("X-TS"));
        bodyParams.put("X-DATE", headerParams.get("X-DATE"));
        bodyParams.put("X-TOKEN", headerParams.get("X-TOKEN"));
        bodyParams.put("X-MODE", headerParams.get("X-MODE"));
        bodyParams.put("X-CRYPT", headerParams.get("X-CRYPT"));
        bodyParams.put("X-SEQ", headerParams.get("X-SEQ"));
        bodyParams.put("X-CODE", headerParams.get("X-CODE"));
        bodyParams.put("X-NO", headerParams.get("X-NO"));
        bodyParams.put("X-SIGN", headerParams.get("X-SIGN"));
        bodyParams.put("X-DATA", headerParams.get("X-DATA"));

        return new Object[]{bodyParams, headerParams};
    }

    /**
     * Same nine-element layout as buildSignature, except the first element comes from
     * socialECassiopeia(app) and the third from socialEVayne(). putSignedParams passes the X-UID
     * value as data and X-NO as key.
     */
    private static String buildSignatureWithAccount(String data, String timestamp, final String param1, String key) {
        return DemoTool.socialESona(new String[]{
                DemoTool.socialECassiopeia(MyApplication.instance),
                key,
                DemoTool.socialEVayne(),
                timestamp,
                param1,
                data,
                DemoTool.socialETeemo(),
                "2",
                MyApplication.instance.deviceId
        });
    }

    public static HashMap<String, String> buildUserRequest()
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72909");
        return params;
    }

    /**
     * The appId argument is sent as the JSON userId through buildUserBaseParams. It is not sent as
     * appId, which buildBaseParams fixes.
     */
    public static HashMap<String, String> buildUserIdRequest(int appId)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserBaseParams(appId);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72929");
        return params;
    }

    public static HashMap<String, String> buildCompanyRequest(int companyId, String cName, String cTag)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("queryCompanyId", String.valueOf(companyId));
        dataJson.put("companyName", cName);
        dataJson.put("companyTag", cTag);
        // userIdentifier is written again with the stored memberIdentifier. This line reads
        // pushSetting without a null check, so pushSetting must be set before this method is
        // called.
        dataJson.put("userIdentifier", MyApplication.instance.pushSetting.memberIdentifier);
        HashMap<String, String> params = new HashMap<>();
        // Company lookup signs through the secondary wrapper, with the stored IDs and the
        // non-default pair.
        putSignedParamsSecondary(params, dataJson.toString(), "72936");
        return params;
    }

    public static HashMap<String, String> buildSearchRequest(String word)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("keyword", word);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72910");
        return params;
    }

    public static HashMap<String, String> buildVerifyCodeRequest(String account, String verifyCode)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildBaseParams();
        dataJson.put("account", account);
        dataJson.put("code", verifyCode);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72913");
        return params;
    }

    public static HashMap<String, String> buildItemRequest(String userId, String orderNo, String orderValue)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("userId", userId);
        // The order number is sent as itemId and the order value as itemType.
        dataJson.put("itemId", orderNo);
        dataJson.put("itemType", orderValue);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72923");
        return params;
    }

    static HashMap<String, String> buildSeriesKeysRequest(HashMap<String, String> map, HashMap<String, String> timeMap) throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        JSONArray jsonArray = new JSONArray();
        // Mirrors buildBookKeysRequest. Entry order follows HashMap iteration, the timeMap value
        // lands under "seriesName", and a missing time drops that key.
        for (String seriesId : map.keySet()) {
            String identifier = map.get(seriesId);
            String seriesTime = timeMap.get(seriesId);
            JSONObject inner = new JSONObject();
            inner.put("seriesId", seriesId);
            inner.put("seriesIdentifier", identifier);
            inner.put("seriesName", seriesTime);
            jsonArray.put(inner);
        }
        dataJson.put("series_key_str", jsonArray.toString());
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72941");
        return params;
    }

    /**
     * Used by most builders. It takes the stored memberId and userType as the two ID values
     * together with the default pair, so X-NO and X-SIGN stay empty and X-DATA is raw. pushSetting
     * is read without a null check, so it must be set.
     */
    private static void putSignedParamsDefault(Object paramsObj, String dataJson, String code)
            throws UnsupportedEncodingException {
        String appid = String.valueOf(MyApplication.instance.pushSetting.memberId);
        String uid = String.valueOf(MyApplication.instance.pushSetting.userType);
        putSignedParams(paramsObj, appid, uid, DemoTool.socialESivir(), DemoTool.socialELux(), dataJson, code);
    }

    /**
     * Takes the ID values from the caller and always uses the socialEMissFortune and socialEAshe
     * pair.
     */
    private static void putSignedParamsAlt(Object paramsObj, String appid, String uid, String dataJson, String code)
            throws UnsupportedEncodingException {
        String socialESivir = DemoTool.socialEMissFortune();
        String socialEAshe = DemoTool.socialEAshe();
        putSignedParams(paramsObj, appid, uid, socialESivir, socialEAshe, dataJson, code);
    }

    /**
     * The third argument, named dataJson here, actually receives the X-UID value from
     * putSignedParams. The random UUID element makes every result unique.
     */
    private static String buildSignedToken(String token, String timestamp, String dataJson) {
        return DemoTool.socialESona(new String[]{
                token,
                UUID.randomUUID().toString(),
                timestamp,
                String.valueOf(1483061965),
                dataJson,
                DemoTool.socialETeemo(),
                "2",
                MyApplication.instance.deviceId
        });
    }

    public static HashMap<String, String> buildNoticeRequest()
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72916");
        return params;
    }

    public static HashMap<String, String> buildMessageRequest(int messageId)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("message_id", String.valueOf(messageId));
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72927");
        return params;
    }

    public static HashMap<String, String> buildSeriesCodeRequest(String seriesCode)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("series", seriesCode);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72911");
        return params;
    }

    public static HashMap<String, String> buildPasswordLoginRequest(String account, String password)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildBaseParams();
        dataJson.put("account", account);
        dataJson.put("password", password);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72914");
        return params;
    }

    /**
     * Same stored IDs as the default wrapper, but with the socialEMissFortune and socialEAshe
     * pair. When those differ from the default pair, X-NO, X-SIGN and encoded X-DATA are produced.
     */
    private static void putSignedParamsSecondary(Object paramsObj, String dataJson, String code)
            throws UnsupportedEncodingException {
        String appid = String.valueOf(MyApplication.instance.pushSetting.memberId);
        String uid = String.valueOf(MyApplication.instance.pushSetting.userType);
        putSignedParams(paramsObj, appid, uid, DemoTool.socialEMissFortune(), DemoTool.socialEAshe(), dataJson, code);
    }

    public static HashMap<String, String> buildCheckRequest()
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72919");
        return params;
    }

    public static HashMap<String, String> buildOrderRequest(String orderNo)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("orderNo", orderNo);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72924");
        return params;
    }

    public static HashMap<String, String> buildRegisterPasswordRequest(String account, String password)
            throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildBaseParams();
        dataJson.put("account", account);
        dataJson.put("password", password);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsSecondary(params, dataJson.toString(), "72915");
        return params;
    }

    /**
     * Same as buildUserParams, except userId comes from the argument rather than from
     * pushSetting.memberId. When pushSetting is null, no user fields are added at all, and the
     * argument is ignored.
     */
    private static JSONObject buildUserBaseParams(int userId) throws JSONException {
        JSONObject dataJson = buildBaseParams();
        if (MyApplication.instance.pushSetting != null) {
            dataJson.put("userId", String.valueOf(userId));
            dataJson.put("userIdentifier", MyApplication.instance.pushSetting.memberIdentifier);
            dataJson.put("userType", String.valueOf(MyApplication.instance.pushSetting.userType));
        }
        return dataJson;
    }

    public static HashMap<String, String> buildDetailRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72925");
        return params;
    }

    public static HashMap<String, String> buildCodeRequest(String orderId) throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("code", orderId);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72928");
        return params;
    }

    public static HashMap<String, String> buildResetPasswordRequest(String account, String password) throws UnsupportedEncodingException, JSONException {
        // Reset password sends base fields only, with account and the new password, under the same
        // code 72917 as the change-password request.
        JSONObject dataJson = buildBaseParams();
        dataJson.put("account", account);
        dataJson.put("password", password);
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72917");
        return params;
    }

    /**
     * Same payload and operation code as buildCodeRequest, but written into a RequestParams body
     * instead of a map.
     */
    public static RequestParams buildCodeUploadRequest(String orderId) throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        dataJson.put("code", orderId);
        RequestParams bodyParams = new RequestParams();
        putSignedParamsDefault(bodyParams, dataJson.toString(), "72928");
        return bodyParams;
    }

    /**
     * Returns null when there is no lastPush, so callers must handle a null result. Otherwise it
     * returns element 0 of buildRegisterRequest with code 72922. account becomes the phone field,
     * loginName the "code" field, and memberGender lands under "sex" through the city slot. The
     * default pair means X-DATA is raw JSON.
     */
    public static RequestParams buildFileUploadRequest(String account, String loginName) throws UnsupportedEncodingException, JSONException {
        RequestParams params = null;
        if (MyApplication.instance.lastPush != null) {
            params = (RequestParams) buildRegisterRequest(
                    MyApplication.instance.lastPush.memberLoginToken, MyApplication.instance.lastPush.userType,
                    MyApplication.instance.lastPush.province, MyApplication.instance.lastPush.memberGender,
                    MyApplication.instance.lastPush.memberNickname,
                    MyApplication.instance.themeBitmap, account, loginName, "72922")[0];
        }
        return params;
    }

    public static HashMap<String, String> buildListRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72931");
        return params;
    }

    public static HashMap<String, String> buildStatusRequest() throws UnsupportedEncodingException, JSONException {
        JSONObject dataJson = buildUserParams();
        HashMap<String, String> params = new HashMap<>();
        putSignedParamsDefault(params, dataJson.toString(), "72932");
        return params;
    }

    /**
     * Every builder starts from these fields. All values are strings, marketId is the device id
     * and appId is the same fixed number used for X-APPID.
     */
    private static JSONObject buildBaseParams() throws JSONException {
        JSONObject dataJson = new JSONObject();
        dataJson.put("token", MyApplication.instance.appInfo.token);
        dataJson.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
        dataJson.put("companyIdentifier", MyApplication.instance.appInfo.companyIdentifier);
        dataJson.put("appId", String.valueOf(1483061965));
        dataJson.put("appIdentifier", MyApplication.instance.appInfo.appIdentifier);
        dataJson.put("marketId", MyApplication.instance.deviceId);
        dataJson.put("", DemoTool.socialETeemo());
        return dataJson;
    }

    /**
     * Adds memberId, memberIdentifier and userType when pushSetting exists. Without it the result
     * equals buildBaseParams, but the default wrapper still reads pushSetting for the ID keys.
     */
    private static JSONObject buildUserParams() throws JSONException {
        JSONObject dataJson = buildBaseParams();
        if (MyApplication.instance.pushSetting != null) {
            dataJson.put("userId", String.valueOf(MyApplication.instance.pushSetting.memberId));
            dataJson.put("userIdentifier", MyApplication.instance.pushSetting.memberIdentifier);
            dataJson.put("userType", String.valueOf(MyApplication.instance.pushSetting.userType));
        }
        return dataJson;
    }

}
