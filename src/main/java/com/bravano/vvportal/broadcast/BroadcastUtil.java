/*
 * Sends and manages in-process broadcasts through LocalBroadcastManager, obtained from
 * MyApplication.instance, so intents sent here reach only receivers registered through this class
 * in the same process. Most methods build an Intent with a fixed action string and optional
 * extras, then pass it to sendBroadcast. The payment and login paths also read and reset flags on
 * MyApplication.instance to choose between a viewer-specific action and a general one, so callers
 * must set those flags before calling. A series payment fans out on the application's
 * cachedExecutor into one book-level pay broadcast per book id stored for that series.
 */
package com.bravano.vvportal.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.viewer.pdf.data.model.DownloadInfo;

public final class BroadcastUtil {

    /**
     * 发送被踢广播
     */
    public static synchronized void sendKickBroadcast() {
        // Being synchronized, concurrent kick sends from different threads run one at a time on
        // the class lock; the intent carries no extras.
        sendBroadcast(new Intent("been_kick"));
    }

    /**
     * 发送书籍详情添加收藏成功广播
     */
    public static void sendBookDetailAddCollSuccess(int bookID) {
        Intent intent = new Intent("book_detail_add_coll_success");
        // Receivers read the id under key_detail_item_id, the same key used by the
        // delete-collection, series-collection and pay broadcasts.
        intent.putExtra("key_detail_item_id", bookID);
        sendBroadcast(intent);
    }

    /**
     * Bound to the main looper, whichever thread first loads this class; postQuitViewer's delayed
     * broadcast runs there.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * If the viewer is waiting on this payment, records success and the paid book id on
     * MyApplication and sends only viewer_book_pay_success. Otherwise it clears both flags, sends
     * the general pay-success broadcast (plus per-book ones for a series), then
     * alipay_success_to_purchase. Either way waitingViewerPay ends false, so a repeated call for
     * the same payment takes the general path.
     */
    public static void handlePaySuccess(int bookId, int type) {
        if (MyApplication.instance.waitingViewerPay) {
            MyApplication.instance.waitingViewerPay = false;
            MyApplication.instance.viewerPaySuccess = true;
            MyApplication.instance.viewerPayItemId = bookId;
            sendItemBroadcast(bookId, type, new Intent("viewer_book_pay_success"));
        } else {
            MyApplication.instance.viewerPaySuccess = false;
            MyApplication.instance.waitingViewerPay = false;
            sendPaySuccess(bookId, type);
            sendAlipaySuccessToPurchase();
        }
    }

    /**
     * The caller must already have set the intent's action; this only attaches the id and type
     * under the detail-item keys and sends it.
     */
    private static void sendItemBroadcast(int id, int type, Intent intent) {
        intent.putExtra("key_detail_item_id", id);
        intent.putExtra("key_detail_item_type", type);
        sendBroadcast(intent);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(receiver);
    }

    /**
     * Because this goes through the local manager, the receiver sees only intents sent by
     * sendBroadcast in this process, not system broadcasts. Pair each call with unregisterReceiver
     * using the same receiver object.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApplication.instance).registerReceiver(receiver, filter);
    }

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    public static void sendStopLoadOpenBook(DownloadInfo info, boolean isFinish) {
        Intent intent = new Intent("action_stop_load_open_book");
        // putExtra with a DownloadInfo compiles only because it is Parcelable or Serializable, so
        // receivers read it back through the matching getter.
        intent.putExtra("KEY_DOWNLOAD_INFO", info);
        intent.putExtra("KEY_BOOK_FINISH", isFinish);
        sendBroadcast(intent);
    }

    public static void sendSwitchToPurchase(boolean independent) {
        Intent intent = new Intent("personal_switch_to_purchase");
        intent.putExtra("KEY_INDEPENDENT", independent);
        sendBroadcast(intent);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // Activity.isDestroyed is available from API level 17 onward.
        return activity.isDestroyed();
    }

    public static void sendAddCollToBookshelf() {
        Intent intent = new Intent("add_coll_to_bs");
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void sendBookDetailDelCollSuccess(int bookID) {
        Intent intent = new Intent("book_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", bookID);
        sendBroadcast(intent);
    }

    public static void sendUpdateItemSuccess(int itemKey, int itemID) {
        // 更新Item信息
        Intent intent = new Intent("update_item_success");
        intent.putExtra("bundle_key_item_key", itemKey);
        intent.putExtra("bundle_key_item_id", itemID);
        sendBroadcast(intent);
    }

    public static void sendNoWifiAlert(boolean isNetFromBackground) {
        Intent intentNoWifi = new Intent("action_net_connection_no_wifi");
        intentNoWifi.putExtra("FORCE_SHOW_NO_WIFI_ALERT", isNetFromBackground);
        sendBroadcast(intentNoWifi);
    }

    /**
     * A duplicate payment also fires alipay_success_to_purchase, just as a non-viewer pay success
     * does.
     */
    public static void sendPayDuplicate() {
        Intent intent = new Intent();
        intent.setAction("pay_duplicate");
        sendBroadcast(intent);
        sendAlipaySuccessToPurchase();
    }

    public static void sendSeriesDetailAddCollSuccess(int seriesID) {
        Intent intent = new Intent("series_detail_add_coll_success");
        intent.putExtra("key_detail_item_id", seriesID);
        sendBroadcast(intent);
    }

    /**
     * Drops the pending book task first, then picks viewer_login_success when login began in the
     * viewer and login_success otherwise. loginResultViewer records which branch ran, and
     * loginFromViewer is reset to false on both paths.
     */
    public static void sendLoginSuccess() {
        Intent intent = new Intent();
        if (null != MyApplication.instance) {
            if (MyApplication.instance.pendingBookId > 0) {
                BookManager.getInstance().removeBookTask(MyApplication.instance.pendingBookId);
            }
        }

        if (MyApplication.instance.loginFromViewer) {
            intent.setAction("viewer_login_success");
            MyApplication.instance.loginResultViewer = true;
            MyApplication.instance.loginFromViewer = false;
        } else {
            intent.setAction("login_success");
            MyApplication.instance.loginResultViewer = false;
            MyApplication.instance.loginFromViewer = false;
        }
        sendBroadcast(intent);
    }

    public static void sendSeriesDetailDelCollSuccess(int seriesID) {
        Intent intent = new Intent("series_detail_del_coll_success");
        intent.putExtra("key_detail_item_id", seriesID);
        sendBroadcast(intent);
    }

    /**
     * A type of 1 means a single book; any other value takes the series branch. That branch starts
     * the per-book broadcasts asynchronously, so they may arrive before or after the series
     * broadcast sent below.
     */
    private static void sendPaySuccess(int bookId, int type) {
        Intent intent = new Intent();
        if (type == 1) {
            intent.setAction("book_pay_success");
        } else {
            intent.setAction("series_pay_success");
            paySeriesBooks(bookId);
        }
        sendItemBroadcast(bookId, type, intent);
    }

    public static void sendRecRefresh() {
        Intent intent = new Intent("rec_refresh_data_to_bs");
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void sendStopLoadNotOpenBook(int bookID) {
        Intent intent = new Intent("action_stop_load_not_open_book");
        intent.putExtra("KEY_BOOK_ID", bookID);
        sendBroadcast(intent);
    }

    public static void sendHasGotPurchase() {
        Intent intent = new Intent("has_got_purchase");
        sendBroadcast(intent);
    }

    public static void sendStopLoadWhenNotOpenBook(int bookID) {
        Intent intent = new Intent("action_stop_load_when_not_open_book");
        intent.putExtra("KEY_BOOK_ID", bookID);
        sendBroadcast(intent);
    }

    public static void sendStopLoadOpenBook2() {
        Intent intent = new Intent("action_stop_load_open_book_2");
        sendBroadcast(intent);
    }

    public static void sendUpdatePageDataSuccess(int pageDataID) {
        // 更新List信息
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("bundle_key_page_data_id", pageDataID);
        sendBroadcast(intent);
    }

    public static void sendCloseSeriesDialog() {
        Intent intent = new Intent("close_series_dialog");
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Off the main thread, reads the series' comma-separated book ids and sends a type-1 pay
     * success for each. For example, "12,,34" yields broadcasts for 12 and 34, and the empty piece
     * is skipped. A piece that fails to parse is logged, and the ids after it are not sent.
     */
    private static void paySeriesBooks(int seriesId) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String bookStr = BookDao.getInstance().getSeriesBookId(seriesId);

                    if (!TextUtils.isEmpty(bookStr)) {
                        String[] ids = bookStr.split(",");
                        for (String id : ids) {
                            if (!TextUtils.isEmpty(id)) {
                                // Passing type 1 keeps sendPaySuccess on the book branch, so this
                                // never re-enters paySeriesBooks.
                                sendPaySuccess(Integer.parseInt(id), 1);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    public static void sendUpdateItemListSuccess() {
        Intent intent = new Intent("update_item_list_success");
        sendBroadcast(intent);
    }

    /**
     * Uses the same action as sendUpdateItemListSuccess and sendUpdatePageDataSuccess; only the
     * boolean extra tells receivers apart.
     */
    public static void sendUpdateItemListNoRefresh() {
        Intent intent = new Intent("update_item_list_success");
        intent.putExtra("update_item_list_success_not_refresh_view", true);
        sendBroadcast(intent);
    }

    public static void sendNoWifiDenyClick() {
        Intent intent = new Intent("action_no_wifi_deny_click");
        sendBroadcast(intent);
    }

    /**
     * The executor task only posts to the main-looper handler, so quit_viewer is sent on the main
     * thread about 500 ms after that task runs.
     */
    public static void postQuitViewer() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("quit_viewer");
                        sendBroadcast(intent);
                    }
                }, 500);
            }
        });
    }

    public static void sendHasGetBookDetail() {
        Intent intent = new Intent("has_get_book_detail");
        sendBroadcast(intent);
    }

    public static void sendMultimediaPlayBtnEnable() {
        Intent intent = new Intent("multimedia_play_btn_enable");
        sendBroadcast(intent);
    }

    public static void sendCancelDataFragTask() {
        Intent intent = new Intent("cancel_data_frag_task");
        sendBroadcast(intent);
    }

    private static void sendAlipaySuccessToPurchase() {
        Intent intent = new Intent("alipay_success_to_purchase");
        sendBroadcast(intent);
    }
}
