package com.bravano.vvportal.export;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayHelper;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.control.AccountWorker;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Helpers for the QR scan flow (sized via screen geometry) and the QrWorker chain
 * (parse → activate → handle → broadcast).
 */
public final class QrScanHelper {

    /**
     * Compute the appropriate scan-area height for the current screen.
     * Returns the default scan_h when there's room; otherwise derives it from the screen height.
     */
    public static int getScanAreaHeight(int screenHeight) {
        Resources res = MyApplication.instance.getResources();
        int scanH = res.getDimensionPixelSize(R.dimen.scan_h);
        int scanBotH = res.getDimensionPixelSize(R.dimen.scan_bot_h);
        int scanHintMargin = res.getDimensionPixelSize(R.dimen.scan_hint_margin);
        int titleBarH = res.getDimensionPixelSize(R.dimen.title_bar_height);

        // Smallest height that fits the full layout: scan area, bottom bar, title bar and three
        // hint margins.
        int minH = scanH + scanBotH + titleBarH + 3 * scanHintMargin;

        if (screenHeight < minH) {
            boolean isPad = res.getBoolean(R.bool.isPad);
            // Below that height the result is screenHeight multiplied by the ratio. For 800 px this
            // gives 304 on a phone (800 * 0.38) and 400 on a pad (800 * 0.5).
            float ratio = isPad ? 0.5f : 0.38f;
            return (int) (screenHeight * ratio);
        }

        return scanH;
    }

    public static int centerOffset(int totalSize, int childSize) {
        // Integer division truncates toward zero, e.g. (101 - 50) / 2 = 25. The result is negative
        // when the child is larger than the total.
        return (totalSize - childSize) / 2;
    }

    public static int centerOffsetWithMargin(int totalSize, int topSize, int bottomSize, int margin) {
        // For example, (1000 - 100 - 200 - 40) / 2 + 40 = 370.
        return (totalSize - topSize - bottomSize - margin) / 2 + margin;
    }

    /**
     * Get the current display size in pixels via WindowManager.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // getSize reports the app's usable display size, which can exclude system decoration
        // areas.
        display.getSize(screenSize);
        return screenSize;
    }

    /**
     * Parse a QR-scanned URI into a BookInfo entity.
     *
     * @param result scanned text
     * @param from   source of the scan
     * @return parsed BookInfo, or null if malformed
     */
    public static BookInfo parseQrCode(String result, int from) {
        // The text must contain exactly one "//"; otherwise null is returned. A null result
        // argument throws.
        String[] split = result.split("//");

        if (split.length == 2) {
            BookInfo bookInfo = new BookInfo(from);

            // Parameters are separated by "?", not "&". The piece before the first "?" is also
            // passed on but matches no prefix unless it starts with one.
            split = split[1].split("\\?");

            for (String param : split) {
                parseQrParam(bookInfo, param);
            }

            return bookInfo;
        }

        return null;
    }

    private static String extractParamValue(String param) {
        // Returns everything after the first "=". With no "=", indexOf is -1 and the whole string
        // is returned.
        return param.substring(param.indexOf("=") + 1);
    }

    private static int normalizeItemType(int type) {
        // Types 6, 7 and 8 all become 1. Every other type is kept as it is.
        if (type == 7 ||
                type == 6 ||
                type == 8) {
            return 1;
        }
        return type;
    }

    private static void checkDownloadRequirement() {
        if (!NetworkApi.isNetworkAvailable()) {
            sendQrFail(null, 0);
        }
    }

    /**
     * Check the purchase state of a scanned item and activate it with its code,
     * or continue QR processing.
     *
     * @param bookInfo QR-scanned book entity
     */
    public static void handleQrEntity(BookInfo bookInfo) throws SQLException {
        // Activation is tried only when a code is present and pushSetting is set. Otherwise
        // processing goes straight to processQrAsync.
        if (!TextUtils.isEmpty(bookInfo.code) && MyApplication.instance.pushSetting != null) {

            // Paid series book ids are looked up only for item type 1; other types pass "".
            String seriesBookIds = bookInfo.itemType == 1 ? PurchaseDataManager.getInstance().getPayedSeriesBookIds() : "";

            // 查询购买状态
            bookInfo.purchaseState = PurchaseDataManager.getInstance().checkPurchaseState(bookInfo.memberId, bookInfo.itemId, bookInfo.itemType, seriesBookIds);
            // Only purchase state 1 activates and returns. Any other state continues to
            // processQrAsync.
            if (bookInfo.purchaseState == 1) {

                // 激活
                AccountWorker.activateAccount(bookInfo.code, MyApplication.instance.pushSetting.memberId, bookInfo.itemId, bookInfo.itemType,
                        bookInfo.companyId, bookInfo.companyIdentifier, bookInfo.itemIdentifier, bookInfo);
                return;
            }
        }

        QrScanHelper.processQrAsync(bookInfo, false);
    }

    /**
     * Broadcast a QR processing failure.
     */
    public static void sendQrFail(BookInfo qrEntity, int errorCode) {
        // Both broadcasts use the key "bundle_key_qr_data": an int error code on failure, a
        // Serializable on success. Receivers must tell them apart by action.
        Intent intent = new Intent("qr_worker_fail");
        intent.putExtra("bundle_key_qr_entity", qrEntity);
        intent.putExtra("bundle_key_qr_data", errorCode);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void sendQrSuccess(BookInfo qrEntity, Serializable data) {
        Intent intent = new Intent("qr_worker_success");
        intent.putExtra("bundle_key_qr_entity", qrEntity);
        intent.putExtra("bundle_key_qr_data", data);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void parseQrParam(BookInfo bookInfo, String param) {
        // A bad number is logged and skipped, leaving that field at its BookInfo default, and
        // later parameters still parse. Unknown prefixes are ignored. For a repeated parameter the
        // last value wins.
        try {
            if (param.startsWith("itemid=")) {
                bookInfo.itemId = Integer.parseInt(extractParamValue(param));
            } else if (param.startsWith("itemtype=")) {
                bookInfo.itemType = normalizeItemType(Integer.parseInt(extractParamValue(param)));
            } else if (param.startsWith("itemidentifier=")) {
                bookInfo.itemIdentifier = extractParamValue(param);
            } else if (param.startsWith("compyid=")) {
                bookInfo.companyId = Integer.parseInt(extractParamValue(param));
            } else if (param.startsWith("compyidentifier=")) {
                bookInfo.companyIdentifier = extractParamValue(param);
            } else if (param.startsWith("opentype=")) {
                bookInfo.openType = Integer.parseInt(extractParamValue(param));
            } else if (param.startsWith("code=")) {
                bookInfo.code = extractParamValue(param);
            } else if (param.startsWith("lessonid=")) {
                bookInfo.lessonId = Integer.parseInt(extractParamValue(param));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Continue with QR processing on a background thread.
     */
    public static void processQrAsync(final BookInfo entity, final boolean isFromBook) {
        entity.fromBook = isFromBook;
        // Computed before the task is queued. For openType 3 and 4 the availability result does
        // not stop handleQrItem.
        final boolean checkNeedDownload = entity.openType != 3 && entity.openType != 4;

        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean itemAvailable = BookTaskHelper.checkAndReload(entity.itemId, entity.itemType, entity.companyId, entity.companyIdentifier, entity.itemIdentifier, entity, true);
                    // With openType 3 or 4, or when checkAndReload returns true, the entity goes
                    // to handleQrItem.
                    if (checkNeedDownload && !itemAvailable) {
                        checkDownloadRequirement();
                    } else {
                        handleQrItem(entity);
                    }
                } catch (SQLException e) {
                    // A database error broadcasts failure with a null entity and error code 0.
                    sendQrFail(null, 0);
                }
            }
        });
    }

    /**
     * Handle a book after purchase check: Record purchase records if needed and broadcast QR_WORKER_SUCCESS.
     */
    public static void handleQrItem(BookInfo bookInfo) {
        try {
            Book book = null;
            // The book is loaded only for openType 1. Otherwise null goes out as the success data,
            // and non-series purchases are saved with type -1 and empty provider and cover.
            if (bookInfo.openType == 1) {
                book = BookDao.getInstance().getBook(bookInfo.itemId);
            }

            // 保存购买记录
            if (bookInfo.fromBook) {
                if (bookInfo.itemType == 2) {
                    // Series purchases store the series version, or 0 when no series is found.
                    Series series = BookDao.getInstance().getSeriesById(bookInfo.itemId, 2, false, "", false, 0);
                    long bookV = series != null ? series.validPeriod : 0;
                    PurchaseDataManager.getInstance().savePurchaseFromRequest(bookInfo, -1, "", "", bookV);
                } else {
                    int bookType = book != null ? book.type : -1;
                    String bookCover = book != null ? book.cover : "";
                    String bookProvider = book != null ? book.author : "";
                    long bookV = 0;
                    if (book != null) {
                        book = BookDao.getInstance().getBook(bookInfo.itemId);
                        bookV = book.validPeriod;
                    }
                    PurchaseDataManager.getInstance().savePurchaseFromRequest(bookInfo, bookType, bookProvider, bookCover, bookV);
                }
                // Pending orders are synced only for items that came from a book.
                AlipayHelper.syncPendingOrders(bookInfo.memberId);
            }
            sendQrSuccess(bookInfo, book);

        } catch (SQLException e) {
            ErrorLogger.log(e);
            // On a database error only a failure is broadcast, with a null entity. No success is
            // sent.
            sendQrFail(null, 0);
        }
    }
}
