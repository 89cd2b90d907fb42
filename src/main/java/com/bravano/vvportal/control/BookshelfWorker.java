/*
 * Runs bookshelf work off the calling thread and reports the outcome through "bs_success" or
 * "bs_fail" broadcasts tagged with a caller-chosen flag, or through a Callback. loadBookshelf
 * fetches the consumption record and passes it to checkBookshelfItem with flag 71. uploadSeries
 * collects the series entries, requests their book ids and passes the reply to saveSeriesMap with
 * flag 73. Both loaders call the Callback only when they stop early or fail; once a reply reaches
 * the parsing step, listeners learn the result from the flagged broadcast instead. isDocAvailable
 * and isEntryAvailable decide availability from the charge type, the pay status and the current
 * pushSetting.
 */
package com.bravano.vvportal.control;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.api.ResponseParser;
import com.bravano.vvportal.bookshelf.query.ShelfQuery;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookshelfWorker {

    /**
     * Invoked by the loaders when they stop early or fail; on their success paths a flagged
     * broadcast reports the result instead.
     */
    public interface Callback {
        void onDone();
    }

    // ── 书架条目查询 ─────────────────────────────────────────────────────────

    /**
     * Removes the member's shelf entry of the item from the database; the broadcast carries the
     * number of rows removed.
     */
    public static void queryItemId(final int flag, final int unused, final int itemId,
                                   final int itemType, final int memberId) {
        // The method returns before the delete runs, so callers see the outcome only through the
        // broadcast that carries their flag.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the member id, item id or item type is -1, the call fails without touching
                    // the database. A -1 result from the query is also treated as failure.
                    if (memberId != -1 && itemId != -1 && itemType != -1) {
                        int n = ShelfQuery.getInstance().deleteShelfEntry(memberId, itemId, itemType);
                        if (n != -1) {
                            // The count returned by the query is sent as the data, together with
                            // itemId and itemType.
                            sendSuccess(flag, Integer.valueOf(n), itemId, itemType);
                        } else {
                            sendFail(0, flag);
                        }
                    } else {
                        sendFail(0, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFail(0, flag);
                }
            }
        });
    }

    /**
     * 检查书架购买记录
     */
    public static void checkBookshelfItem(final int flag, final int memberId, final String response) {
        // Parsing runs as its own task on networkExecutor, so this can be called straight from a
        // network callback without blocking it.
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a return of 1 is success. The success broadcast then carries -1 for the
                    // data, the item id and the item type.
                    int n = ResponseParser.handleRecordResponse(response, memberId);
                    if (n == 1) {
                        sendSuccess(flag, Integer.valueOf(-1), -1, -1);
                    } else {
                        sendFail(0, flag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFail(0, flag);
                }
            }
        });
    }

    // ── 书架数据加载 ─────────────────────────────────────────────────────────

    /**
     * 加载书架（购买记录）
     */
    public static void loadBookshelf(final String tag, final Callback callback) {
        // Without pushSetting there is no member id for parsing, so the callback fires at once.
        if (MyApplication.instance.pushSetting != null) {
            // The member id is read once, on the calling thread, before the task is queued, so
            // parsing later uses the member current at call time even if pushSetting is replaced
            // meanwhile.
            final int memberId = MyApplication.instance.pushSetting.memberId;
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On success the response goes to checkBookshelfItem with flag 71 and the
                        // callback is not invoked, so a caller waiting on it must also listen for
                        // broadcasts flagged 71.
                        NetworkApi.getConsumptionRecord(tag, new ApiCallback() {
                            @Override
                            public void onError() {
                                notifyCallback(callback);
                            }

                            @Override
                            public void onSuccess(String response) {
                                checkBookshelfItem(71, memberId, response);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        notifyCallback(callback);
                    }
                }
            });
        } else {
            notifyCallback(callback);
        }
    }

    /**
     * 上传系列书籍信息
     */
    public static void uploadSeries(final String tag, final Callback callback,
                                    final ArrayList<ShelfItem> items) {
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When this check returns false, no request is made and the callback fires at
                    // once.
                    if (NetworkApi.isCacheExpired(7)) {
                        final HashMap<Integer, String[]> localArrays = new HashMap<>();
                        JSONArray seriesArray = new JSONArray();
                        for (ShelfItem shelfItem : items) {
                            // Only type 2 entries are sent; the cast to Series below assumes type
                            // 2 items hold a Series, and a ClassCastException would be caught
                            // below, logged and reported through the callback.
                            if (shelfItem.type == 2) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("seriesId", shelfItem.item.id);
                                jsonObject.put("seriesIdentifier", shelfItem.item.identifier);
                                seriesArray.put(jsonObject);
                                // The map is keyed by series id. A duplicate id keeps the last
                                // book ids and identifier, while the JSON array keeps every entry.
                                localArrays.put(shelfItem.item.id, new String[]{
                                        ((Series)shelfItem.item).bookIds, shelfItem.item.identifier});
                            }
                        }
                        // The array is sent even when no series was found, as "[]"; the reply is
                        // stored by saveSeriesMap under flag 73 together with the local map built
                        // above.
                        NetworkApi.getBookIdBySeries(tag, new ApiCallback() {
                            @Override
                            public void onError() {
                                notifyCallback(callback);
                            }

                            @Override
                            public void onSuccess(String response) {
                                saveSeriesMap(73, response, localArrays);
                            }
                        },  seriesArray.toString());
                    } else {
                        notifyCallback(callback);
                    }
                } catch (Exception e1) {
                    ErrorLogger.log(e1);
                    notifyCallback(callback);
                }
            }
        });
    }

    /**
     * 书籍文档是否可用
     *
     * @param book 书籍
     * @return 是否可用
     */
    public static boolean isDocAvailable(Book book) {
        // Charge type 3 needs payStatus 2. Charge type 2 also passes when a pushSetting exists
        // whose userType is not 2, because && binds tighter than ||. Any other charge type is
        // always available. Example: chargeType 2, payStatus 0, userType 1 gives true; with
        // pushSetting null it gives false.
        if (book.chargeType == 3) {
            return book.payStatus == 2;
        } else if (book.chargeType == 2) {
            return book.payStatus == 2 || MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType != 2;
        }
        return true;
    }

    /**
     * 书籍/系列是否可用
     *
     * @param shelfItem 书籍/系列
     * @return 是否可用
     */
    public static boolean isEntryAvailable(ShelfItem shelfItem) {
        // Type 1 items take the charge type from their Book; every other item is treated as charge
        // type 3, so a series is available only when its payStatus is 2.
        int type = shelfItem.type == 1 ? ((Book) shelfItem.item).chargeType : 3;
        if (type == 3) {
            return shelfItem.item.payStatus == 2;
        } else if (type == 2) {
            return shelfItem.item.payStatus == 2 || MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType != 2;
        }
        return true;
    }

    // ── 内部方法 ─────────────────────────────────────────────────────────────

    private static void saveSeriesMap(final int flag, final String response,
                                      final HashMap<Integer, String[]> localArrays) {
        // Queued as a further task, so the parsing and storing done by ResponseParser stay off the
        // network callback's thread; success always reports -1 for the data, item id and item
        // type.
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseParser.updateSeriesBooks(response, localArrays);
                    sendSuccess(flag, Integer.valueOf(-1), -1, -1);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendFail(0, flag);
                }
            }
        });
    }

    /**
     * Null-safe, so every loader accepts a null callback.
     */
    private static void notifyCallback(Callback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Every caller in this class passes 0 as the error code, so receivers tell failures apart only
     * by the flag.
     */
    private static void sendFail(int errorCode, int flag) {
        Intent intent = new Intent("bs_fail");
        intent.putExtra("key_worker_error_code", errorCode);
        intent.putExtra("key_worker_flag", flag);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * The result is cast to Serializable; the callers here pass an Integer.
     */
    private static void sendSuccess(int flag, Object result, int itemId, int itemType) {
        Intent intent = new Intent("bs_success");
        intent.putExtra("key_worker_flag", flag);
        intent.putExtra("key_worker_data", (Serializable) result);
        intent.putExtra("key_bookshelf_item_id", itemId);
        intent.putExtra("key_bookshelf_type", itemType);
        BroadcastUtil.sendBroadcast(intent);
    }
}
