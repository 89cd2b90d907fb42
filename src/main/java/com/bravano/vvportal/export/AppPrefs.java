/*
 * Keeps app-wide settings in one private SharedPreferences file and exposes a typed getter and
 * setter for each key. Every getter passes a default, so a key that was never written still yields
 * a value. Several timestamp getters default to the current time in seconds, so a missing value
 * reads as "now". The grouped methods saveAppConfig and saveAppIdentity write their keys and then
 * push the same values into MyApplication. restoreAppState and restoreAppIdentity read those keys
 * back and hand them to the same MyApplication setters, so MyApplication ends up with the stored
 * values or with the defaults.
 */
package com.bravano.vvportal.export;

import android.content.Context;
import android.content.SharedPreferences;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Read/write wrapper around the app's main SharedPreferences file.
 */
public final class AppPrefs {

    /**
     * The file is opened once, when the class is first loaded, through MyApplication.instance;
     * that field must already be set at that moment, otherwise class initialization fails and
     * every method here becomes unusable.
     */
    private static SharedPreferences prefs = MyApplication.instance.getSharedPreferences("com.bravano.vvportal", Context.MODE_PRIVATE);

    public static long getAppStartTime() {
        // The default is epoch seconds rather than milliseconds, matching how the other time keys
        // here are read, so a missing start time equals the moment of the call.
        return prefs.getLong("app_start_time", System.currentTimeMillis() / 1000);
    }

    public static long getAppStopTime() {
        // Same seconds-based default as the start time, so before any stop time is stored, start
        // and stop both read as roughly the current time.
        return prefs.getLong("app_stop_time", System.currentTimeMillis() / 1000);
    }

    public static long getStatisticSendTime() {
        // Seconds-based like the other timestamps; getStatisticSendCount starts from 0 until
        // setStatisticSendCount writes a value.
        return prefs.getLong("statistic_send_time", System.currentTimeMillis() / 1000);
    }

    public static int getStatisticSendCount() {
        return prefs.getInt("statistic_send_count", 0);
    }

    public static long getLastClickTime() {
        return prefs.getLong("last_click_time", 0);
    }

    public static String getMarketFlag() {
        // The default is null rather than "", so callers can tell a flag that was never stored
        // from one stored as empty.
        return prefs.getString("market_flag", null);
    }

    public static boolean isRequestSsl() {
        // Reads as true until disableRequestSsl runs; nothing in this class stores true again
        // afterwards.
        return prefs.getBoolean("request_ssl", true);
    }

    public static void disableRequestSsl() {
        prefs.edit().putBoolean("request_ssl", false).apply();
    }

    public static String getLastSrcVersion() {
        return prefs.getString("last_src_version", "");
    }

    public static boolean isNotVersion22() {
        return prefs.getBoolean("is_not_version_2_2", false);
    }

    public static long getCompanyTime() {
        return prefs.getLong("company_time", 0);
    }

    /**
     * 读取发行方信息
     */
    public static String[] getCompanyInfo() {
        // Missing entries come back as empty strings, and the array order is name, logo, tel,
        // mail, the same order saveCompanyInfo takes its arguments.
        String name = prefs.getString("company_name", "");
        String logo = prefs.getString("company_logo", "");
        String tel = prefs.getString("company_tel", "");
        String mail = prefs.getString("company_mail", "");

        return new String[]{name, logo, tel, mail};
    }

    /**
     * 恢复app状态
     */
    public static void restoreAppState() {
        // Reads the nine values in the same order saveAppConfig writes them. Before the first save
        // the defaults apply: app type 3, the four state values 1, both update versions "-1",
        // update flag 0 and an empty update URL.
        int appType = getAppType();
        int scanShowState = getScanShowState();
        int msgShowState = getMsgShowState();
        int loginPageState = getLoginPageState();
        int categoryType = getCategoryType();
        String forceUpdateVersionName = getForceUpdateVersion();
        String suggestUpdateVersionName = getSuggestUpdateVersion();
        int updateFlag = getUpdateFlag();
        String updateUrl = getUpdateUrl();

        MyApplication.instance.setBookInfo(appType, scanShowState, msgShowState, loginPageState,
                categoryType, forceUpdateVersionName, suggestUpdateVersionName, updateFlag, updateUrl);
    }

    /**
     * 恢复app唯一识别码和密钥
     */
    public static void restoreAppIdentity() {
        String appIs = getAppIs();
        String appTs = getAppTs();

        // Passes the same pair that saveAppIdentity stores, so MyApplication gets the stored
        // values, or two empty strings if nothing was saved yet.
        MyApplication.instance.setLocation(appIs, appTs);
    }

    private static int getAppType() {
        return prefs.getInt("app_type", 3);
    }

    private static int getScanShowState() {
        return prefs.getInt("scan_show_state", 1);
    }

    private static int getMsgShowState() {
        return prefs.getInt("msg_show_state", 1);
    }

    private static int getLoginPageState() {
        return prefs.getInt("login_page_state", 1);
    }

    private static int getCategoryType() {
        return prefs.getInt("category_type", 1);
    }

    /**
     * 读取强制更新提示版本
     */
    private static String getForceUpdateVersion() {
        // A string "-1" is the default rather than null or "", so readers always receive a
        // non-null version string.
        return prefs.getString("force_update_version", "-1");
    }

    /**
     * 读取建议更新提示版本
     */
    private static String getSuggestUpdateVersion() {
        return prefs.getString("suggest_update_version", "-1");
    }

    private static int getUpdateFlag() {
        return prefs.getInt("update_flag", 0);
    }

    /**
     * 读取更新地址
     */
    private static String getUpdateUrl() {
        return prefs.getString("update_url", "");
    }

    public static String getAppIs() {
        return prefs.getString("app_is", "");
    }

    /**
     * 读取流量播放设置
     */
    public static int getMobileNetworkState() {
        return prefs.getInt("mobile_network_state", 2);
    }

    /**
     * 存储背景颜色跟随状态
     */
    public static void saveBookBackground(int state1, int state2, int state3) {
        // Encodes the three states as "a_b_c", for example (1, 0, 2) becomes "1_0_2";
        // getBookBackground splits on "_" to read it back, so this format must stay the same on
        // both sides.
        String str = String.valueOf(state1)
                + "_" + String.valueOf(state2)
                + "_" + String.valueOf(state3);

        // commit() writes synchronously on the calling thread, so the value is on disk before this
        // method returns.
        prefs.edit().putString("book_background_str", str).commit();
    }

    /**
     * 读取背景颜色跟随状态
     */
    public static int[] getBookBackground() {
        String str = prefs.getString("book_background_str", "");
        // An absent key yields "", which splits into one empty element; the length check below
        // then fails and the method returns null.
        String[] strs = str.split("_");

        int[] bookBackgroundState = null;

        try {
            // Only exactly three parts are accepted. "1_0_2" gives {1, 0, 2}, while "1_0" or
            // "1_0_" (String.split drops trailing empty strings) give null.
            if (strs.length == 3) {
                bookBackgroundState = new int[3];

                for (int i = 0; i < strs.length; i++) {
                    bookBackgroundState[i] = Integer.parseInt(strs[i]);
                }
            }
        } catch (NumberFormatException e) {
            ErrorLogger.log(e);
        }

        // Callers must handle null, both when nothing was saved and when the stored text does not
        // have three parts.
        return bookBackgroundState;
    }

    /**
     * 读取书城列表类目
     */
    public static String getPageRecName() {
        // The resource default is evaluated on every call, even when the key exists, because Java
        // evaluates arguments before getString runs.
        return prefs.getString("page_rec_name", MyApplication.instance.getString(R.string.sts_19012));
    }

    /**
     * 读取书城首页类目
     */
    public static String getPageDisName() {
        return prefs.getString("page_dis_name", MyApplication.instance.getString(R.string.sts_19023));
    }

    /**
     * 读取包年包月首页类目
     */
    public static String getPageBsName() {
        return prefs.getString("page_bs_name", MyApplication.instance.getString(R.string.sts_19007));
    }

    /**
     * 读取个人中心首页类目
     */
    public static String getPagePerName() {
        return prefs.getString("page_per_name", MyApplication.instance.getString(R.string.sts_15023));
    }

    public static int getSeq() {
        return prefs.getInt("seq", 0);
    }

    /**
     * 读取服务器当前时间戳
     */
    public static long getServerTime() {
        return prefs.getLong("server_time", System.currentTimeMillis() / 1000);
    }

    /**
     * 旧数据库是否已删除
     */
    public static boolean isOldDbDeleted() {
        return prefs.getBoolean("old_db_deleted", false);
    }

    public static String getOldVersion() {
        // Until setOldVersion stores a value, the old version reads as the current appInfo
        // version, or "" if that version is null.
        return prefs.getString("old_version", MyApplication.instance.appInfo.curVersion == null ? "" : MyApplication.instance.appInfo.curVersion);
    }

    /**
     * 存储流量播放设置
     */
    public static void setMobileNetworkState(int state) {
        prefs.edit().putInt("mobile_network_state", state).commit();
    }

    /**
     * 存储APP参数
     */
    public static void saveAppConfig(int appType, int scanShowState, int msgShowState, int loginPageState,
                                     int categoryType, String forceUpdateVersionName, String suggestUpdateVersionName,
                                     int updateFlag, String updateUrl) {
        // Each setter commits on its own, so the nine keys are written one after another rather
        // than as a single atomic edit. setBookInfo below runs only after all nine writes.
        setAppType(appType);

        setScanShowState(scanShowState);
        setMsgShowState(msgShowState);
        setLoginPageState(loginPageState);

        saveCategoryType(categoryType);
        saveForceUpdateVersions(forceUpdateVersionName, suggestUpdateVersionName);
        setUpdateFlag(updateFlag);
        setUpdateUrl(updateUrl);

        MyApplication.instance.setBookInfo(appType, scanShowState, msgShowState, loginPageState,
                categoryType, forceUpdateVersionName, suggestUpdateVersionName, updateFlag, updateUrl);
    }

    /**
     * 存储消息对应时间戳
     */
    public static void setMsgTime(int key, long value) {
        // The key is built by appending the number, for example key 5 becomes "msg_time5";
        // getMsgTime uses the same scheme and returns 0 when it is absent.
        prefs.edit().putLong("msg_time" + key, value).apply();
    }

    /**
     * 存储书刊最后一次请求Info时间戳
     */
    public static void setGetAppInfoTime(long getAppInfoTime) {
        prefs.edit().putLong("get_app_info_time", getAppInfoTime).apply();
    }

    /**
     * 存储APP唯一识别码
     */
    public static void setAppIs(String appIs) {
        prefs.edit().putString("app_is", appIs).commit();
    }

    /**
     * 存储APP唯一识别码和密钥
     */
    public static void saveAppIdentity(String appIs, String appTs) {
        // The two values are committed separately and then mirrored into MyApplication, the same
        // target restoreAppIdentity fills at startup.
        setAppIs(appIs);
        setAppTs(appTs);

        MyApplication.instance.setLocation(appIs, appTs);
    }

    /**
     * 存储发行方信息
     */
    public static void saveCompanyInfo(String name, String logo, String tel, String mail) {
        prefs.edit()
                .putString("company_name", name)
                .putString("company_logo", logo)
                .putString("company_tel", tel)
                .putString("company_mail", mail)
                .apply();

    }

    /**
     * 存储lesson弹出的开关
     */
    public static void setOpenTypeShowForce(boolean openTypeShowForce) {
        prefs.edit().putBoolean("open_type_show_force", openTypeShowForce).apply();
    }

    public static String getAppTs() {
        return prefs.getString("app_ts", "");
    }

    public static void setSeq(int seq) {
        prefs.edit().putInt("seq", seq).apply();
    }

    /**
     * 存储服务器最后一次响应时间戳
     */
    public static void setServerTime(long serverTs) {
        prefs.edit().putLong("server_time", serverTs).apply();
    }

    /**
     * 存储APP密钥
     */
    public static void setAppTs(String appTs) {
        prefs.edit().putString("app_ts", appTs).commit();
    }

    /**
     * 存储强制更新和建议更新提示版本
     */
    private static void saveForceUpdateVersions(String forceUpdateVersionName, String suggestUpdateVersionName) {
        // Two separate synchronous commits, so the force and suggest versions are persisted
        // independently of each other.
        prefs.edit().putString("force_update_version", forceUpdateVersionName).commit();
        prefs.edit().putString("suggest_update_version", suggestUpdateVersionName).commit();
    }

    public static void setNotVersion22(boolean isNotVersion22) {
        prefs.edit().putBoolean("is_not_version_2_2", isNotVersion22).apply();
    }

    /**
     * 存储用户默认屏幕转向
     */
    public static void setDeviceDefaultOrientation(int orientation) {
        prefs.edit().putInt("device_default_orientation", orientation).apply();
    }

    /**
     * 存储开始时间戳
     */
    public static void setAppStartTime(long value) {
        prefs.edit().putLong("app_start_time", value).apply();
    }

    public static void setPageRecName(String value) {
        prefs.edit().putString("page_rec_name", value).commit();
    }

    /**
     * 获取上一次的app是否可以使用
     */
    public static boolean isAppEnable() {
        // Reads as false until enableApp runs; this class has no method that sets it back to
        // false.
        return prefs.getBoolean("app_enable", false);
    }

    public static void enableApp() {
        prefs.edit().putBoolean("app_enable", true).commit();
    }

    public static void setPackagePage(int value) {
        prefs.edit().putInt("package_page", value).apply();
    }

    public static void setAppStopTime(long value) {
        prefs.edit().putLong("app_stop_time", value).apply();
    }

    public static boolean isBookMenuInfo() {
        return prefs.getBoolean("book_menu_info", false);
    }

    public static void setPageBsName(String value) {
        prefs.edit().putString("page_bs_name", value).commit();
    }

    /**
     * 读取消息对应时间戳
     */
    public static long getMsgTime(int key) {
        // Reads the per-key timestamp written by setMsgTime, defaulting to 0 when that key was
        // never stored.
        return prefs.getLong("msg_time" + key, 0);
    }

    /**
     * 存储统计发送时间戳
     */
    public static void setStatisticSendTime(long value) {
        prefs.edit().putLong("statistic_send_time", value).apply();
    }

    /**
     * 已初始化app的菜单信息
     */
    public static void enableBookMenuInfo() {
        prefs.edit().putBoolean("book_menu_info", true).commit();
    }

    /**
     * 存储个人中心首页类目
     */
    public static void setPagePerName(String value) {
        prefs.edit().putString("page_per_name", value).commit();
    }

    /**
     * 目录页码
     */
    public static void setViewerMenuPage(int page) {
        prefs.edit().putInt("viewer_menu_page", page).apply();
    }

    public static void setLastClickTime(long value) {
        prefs.edit().putLong("last_click_time", value).apply();
    }

    /**
     * 存储已弹出更新提示的版本
     */
    public static void setShownUpdateDialogVersion(String shownUpdateDialogVersion) {
        prefs.edit().putString("shown_update_dialog_version", shownUpdateDialogVersion).apply();
    }

    public static void setViewerEpubMenuPage(int page) {
        prefs.edit().putInt("viewer_epub_menu_page", page).apply();
    }

    /**
     * 存储发行方信息有效期
     */
    public static void setCompanyTime(long value) {
        prefs.edit().putLong("company_time", value).apply();
    }

    public static void setShownUpdateDialogLocalVersion(String shownUpdateDialogLocalVersion) {
        prefs.edit().putString("shown_update_dialog_local_version", shownUpdateDialogLocalVersion).apply();
    }

    public static void setStatisticSendCount(int value) {
        prefs.edit().putInt("statistic_send_count", value).apply();
    }

    /**
     * 存储书城父类目名称
     */
    public static void setPageDisName(String value) {
        prefs.edit().putString("page_dis_name", value).commit();
    }

    public static int getPackagePage() {
        return prefs.getInt("package_page", 0);
    }

    public static void setOldVersion(String version) {
        prefs.edit().putString("old_version", version).apply();
    }

    public static String getShownUpdateDialogVersion() {
        return prefs.getString("shown_update_dialog_version", "");
    }

    /**
     * 读取弹出的建议更新的本地APK版本
     */
    public static String getShownUpdateDialogLocalVersion() {
        return prefs.getString("shown_update_dialog_local_version", "");
    }

    /**
     * 读取用户默认屏幕转向
     */
    public static int getDeviceDefaultOrientation() {
        return prefs.getInt("device_default_orientation", 0);
    }

    /**
     * 读取lesson弹出的开关
     */
    public static boolean isOpenTypeShowForce() {
        return prefs.getBoolean("open_type_show_force", false);
    }

    /**
     * 读取书刊最后一次请求Info时间戳
     */
    public static long getGetAppInfoTime() {
        return prefs.getLong("get_app_info_time", 0);
    }

    public static int getViewerMenuPage() {
        return prefs.getInt("viewer_menu_page", 0);
    }

    public static int getViewerEpubMenuPage() {
        return prefs.getInt("viewer_epub_menu_page", 0);
    }

    public static void setCurVersion(String version) {
        prefs.edit().putString("cur_version", version).apply();
    }

    public static String getCurVersion() {
        // Defaults to null, unlike most string getters here, so callers can detect that no version
        // was ever recorded.
        return prefs.getString("cur_version", null);
    }

    /**
     * 存储APP类型并同步到 MyApplication
     */
    public static void applyAppType(int value) {
        // Persists the type and then calls setUserType. saveAppConfig instead stores the same key
        // but hands it to setBookInfo.
        setAppType(value);
        MyApplication.instance.setUserType(value);
    }

    private static void setAppType(int value) {
        prefs.edit().putInt("app_type", value).commit();
    }

    public static void setMarketFlag(String marketFlag) {
        prefs.edit().putString("market_flag", marketFlag).apply();
    }

    private static void setScanShowState(int value) {
        prefs.edit().putInt("scan_show_state", value).commit();
    }

    public static void setLastSrcVersion(String version) {
        prefs.edit().putString("last_src_version", version).apply();
    }

    private static void setMsgShowState(int value) {
        prefs.edit().putInt("msg_show_state", value).commit();
    }

    private static void setUpdateUrl(String value) {
        prefs.edit().putString("update_url", value).commit();
    }

    private static void setLoginPageState(int value) {
        prefs.edit().putInt("login_page_state", value).commit();
    }

    /**
     * 存储书城类别状态
     */
    private static void saveCategoryType(int value) {
        prefs.edit().putInt("category_type", value).commit();
    }

    /**
     * 存储书城类别状态并同步到 MyApplication
     */
    public static void applyCategoryType(int value) {
        saveCategoryType(value);
        // Writes the value straight into appInfo.selectedPosition, so the in-memory selection
        // matches what was just stored.
        MyApplication.instance.appInfo.selectedPosition = value;
    }

    private static void setUpdateFlag(int value) {
        prefs.edit().putInt("update_flag", value).commit();
    }

    public static void setOldDbDeleted() {
        // Only ever stores true; isOldDbDeleted reads false until this has run once.
        prefs.edit().putBoolean("old_db_deleted", true).apply();
    }
}
