/*
 * Loads book and series details from JSON or the network, stores them through BookDao and reports
 * results as broadcast Intents. The parsing helpers loadBookRecord and loadSeriesDetail refresh
 * pay status via AlipayHelper and collect state, and can write the record locally through
 * syncRecord. fetchDetailAsync, loadSeriesAsync, fetchBookForPay and loadSeriesForPay run these
 * helpers on networkExecutor and choose which broadcast the caller gets. checkAndReload starts a
 * background reload of an item missing locally, routing books through requestAsync and series
 * through requestWithCallback, and both paths end in an update_not_exist_item_success broadcast.
 * Item type 1 selects the book path and any other value the series path.
 */
package com.bravano.vvportal.control;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayHelper;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.export.QrScanHelper;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.BookInfo;
import com.bravano.vvportal.entity.SeriesResult;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class BookTaskHelper {

    //更新一条记录
    private static void syncLocal(final int itemType, final Object detail) {
        // Fixes userSync to false, which only matters on the series branch of syncRecord; the book
        // branch ignores the flag.
        syncRecord(itemType, detail, false);
    }

    //更新一条记录
    private static void syncRecord(final int itemType, final Object detail, final boolean userSync) {
        // detail must be a BookDetail when itemType is 1 and a SeriesResult otherwise. A
        // mismatched cast, like a DAO error, is caught and logged, and in that case no update
        // broadcast is sent.
        try {
            int oper;
            if (itemType == 1) {
                BookDao.getInstance().saveBook(((BookDetail) detail).book);
                oper = ((BookDetail) detail).book.id;
            } else {
                // userSync is forwarded to saveSeriesEntity; the third argument is always true
                // here.
                BookDao.getInstance().saveSeriesEntity(((SeriesResult) detail).series, userSync, true);
                oper = ((SeriesResult) detail).series.id;
            }

            // The broadcast carries the id read from the parsed record, and it is sent only after
            // the save returned without throwing.
            BroadcastUtil.sendUpdateItemSuccess(itemType, oper);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the parsed detail even when status is not 1. Only status 1 gets payStatus and
     * collectState filled and, with userSync, a local save, so callers must check status
     * themselves.
     */
    private static BookDetail loadBookRecord(String jsonStr, final int memberId, boolean userSync) throws SQLException, JSONException {
        BookDetail detail = ResponseParser.parseBookDetail(jsonStr, userSync);
        if (detail.status == 1) {
            // payStatus is replaced by whatever AlipayHelper returns for kind 1, given the parsed
            // value and the book's identity fields.
            detail.book.payStatus = AlipayHelper.updatePayStatus(
                    1,
                    memberId,
                    detail.book.id,
                    detail.book.payStatus,
                    detail.book.companyId,
                    detail.book.companyIdentifier,
                    detail.book.identifier,
                    detail.book.name,
                    detail.book.author,
                    detail.book.cover,
                    detail.book.type,
                    detail.book.validPeriod
            );

            // Collect state comes from the local database for this member, not from the response
            // body.
            detail.collectState = BookDao.getInstance().isCollected(detail.book.id, 1, memberId);

            // 同时覆盖本地记录
            if (userSync) syncLocal(1, detail);
        }
        return detail;
    }

    /**
     * isUser goes to the parser and also decides whether syncRecord runs; userSync only reaches
     * saveSeriesEntity. For example, loadSeriesAsync passes true and false, while loadSeriesForPay
     * passes its preview flag and true.
     */
    private static SeriesResult loadSeriesDetail(String jsonStr, final int memberId, boolean isUser, boolean userSync) throws SQLException, JSONException {
        SeriesResult result = ResponseParser.parseSeriesDetail(jsonStr, isUser);

        if (result.status == 1) {
            // Series use the same pay-status call as books with kind 2. They have no author or
            // book type, so an empty string and -1 fill those slots.
            result.series.payStatus = AlipayHelper.updatePayStatus(
                    2,
                    memberId,
                    result.series.id,
                    result.series.payStatus,
                    result.series.companyId,
                    result.series.companyIdentifier,
                    result.series.identifier,
                    result.series.name,
                    "",
                    result.series.cover,
                    -1,
                    result.series.validPeriod
            );

            result.collectState = BookDao.getInstance().isCollected(result.series.id, 2, memberId);

            if (isUser)
                syncRecord(2, result, userSync);
        }

        return result;
    }

    /**
     * Does nothing when companyIdentifier or identifier is empty. Request errors are ignored, so a
     * receiver only ever hears about success. Parsing and saving run on networkExecutor, not in
     * the callback itself.
     */
    private static void fetchAndUpdateItem(final int bookId, final int itemType, final int companyId, final String companyIdentifier, final String identifier, final BookInfo book) {
        if (!TextUtils.isEmpty(companyIdentifier) && !TextUtils.isEmpty(identifier)) {
            requestAsync(false, companyId, companyIdentifier, identifier, bookId, null, new ApiCallback() {
                @Override
                public void onError() {
                }

                @Override
                public void onSuccess(final String jsonStr) {
                    MyApplication.instance.networkExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Parsed with userSync true. Only status 1 is saved, refreshed and
                                // announced; any other status ends silently.
                                BookDetail bookDetail = ResponseParser.parseBookDetail(jsonStr, true);
                                if (bookDetail.status == 1) {
                                    BookDao.getInstance().saveBook(bookDetail.book);
                                    // book is optional and reaches refreshBookRecord only after
                                    // saveBook has returned.
                                    if (book != null) refreshBookRecord(book);
                                    sendItemUpdateSuccess(bookId, itemType);
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Does nothing when NetworkApi reports no network. Books need the company fields; series are
     * fetched by id and identifier alone, so companyId and companyIdentifier are unused on that
     * path.
     */
    private static void fetchWhenOnline(final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier, final BookInfo book) {
        try {
            if (NetworkApi.isNetworkAvailable()) {
                if (itemType == 1) {
                    fetchAndUpdateItem(itemId, itemType, companyId, companyIdentifier, identifier, book);
                } else {
                    loadBookAndNotify(itemId, identifier, itemType, book);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Requests the series by seriesId and seriesIdentifier through requestWithCallback, not from
     * local data only. Request errors are ignored, so only a successful reload is ever broadcast.
     */
    public static void loadBookAndNotify(final int seriesId, final String seriesIdentifier, final int itemType, final BookInfo book) {
        requestWithCallback(false, seriesId, seriesIdentifier, null, new ApiCallback() {
            @Override
            public void onError() {

            }

            @Override
            public void onSuccess(final String jsonStr) {
                MyApplication.instance.networkExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Parsing and saveSeries run on networkExecutor, not in the callback;
                            // a status other than 1 sends nothing.
                            SeriesResult seriesResult = ResponseParser.parseSeriesDetail(jsonStr, true);
                            if (1 == seriesResult.status) {
                                BookDao.getInstance().saveSeries(seriesResult.series, true);
                                if (book != null) refreshBookRecord(book);
                                // The broadcast echoes the caller's itemType, so a reload reached
                                // from fetchWhenOnline reports the type it was asked for.
                                sendItemUpdateSuccess(seriesId, itemType);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on cachedExecutor, not networkExecutor. A row id of -1 is treated as failure, the same
     * as an exception; both report status 0.
     */
    public static void addRecordAsync(final String keyMark, final int flag, final int memberId, final int itemId, final int itemType, final int companyId, final String companyIdentifier, final String identifier) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long rowId = ShelfTasks.addToShelf(memberId, itemId, itemType, companyId, companyIdentifier, identifier, null, true);
                    if (rowId != -1L) {
                        // The row id is boxed to Long so it can travel as the Serializable payload
                        // under key_worker_data.
                        broadcastDetailSuccess(flag, keyMark, Long.valueOf(rowId));
                    } else {
                        broadcastDetailFail(0, keyMark, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastDetailFail(0, keyMark, flag);
                }
            }
        });
    }

    /**
     * The second extra is the type of the item that was reloaded.
     */
    private static void sendItemUpdateSuccess(final int itemId, final int itemType) {
        Intent intent = new Intent("update_not_exist_item_success");
        intent.putExtra("bundle_key_item_id", itemId);
        intent.putExtra("bundle_key_item_key", itemType);
        BroadcastUtil.sendBroadcast(intent);
    }

    private static void refreshBookRecord(BookInfo book) {
        QrScanHelper.handleQrItem(book);
    }

    /**
     * keyMark is appended to the action so each caller can register for its own result only;
     * keyMark "_7" gives "detail_success_7". flag is echoed under the same key name the fail
     * broadcast uses. BookDetail and SeriesResult are passed as obj, so both must stay
     * Serializable.
     */
    private static void broadcastDetailSuccess(final int flag, String keyMark, Serializable obj) {
        String action = "detail_success" + keyMark;
        String key = "key_worker_flag";
        String data = "key_worker_data";
        Intent intent = new Intent(action);
        intent.putExtra(key, flag);
        intent.putExtra(data, obj);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Every caller in this file passes 0 as status, so the error code only signals failure, not a
     * reason.
     */
    private static void broadcastDetailFail(int status, String keyMark, final int flag) {
        String action = "detail_fail" + keyMark;
        String key = "key_worker_error_code";
        String key2 = "key_worker_flag";

        Intent intent = new Intent(action);
        intent.putExtra(key, status);
        intent.putExtra(key2, flag);
        BroadcastUtil.sendBroadcast(intent);
    }

    public static void fetchDetailAsync(final String keyMark, final int flag, final String jsonStr, final int memberId) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Book details are always stored locally here (userSync true). Success is
                    // broadcast for any parsed status, including values other than 1, so a
                    // receiver must check detail.status; only exceptions lead to detail_fail.
                    BookDetail detail = loadBookRecord(jsonStr, memberId, true);
                    broadcastDetailSuccess(flag, keyMark, detail);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastDetailFail(0, keyMark, flag);
                }
            }
        });
    }

    public static void loadSeriesAsync(final String keyMark, final int flag, final String jsonStr, final int memberId) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // With isUser true and userSync false, the series is written through
                    // syncRecord with userSync false. As with books, any parsed status is
                    // broadcast as success.
                    SeriesResult result = loadSeriesDetail(jsonStr, memberId, true, false);
                    broadcastDetailSuccess(flag, keyMark, result);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    broadcastDetailFail(0, keyMark, flag);
                }
            }
        });
    }

    /**
     * isPreview doubles as userSync, so the book is stored locally only for previews. Unlike
     * fetchDetailAsync, a status other than 1 goes out as pay_frag_get_info_fail carrying that
     * status, and exceptions send 0.
     */
    public static void fetchBookForPay(final String jsonStr, final int memberId, final boolean isPreview) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDetail detail = loadBookRecord(jsonStr, memberId, isPreview);
                    if (detail.status == 1) {
                        broadcastBookSuccess(detail, isPreview);
                    } else {
                        sendPayInfoFail(detail.status);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPayInfoFail(0);
                }
            }
        });
    }

    /**
     * For series, isPreview decides whether syncRecord runs at all, and userSync is true whenever
     * it does.
     */
    public static void loadSeriesForPay(final String jsonStr, final int memberId, final boolean isPreview) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SeriesResult result = loadSeriesDetail(jsonStr, memberId, isPreview, true);
                    if (result.status == 1) {
                        broadcastSeriesSuccess(result, isPreview);
                    } else {
                        sendPayInfoFail(result.status);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendPayInfoFail(0);
                }
            }
        });
    }

    private static void broadcastBookSuccess(BookDetail detail, boolean preview) {
        String action = "pay_frag_get_book_success";
        String key = "key_worker_data";
        String key2 = "key_worker_data_2";

        Intent intent = new Intent(action);
        intent.putExtra(key, detail);
        // The preview flag is echoed so the receiver knows which mode produced this detail.
        intent.putExtra(key2, preview);

        BroadcastUtil.sendBroadcast(intent);
    }

    private static void broadcastSeriesSuccess(SeriesResult result, boolean preview) {
        String action = "pay_frag_get_series_success";
        String key = "key_worker_data";
        String key2 = "key_worker_data_2";

        Intent intent = new Intent(action);
        intent.putExtra(key, result);
        intent.putExtra(key2, preview);

        BroadcastUtil.sendBroadcast(intent);
    }

    private static void sendPayInfoFail(int status) {
        // This fail broadcast uses bundle_key_api_result rather than key_worker_error_code, which
        // the other fail broadcasts in this file use.
        String key = "bundle_key_api_result";

        Intent intent = new Intent("pay_frag_get_info_fail");
        intent.putExtra(key, status);

        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * The parsed bookshelf response is neither returned nor broadcast here, and request errors are
     * ignored; only exceptions while calling or parsing are logged.
     */
    public static void submitParams(final HashMap<String, String> params1, final HashMap<String, String> params2) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getMoreBookInfo(params1, params2, null, new ApiCallback() {
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onSuccess(final String jsonStr) {
                            try {
                                ResponseParser.handleBookshelfResponse(jsonStr);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Series counterpart of submitParams; the return value of parseSeriesArray is not used.
     */
    public static void submitFormData(final HashMap<String, String> params1, final HashMap<String, String> params2) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getMoreSeriesBookInfo(params1, params2, null, new ApiCallback() {
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onSuccess(final String jsonStr) {
                            try {
                                ResponseParser.parseSeriesArray(jsonStr);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Only schedules getBookInfo on networkExecutor. If that call throws, the error is logged and
     * the callback is never invoked, so callers get neither onSuccess nor onError.
     */
    public static void requestAsync(final boolean onlyFromLocal,
                                    final int companyId,
                                    final String companyIdentifier,
                                    final String bookIdentifier,
                                    final int bookId,
                                    final String tag,
                                    final ApiCallback callback) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getBookInfo(
                            onlyFromLocal,
                            companyId,
                            companyIdentifier,
                            bookIdentifier,
                            bookId,
                            tag,
                            callback
                    );
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Series counterpart of requestAsync, with the same threading and the same handling of a
     * throwing call.
     */
    public static void requestWithCallback(final boolean onlyFromLocal,
                                           final int seriesId,
                                           final String seriesIdentifier,
                                           final String tag,
                                           final ApiCallback callback) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getSeriesInfo(
                            onlyFromLocal,
                            seriesId,
                            seriesIdentifier,
                            tag,
                            callback
                    );
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /**
     * Returns the local existence result at once. Any reload runs in the background and reports
     * later as update_not_exist_item_success. online is the caller's view; fetchWhenOnline still
     * checks the network itself. A DAO error is thrown to the caller.
     */
    public static boolean checkAndReload(int itemId, int itemType, int companyId, String companyIdentifier, String identifier, BookInfo book, boolean online) throws SQLException {
        boolean check = BookDao.getInstance().isItemExist(itemType, itemId, true);

        if (!check && online) {
            fetchWhenOnline(itemId, itemType, companyId, companyIdentifier, identifier, book);
        }

        return check;
    }

    /**
     * Shows the tag icons and one label per comma-separated entry in bookDetail.tips, and returns
     * true when there are none. The literal text null also counts as no tips. Old labels are
     * removed first, so rebinding does not stack duplicates. For example, tips a,b adds two
     * labels, while a,,b adds three with an empty middle one, because split keeps inner empty
     * entries.
     */
    public static boolean bindBookMarks(BookDetail bookDetail, Context context, ViewGroup book_label_ll, View image_tag_left, View image_tag_right, View.OnClickListener listener) {
        boolean noMark;
        String categories = bookDetail.tips;
        if (TextUtils.isEmpty(categories) || categories.equals("null")) {
            noMark = true;
            image_tag_left.setVisibility(View.GONE);
            image_tag_right.setVisibility(View.GONE);
        } else {
            noMark = false;
            image_tag_left.setVisibility(View.VISIBLE);
            image_tag_right.setVisibility(View.VISIBLE);

            book_label_ll.removeAllViews();
            String[] labels = categories.split(",");

            LayoutInflater inflater = LayoutInflater.from(context);

            for (String text : labels) {
                // attachToRoot false makes inflate return the label itself, which the TextView
                // cast needs; addView then attaches it.
                TextView tv = (TextView) inflater.inflate(R.layout.item_book_detail_book_mark, book_label_ll, false);
                PriceValidator.setTextOrEmpty(tv, text);
                tv.setOnClickListener(listener);
                book_label_ll.addView(tv);
            }
        }
        return noMark;
    }

    // 有任一条目在本地不存在时返回 true
    public static boolean isAnyItemMissing(final ArrayList<Integer> relations, int seriesId, String seriesIdentifier) {
        try {
            if (!relations.isEmpty()) {
                for (int book_id : relations) {
                    if (!BookDao.getInstance().isItemExist(1, book_id, false)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return false;
    }

}
