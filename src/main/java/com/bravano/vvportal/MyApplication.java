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
import com.android.volley.m;
import com.android.volley.toolbox.h;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.ApiRequest;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.bookshelf.query.LocalDataStore;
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
import com.bravano.vvportal.display.DisplayUtil;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.d;

/**
 * Process-wide application object. onCreate publishes it through the static instance, and the
 * static helpers here and in AlipayHelper reach the executors, the request queue and the signed-in
 * user (pushSetting) through it.
 */
public final class MyApplication extends Application {

    /**
     * Assigned first thing in onCreate. updateBadge, isBadgeAvailable, initBackgroundData and
     * resetFlags all dereference it, so none may run before onCreate.
     */
    public static MyApplication instance;
    public static int selectedPosition = -1;

    // App工作模式
    public int appMode;

    public boolean isDebugMode;
    public long lastStartTime;
    public int clickableTime; // 防重复点击的响应时间

    public ExecutorService cachedExecutor;
    public ExecutorService networkExecutor;
    public BitmapCache appCache;
    public LocalDataCache memoryCache;
    public m volleyQueue;
    public h imageLoader;

    public String deviceId;
    public ArrayList<String> pushTags;
    public ArrayList<String> pushAliases;

    public ThemeInfo themeInfo;
    public AppInfo appInfo;

    public DownloadItem pushSetting, pendingPush, lastPush;

    public Bitmap themeBitmap;

    public boolean isReady;
    public boolean isNewUser;
    public boolean isRequested = false;
    public boolean isSyncRequired = false;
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

    public static void updateBadge(int count, Notification notification) {
        d.a(instance, count, notification);
    }

    public static boolean isBadgeAvailable() {
        return (d.a(instance) || d.b(instance));
    }

    private void initPlaceholder() {
    }

    /**
     * Does nothing unless the app is enabled. Any failure while restoring identity or client
     * settings is printed and swallowed so startup continues. AppInit.initCached only runs when no
     * pushSetting was restored.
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
                e.printStackTrace();
            }
        }
    }

    private void initComponents() {
        isDebugMode = AppPrefs.isRequestSsl();

        clickableTime = getResources().getInteger(R.integer.clickable_time);
        lastStartTime = AppPrefs.getServerTime();
        cachedExecutor = Executors.newCachedThreadPool();
        networkExecutor = Executors.newCachedThreadPool();
        appCache = new BitmapCache();
        memoryCache = new LocalDataCache();
        volleyQueue = com.android.volley.toolbox.m.a(this);
        imageLoader = new h(volleyQueue, new VolleyImageCache());
        pushTags = new ArrayList<>();
        pushAliases = new ArrayList<>();
    }

    /**
     * Lookup order is the stored market flag, then the cached-file channel, then "1". The result
     * is saved only when the stored flag was empty, so later launches skip the file lookup.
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

    private void initThemeInfo() {
        themeInfo = new ThemeInfo();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScreenDensity = 1;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.app_theme_pixel, options);
        themeInfo.pixelColor = bitmap.getPixel(0, 0);
    }

    private void initDeviceInfo() {
        appInfo = new AppInfo();
        appInfo.packageName = getPackageName();
        appInfo.platformId = 902;
        // Model and OS release joined by an underscore, e.g. "ModelX_13".
        appInfo.deviceModel = Build.MODEL + "_" + Build.VERSION.RELEASE;
        // Both coordinates stay "-1" until setLocation supplies real values.
        appInfo.longitude = "-1";
        appInfo.latitude = "-1";

        initVersionInfo();

        initPushInfo();
    }

    /**
     * First launch stores the same version as old and current. A changed version shifts the stored
     * current into old, e.g. stored "2.0" with installed "2.1" gives oldVersion "2.0" and
     * curVersion "2.1". An unchanged version reads old back from prefs. If the package lookup
     * fails, the version is "0".
     */
    private void initVersionInfo() {
        // 用当前版本与缓存版本对比判断是否为版本升级
        String version;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(appInfo.packageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "0";
            ErrorLogger.logException(e);
        }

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
     * On first run the value is only stored. When it differs, checkUpgrade receives the previous
     * value, and the new one is saved only after that call.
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
            AppPrefs.setLastSrcVersion(mainBranch);
        }
    }

    /**
     * checkDatabaseCreated runs synchronously before cleanupOldData is queued. It therefore sees
     * vvportal_2_2.db before the background task can delete it.
     */
    private void initStartupTasks() {
        checkDatabaseCreated();
        cleanupOldData();
        startSyncTask();
        startDownloadTask();
    }

    /**
     * isNotVersion22 becomes true only when no vvportal_2_2.db exists. While that file exists, the
     * scan repeats on every launch.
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
     * markOldDbDeleted comes after both deletes. If a delete throws, the whole block runs again on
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
                        AppPrefs.markOldDbDeleted();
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
     * Runs off the main thread. Failures are only logged.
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

    public void initSdks() {
        DemoTool.socialEJanna(this);
        DemoTool.socialEKatarina(Runtime.getRuntime());
        DemoTool.socialEAkali(this);
        DemoTool.socialEAnnie(this);
    }

    /**
     * Order matters. instance must be set before any init step. initComponents creates the
     * executors and the queue that initStartupTasks and addRequest use. initDeviceInfo must run
     * before initPushInfo reads appInfo.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ErrorLogger.log("application create");

        ErrorLogger.log("density->" + DisplayUtil.getDisplayMetrics2().density);
        ErrorLogger.log("density->" + DisplayUtil.getDisplayMetrics2().widthPixels);
        ErrorLogger.log("density->" + DisplayUtil.getDisplayMetrics2().heightPixels);

        initPlaceholder();
        appMode = AppPrefs.getSeq();

        initComponents();
        initDeviceId();
        initThemeInfo();
        initDeviceInfo();

        // Runs on every launch, separately from the one-time clearing in cleanupOldData.
        StatFileHelper.clearAllCaches();

        LogInitializer.init();

        // 后台获取参数表
        initBackgroundData();
        // 初始化同步任务
        initStartupTasks();

        initSdks();

        ErrorLogger.log("application create over");
    }

    public void setUserType(int userType) {
        appInfo.userType = userType;
    }

    public void setBookInfo(int userType, int bookType, int format, int bookStatus,
                            int type, String url, String url2, int grade, String comment) {
        appInfo.userType = userType;
        appInfo.bookType = bookType;
        appInfo.bookFormat = format;
        appInfo.bookStatus = bookStatus;
        appInfo.bookFlag = type;
        appInfo.bookUrlA = url;
        appInfo.bookUrlB = url2;
        appInfo.bookLevel = grade;
        appInfo.bookNote = comment;
    }

    public void setPixelInfo(int type, String label) {
        themeInfo.pixelType = type;
        themeInfo.pixelLabel = label;
    }

    public void setBookDetails(int bookId, String bookCode, String version, String bookCover, String bookName, String srcVersion) {
        appInfo.bookCode = version;
        appInfo.bookId = bookId;
        appInfo.bookName = bookCode;
        appInfo.bookCover = bookCover;
        appInfo.bookExtra = srcVersion;
        appInfo.bookDesc = bookName;
    }

    /**
     * userType 3 and 5 go to BookStoreActivity. Every other value, including an unset one, goes to
     * BookSetActivity.
     */
    public void redirectIntent(Intent intent) {
        if (appInfo.userType == 3 || appInfo.userType == 5) {
            intent.setClass(this, BookStoreActivity.class);
        } else {
            intent.setClass(this, BookSetActivity.class);
        }
    }

    /**
     * TPush register event
     */
    public void registerPush(DownloadItem item) {
        // A null item is ignored. The member id is sent as a string.
        if (item != null) {
            XGPushManager.registerPush(this, String.valueOf(item.memberId));
        }
    }

    /**
     * Every request receives the same settings built from 30000, 1 and 1.0F before it is queued.
     * Any per-request settings are overwritten.
     */
    public void addRequest(ApiRequest request) {
        request.a(new com.android.volley.d(
                30000,
                1,
                1.0F
        ));
        volleyQueue.a(request);
    }

    //cancel volley request by request tag
    public void cancelRequest(String tag) {
        // A null tag cancels nothing.
        if (tag != null) {
            volleyQueue.a(tag);
        }
    }

    public void setLocation(String lati, String longi) {
        appInfo.latitude = lati;
        appInfo.longitude = longi;
    }

    public void release() {
    }

    /**
     * pushTags and pushAliases are parallel lists. The entry at index i of one belongs with index
     * i of the other, so they must be changed together.
     */
    public void addPushTag(String push, String alias) {
        pushTags.add(push);
        pushAliases.add(alias);
    }

    public void resetFlags() {
        instance.isSyncing = false;
        instance.currentBookId = -1;
        instance.isPayPending = false;
    }

    public void clearPushTags() {
        pushTags.clear();
        pushAliases.clear();
        // The badge is refreshed with the size of the just-cleared list, which is always 0.
        updateBadge(pushTags.size(), null);
    }
}
