/*
 * Holds process-wide state for the app in one Application object, reachable through the static
 * instance field, which onCreate assigns before anything else. onCreate then builds the shared
 * executors, caches and Volley queue, and derives a device id. It also reads the theme colour,
 * fills appInfo with package, model and version data, and starts one-time cleanup and
 * status-marking tasks on cachedExecutor. The public fields are plain mutable flags and objects
 * that other code reads and writes directly; for example, AlipayHelper reads pushSetting for the
 * member id and posts work to networkExecutor and cachedExecutor. The setters below only copy
 * values into appInfo or themeInfo, so they need onCreate to have run first.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.demo.DemoTool;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.ApiRequest;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.bookshelf.query.LocalDataStore;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.cache.BitmapCache;
import com.bravano.vvportal.cache.LocalDataCache;
import com.bravano.vvportal.cache.VolleyImageCache;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.DownloadItem;
import com.bravano.vvportal.entity.ThemeInfo;
import com.bravano.vvportal.export.AppInit;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.export.UpgradeChecker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.logs.LogInitializer;
import com.bravano.vvportal.statistic.ShareStatistics;
import com.bravano.vvportal.display.DisplayUtil;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

public final class MyApplication extends Application {

    /**
     * Set in onCreate; the static badge methods and resetFlags go through it, so they must not run
     * before the Application is created.
     */
    public static MyApplication instance;
    public static int selectedPosition = -1;

    // App工作模式
    public int appMode;

    /**
     * Filled from AppPrefs.isRequestSsl() in initComponents.
     */
    public boolean isDebugMode;
    /**
     * Filled once from AppPrefs.getServerTime() when the app is created.
     */
    public long lastStartTime;
    /**
     * Read from the R.integer.clickable_time resource in initComponents.
     */
    public int clickableTime; // 防重复点击的响应时间

    /**
     * Both are unbounded cached thread pools: cachedExecutor takes the startup database tasks here
     * and the local order lookups in AlipayHelper, while networkExecutor takes AlipayHelper's
     * server calls and response parsing.
     */
    public ExecutorService cachedExecutor;
    public ExecutorService networkExecutor;
    public BitmapCache appCache;
    public LocalDataCache memoryCache;
    /**
     * Shared by addRequest, cancelRequest and imageLoader.
     */
    public RequestQueue volleyQueue;
    public ImageLoader imageLoader;

    /**
     * Holds the market flag or channel value chosen in initDeviceId, with "1" as the last
     * fallback.
     */
    public String deviceId;
    /**
     * pushTags and pushAliases are parallel lists: addPushTag appends to both and clearPushTags
     * empties both, so index i of one pairs with index i of the other.
     */
    public ArrayList<String> pushTags;
    public ArrayList<String> pushAliases;

    public ThemeInfo themeInfo;
    public AppInfo appInfo;

    /**
     * pushSetting is treated by initBackgroundData and AlipayHelper as the signed-in member, null
     * when none; its memberId serves as the push account and the payment user id.
     */
    public DownloadItem pushSetting, pendingPush, lastPush;

    public Bitmap themeBitmap;

    public boolean isReady;
    public boolean isNewUser;
    public boolean isRequested = false;
    public boolean isSyncRequired = false;
    /**
     * resetFlags puts isSyncing, currentBookId and isPayPending back to these start values.
     */
    public boolean isSyncing = false;
    public int currentBookId = -1;
    public boolean isDownloading = false;
    public boolean isPaused = false;
    public boolean isMultimediaReady = false;
    public int lastRequestType = -1;
    public boolean isNewUserSet = false;
    public int lastPage = -1;
    public boolean isUpdating = false;
    public boolean isPayPending = false;
    public int lastCourseId = -1;
    public boolean isCheckingUpgrade = false;
    /** Id of a book waiting to be opened; -1 when none. */
    public int pendingBookId = -1;
    /** Set when the services changed on the server, so the service list reloads. */
    public boolean needRefreshService = false;
    /** A page list is being refreshed from the server. */
    public boolean isRefreshing = false;
    /** The viewer loading screen is in the foreground. */
    public boolean isLoadingActive = false;
    /** A purchase was started from a viewer; its success goes back to the viewer. */
    public boolean waitingViewerPay = false;
    public boolean viewerPaySuccess = false;
    public int viewerPayItemId = -1;
    /** A login was started from a viewer; its success goes back to the viewer. */
    public boolean loginFromViewer = false;
    public boolean loginResultViewer = false;

    /**
     * Applies count to the launcher icon through ShortcutBadger for the given notification;
     * clearPushTags calls it with 0 and no notification.
     */
    public static void updateBadge(int count, Notification notification) {
        ShortcutBadger.applyNotification(instance, notification, count);
    }

    /**
     * Asks ShortcutBadger whether the current launcher can show a count on the icon.
     */
    public static boolean isBadgeAvailable() {
        return ShortcutBadger.isBadgeCounterSupported(instance);
    }

    private void initPlaceholder() {
    }

    /**
     * Runs only when AppPrefs.isAppEnable(). It restores the stored identity and client settings,
     * and calls AppInit.initCached(null, 0, null) only if no signed-in member was restored into
     * pushSetting.
     */
    private void initBackgroundData() {

        if (AppPrefs.isAppEnable()) {
            try {
                AppPrefs.restoreAppIdentity();
                LocalDataStore.getInstance().loadClientSetting();
                if (instance.pushSetting == null) {
                    AppInit.initCached(null, 0, null);
                }
            } catch (Exception e) {
                // A failure is only printed, so onCreate goes on with whatever state was loaded
                // before the exception.
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before initStartupTasks and before any AlipayHelper call, because those post work
     * to the executors created here.
     */
    private void initComponents() {
        isDebugMode = AppPrefs.isRequestSsl();

        clickableTime = getResources().getInteger(R.integer.clickable_time);
        lastStartTime = AppPrefs.getServerTime();
        cachedExecutor = Executors.newCachedThreadPool();
        networkExecutor = Executors.newCachedThreadPool();
        appCache = new BitmapCache();
        memoryCache = new LocalDataCache();
        volleyQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);
        // The image loader sends its requests through volleyQueue and keeps decoded images in a
        // VolleyImageCache.
        imageLoader = new ImageLoader(volleyQueue, new VolleyImageCache());
        pushTags = new ArrayList<>();
        pushAliases = new ArrayList<>();
    }

    /**
     * Chooses the id in up to three steps and saves it, so later launches take it straight from
     * AppPrefs. For example, a first launch with an empty market flag and an empty channel gives
     * "1", which is stored and read back next time.
     */
    private void initDeviceId() {
        deviceId = AppPrefs.getMarketFlag();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = CacheFileUtil.getMarketChannel(Integer.MAX_VALUE);

            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "1";
            }
            AppPrefs.setMarketFlag(deviceId);
        }
    }

    /**
     * The theme colour is the top-left pixel of the app_theme_pixel image, so changing that
     * resource changes themeInfo.themeColor without code changes.
     */
    private void initThemeInfo() {
        themeInfo = new ThemeInfo();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScreenDensity = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_theme_pixel, options);
        themeInfo.themeColor = bitmap.getPixel(0, 0);
    }

    /**
     * packageName is set first because initVersionInfo looks the package up by it; initPushInfo
     * comes after and only fills lastSrcVersion.
     */
    private void initDeviceInfo() {
        appInfo = new AppInfo();
        appInfo.packageName = getPackageName();
        appInfo.platformId = 902;
        // For example, MODEL "ABC" and release "11" give "ABC_11".
        appInfo.deviceModel = Build.MODEL + "_" + Build.VERSION.RELEASE;
        // Both identity values stay "-1" until setLocation supplies the stored ones.
        appInfo.token = "-1";
        appInfo.openAppId = "-1";

        initVersionInfo();

        initPushInfo();
    }

    private void initVersionInfo() {
        // 用当前版本与缓存版本对比判断是否为版本升级
        String version;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(appInfo.packageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup gives version "0", which is then compared and stored like any other
            // value.
            version = "0";
            ErrorLogger.logException(e);
        }

        // Example: stored "2.1" and installed "2.2" store old "2.1" and current "2.2", and report
        // oldVersion "2.1". On the next launch the two match, so oldVersion is read back as "2.1"
        // and still names the last upgrade. On a first install both stored values become the
        // installed version.
        String curVersion = AppPrefs.getCurVersion();
        if (TextUtils.isEmpty(curVersion)) {
            AppPrefs.setOldVersion(version);
            AppPrefs.setCurVersion(version);
            appInfo.oldVersion = version;
        } else {
            if (!curVersion.equals(version)) {
                AppPrefs.setOldVersion(curVersion);
                AppPrefs.setCurVersion(version);
                // 上一个版本
                appInfo.oldVersion = curVersion;
            }
            else {
                appInfo.oldVersion = AppPrefs.getOldVersion();
            }
        }

        appInfo.curVersion = version;
    }

    /**
     * Compares the stored lastSrcVersion with the value from DemoTool.socialETeemo(). The first
     * run just stores it; a difference calls UpgradeChecker.checkUpgrade with the old stored value
     * before the new one is saved; a match changes nothing.
     */
    private void initPushInfo() {
        appInfo.lastSrcVersion = AppPrefs.getLastSrcVersion();
        String mainBranch = DemoTool.socialETeemo();
        if (TextUtils.isEmpty(appInfo.lastSrcVersion)) {
            appInfo.lastSrcVersion = mainBranch;
            AppPrefs.setLastSrcVersion(mainBranch);
        }
        else if (!appInfo.lastSrcVersion.equals(mainBranch)) {
            UpgradeChecker.getInstance().checkUpgrade(appInfo.lastSrcVersion);
            // appInfo.lastSrcVersion keeps the old value for the rest of this run; only the stored
            // preference moves to mainBranch.
            AppPrefs.setLastSrcVersion(mainBranch);
        }
    }

    /**
     * checkDatabaseCreated runs on the calling thread; the other three only post to
     * cachedExecutor, so they may run at the same time and in any order.
     */
    private void initStartupTasks() {
        checkDatabaseCreated();
        cleanupOldData();
        startSyncTask();
        startDownloadTask();
    }

    /**
     * Once NotVersion22 is set, later launches skip the scan. While vvportal_2_2.db exists the
     * flag stays unset. The scan runs before cleanupOldData posts its delete, so the flag is set
     * on the first launch after that file is gone.
     */
    private void checkDatabaseCreated() {
        if (!AppPrefs.isNotVersion22()) {
            String[] fileNames = databaseList();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (fileName.equals("vvportal_2_2.db")) {
                        return;
                    }
                }
            }
            AppPrefs.setNotVersion22(true);
        }
    }

    /**
     * setOldDbDeleted comes after both deletes. If a delete throws, the whole block runs again on
     * the next launch.
     */
    private void cleanupOldData() {
        cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 删除已被弃用的数据库文件(只执行一次)
                    if (!AppPrefs.isOldDbDeleted()) {
                        deleteDatabase("startiadownload.db");
                        deleteDatabase("vvportal_2_2.db");
                        AppPrefs.setOldDbDeleted();
                        // The cache clearing comes after setOldDbDeleted, so a failure there is
                        // logged and not retried on later launches.
                        StatFileHelper.clearCacheRoots();
                        StatFileHelper.clearAllCaches();
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Calls markDownloadPdfFailed on a cachedExecutor thread; any exception is logged and dropped.
     */
    private void startSyncTask() {
        cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao2.getInstance().markDownloadPdfFailed();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Calls markLessonFileStatus on a cachedExecutor thread; any exception is logged and dropped.
     */
    private void startDownloadTask() {
        cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao2.getInstance().markLessonFileStatus();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        });
    }

    /**
     * Called last in onCreate, after appInfo, the executors and the device id are set up.
     */
    public void initSdks() {
        DemoTool.socialEJanna(this);
        DemoTool.socialEKatarina(Runtime.getRuntime());
        DemoTool.socialEAkali(this);
        DemoTool.socialEAnnie(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the init steps and other classes reach the app through the static
        // field; initBackgroundData, for one, reads instance.pushSetting.
        instance = this;
        ErrorLogger.log("application create");

        ErrorLogger.log("density->" + DisplayUtil.getDisplayMetrics2().density);
        ErrorLogger.log("density->" + DisplayUtil.getDisplayMetrics2().widthPixels);
        ErrorLogger.log("density->" + DisplayUtil.getDisplayMetrics2().heightPixels);

        initPlaceholder();
        appMode = AppPrefs.getSeq();

        // initComponents must come before initStartupTasks, whose tasks use cachedExecutor.
        initComponents();
        initDeviceId();
        initThemeInfo();
        initDeviceInfo();

        // Runs on every launch, on the main thread, in addition to the one-time clearing inside
        // cleanupOldData.
        StatFileHelper.clearAllCaches();

        LogInitializer.init();

        // 后台获取参数表
        initBackgroundData();
        // 初始化同步任务
        initStartupTasks();
        // 发送统计数据
        ShareStatistics.sendIfDue();

        initSdks();

        ErrorLogger.log("application create over");
    }

    /**
     * The signed-in user (pushSetting) has changed: the open screens reload what depends on it.
     */
    public void onUserChanged() {
        BroadcastUtil.sendBroadcast(new Intent("user_changed"));
    }

    public void setUserType(int userType) {
        appInfo.appType = userType;
    }

    /**
     * Parameters map by position, not by name: bookType goes to entryFlag, format to redDotFlag
     * and type to selectedPosition. url and url2 go to bookUrlA and bookUrlB, grade to bookLevel
     * and comment to bookNote.
     */
    public void setBookInfo(int userType, int bookType, int format, int bookStatus,
                            int type, String url, String url2, int grade, String comment) {
        appInfo.appType = userType;
        appInfo.entryFlag = bookType;
        appInfo.redDotFlag = format;
        appInfo.bookStatus = bookStatus;
        appInfo.selectedPosition = type;
        appInfo.bookUrlA = url;
        appInfo.bookUrlB = url2;
        appInfo.bookLevel = grade;
        appInfo.bookNote = comment;
    }

    /**
     * type is stored as themeInfo.backgroundColor and label as pixelLabel.
     */
    public void setPixelInfo(int type, String label) {
        themeInfo.backgroundColor = type;
        themeInfo.pixelLabel = label;
    }

    /**
     * Mapping by position: version to appIdentifier, bookId to companyId, bookCode to
     * companyIdentifier, bookCover to coinName, srcVersion to shareUrl and bookName to rootPath.
     */
    public void setBookDetails(int bookId, String bookCode, String version, String bookCover, String bookName, String srcVersion) {
        appInfo.appIdentifier = version;
        appInfo.companyId = bookId;
        appInfo.companyIdentifier = bookCode;
        appInfo.coinName = bookCover;
        appInfo.shareUrl = srcVersion;
        appInfo.rootPath = bookName;
    }

    /**
     * appType 3 or 5 sends the intent to BookStoreActivity, and any other value sends it to
     * BookSetActivity. Only the target class changes; extras and flags stay as given.
     */
    public void redirectIntent(Intent intent) {
        if (appInfo.appType == 3 || appInfo.appType == 5) {
            intent.setClass(this, BookStoreActivity.class);
        } else {
            intent.setClass(this, BookSetActivity.class);
        }
    }

    /**
     * TPush register event
     */
    public void registerPush(DownloadItem item) {
        // A null item registers nothing; otherwise the member id, as text, is the push account.
        if (item != null) {
            XGPushManager.registerPush(this, String.valueOf(item.memberId));
        }
    }

    public void addRequest(ApiRequest request) {
        // Replaces any retry policy on the request with a 30000 ms timeout, one retry and backoff
        // 1.0. By Volley's rule timeout += timeout * backoff, the retry waits up to 60000 ms.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                1,
                1.0F
        ));
        volleyQueue.add(request);
    }

    //cancel volley request by request tag
    public void cancelRequest(String tag) {
        // Null tags are skipped instead of being passed to cancelAll.
        if (tag != null) {
            volleyQueue.cancelAll(tag);
        }
    }

    public void setLocation(String lati, String longi) {
        // lati is stored as openAppId and longi as token.
        appInfo.openAppId = lati;
        appInfo.token = longi;
    }

    public void release() {
    }

    public void addPushTag(String push, String alias) {
        // Both lists grow together so their indexes stay paired.
        pushTags.add(push);
        pushAliases.add(alias);
    }

    public void resetFlags() {
        // Goes through the static instance, which is this object once onCreate has run.
        instance.isSyncing = false;
        instance.currentBookId = -1;
        instance.isPayPending = false;
    }

    public void clearPushTags() {
        pushTags.clear();
        pushAliases.clear();
        // After clearing, the count passed is 0, with no notification.
        updateBadge(pushTags.size(), null);
    }
}
