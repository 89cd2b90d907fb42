/*
 * Acts as a headless, retained data holder and loader for other screens, which talk to it only
 * through broadcasts. onCreate marks it retained, creates its maps and registers a receiver for
 * ten request actions. DataRequestReceiver sends each action to a handler. The handler reads flags
 * from the intent and either answers from cached fields or runs a BookDao, ShelfQuery or
 * PurchaseDataManager query on the shared cached executor. The result is then broadcast under a
 * matching reply action. Shelf, purchase, message, series, search and service replies carry their
 * data as extras. Book-set, page and category replies carry only flags, and their receivers pull
 * the cached lists through the getters.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.bookshelf.query.ShelfQuery;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ServiceItem;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.info.BookshelfInfo;
import com.bravano.vvportal.info.BookstoreInfo;
import com.bravano.vvportal.info.PurchaseInfo;
import com.bravano.vvportal.info.RecordInfo;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.broadcast.BroadcastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ShelfDataFragment extends BaseFragment {

    /**
     * cachedBitmap is a single cover slot. tagBitmap is valid only together with bitmapTag, and
     * getBitmapByTag checks that tag.
     */
    private Bitmap cachedBitmap, tagBitmap;
    private String bitmapTag;
    private ArrayList<Book> banners;
    private BookshelfInfo bookshelfInfo;
    private RecordInfo recordInfo;
    private BookstoreInfo bookstoreInfo;
    private PurchaseInfo purchaseInfo;
    private ArrayList<BookItem> shelfBooks;
    /**
     * Keyed by module id. Executor threads write it and other threads read it, so every access
     * synchronizes on the array itself.
     */
    private SparseArray<ArrayList<BookItem>> pageBooks;
    private ArrayList<BookGroup> categories;
    private SparseIntArray pagerPositions;
    /**
     * Created in onCreate. putPagerPositions and getPagerPositionsByTag throw NullPointerException
     * if called before that.
     */
    private HashMap<String, SparseIntArray> pagerPositionsByTag;
    private DataRequestReceiver receiver;

    public ShelfDataFragment() {

    }

    @Override
    protected void onContextAttached(Context context) {

    }

    public void setCoverBitmap(Bitmap b) {
        cachedBitmap = b;
    }

    public void setTagBitmap(Bitmap b, String t) {
        tagBitmap = b;
        bitmapTag = t;
    }

    public Bitmap getBitmapByTag(String t) {
        // A null or empty stored tag never matches. For example, with "a" stored, asking for "b"
        // or "" returns null, and asking for "a" returns tagBitmap.
        boolean isMatchedTag = !TextUtils.isEmpty(bitmapTag) && bitmapTag.equals(t);
        return isMatchedTag ? tagBitmap : null;
    }

    public void setPagerPositions(SparseIntArray p) {
        pagerPositions = p;
    }

    public void setRecordInfo(RecordInfo iR) {
        recordInfo = iR;
    }

    public void setPurchaseInfo(PurchaseInfo iP) {
        purchaseInfo = iP;
    }

    public void setBookshelfInfo(BookshelfInfo iB) {
        bookshelfInfo = iB;
    }

    public void setBookstoreInfo(BookstoreInfo iBs) {
        bookstoreInfo = iBs;
    }

    public void putPagerPositions(String t, SparseIntArray p) {
        pagerPositionsByTag.put(t, p);
    }

    public void setBanners(ArrayList<Book> banners) {
        this.banners = banners;
    }

    public Bitmap getCoverBitmap() {
        return cachedBitmap;
    }

    public SparseIntArray getPagerPositionsByTag(String t) {
        return pagerPositionsByTag.get(t);
    }

    public void clearCoverBitmap() {
        cachedBitmap = null;
    }

    public SparseIntArray getPagerPositions() {
        return pagerPositions;
    }

    public BookshelfInfo getBookshelfInfo() {
        return bookshelfInfo;
    }

    public RecordInfo getRecordInfo() {
        return recordInfo;
    }

    public BookstoreInfo getBookstoreInfo() {
        return bookstoreInfo;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public ArrayList<Book> getBanners() {
        return banners;
    }

    public ArrayList<BookItem> getPageBooks(int moduleID) {
        // Locks the same monitor as the executor write in handlePageRequest, so a read never
        // overlaps a put.
        synchronized (pageBooks) {
            return pageBooks.get(moduleID);
        }
    }

    public ArrayList<BookItem> getShelfBooks() {
        return shelfBooks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageBooks = new SparseArray<>();
        pagerPositionsByTag = new HashMap<>();
        // A retained instance survives activity recreation. onCreate therefore runs once for it,
        // which keeps the caches and registers the receiver only once.
        setRetainInstance(true);
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        receiver = new DataRequestReceiver();

        // Each action here needs a matching case in DataRequestReceiver. An action registered
        // without a case is received and then ignored.
        intentFilter.addAction("get_book_set_data");
        intentFilter.addAction("get_rec_data");
        intentFilter.addAction("get_category_data");
        intentFilter.addAction("get_service_data");
        intentFilter.addAction("bs_get_data");
        intentFilter.addAction("bs_series_get_data");
        intentFilter.addAction("per_get_purchase");
        intentFilter.addAction("per_get_msg");
        intentFilter.addAction("search_get_keyword");
        intentFilter.addAction("search_get_record");

        BroadcastUtil.registerReceiver(receiver, intentFilter);
    }

    class DataRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dispatch only starts work. Every handler returns at once, and the results arrive
            // later as separate reply broadcasts.
            switch (intent.getAction()) {
                case "get_service_data":
                    loadServiceData(intent);
                    break;

                case "get_book_set_data":
                    handleBookSetRequest(intent);
                    break;

                case "get_rec_data":
                    handlePageRequest(intent);
                    break;

                case "get_category_data":
                    handleCategoryRequest(intent);
                    break;

                case "bs_get_data":
                    handleBookshelfUpdate(intent);
                    break;

                case "bs_series_get_data":
                    handleSeriesRequest(intent);
                    break;

                case "per_get_purchase":
                    loadPurchases(intent);
                    break;

                case "per_get_msg":
                    loadUserMessages(intent);
                    break;

                case "search_get_keyword":
                    loadSearchKeywords();
                    break;

                case "search_get_record":
                    loadSearchRecord();
                    break;
            }
        }
    }

    /**
     * The paid series book ids are fetched first and passed to getSeriesById along with the fixed
     * flags. If anything throws, the error is logged and no reply is broadcast.
     */
    private void loadSeriesDetail(final int seriesID, final int isSince) {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String payedBookIds = PurchaseDataManager.getInstance().getPayedSeriesBookIds();
                    Series s = BookDao.getInstance().getSeriesById(seriesID, isSince, true, payedBookIds, true, -1);
                    returnSeriesData(s);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void loadUserMessages(final Intent intent) {
        // Without a push setting there is no member to query, so the request is dropped and no
        // reply is sent.
        if (MyApplication.instance.pushSetting == null) {
            return;
        }
        // memberId and userType are copied on the calling thread before the task starts, and then
        // passed to getMessages in that order.
        final int schoolID = MyApplication.instance.pushSetting.memberId;
        final int userID = MyApplication.instance.pushSetting.userType;
        // The scroll flag is not used here. It is echoed back in the reply so the requester knows
        // whether to scroll its list.
        final boolean wsrv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<MessageItem> messageItems = BookDao.getInstance().getMessages(schoolID, userID);
                    returnMessageData(messageItems, wsrv);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void loadPurchases(final Intent intent) {
        final boolean wsrv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<PurchaseItem> purchases = PurchaseDataManager.getInstance().getPurchaseRecords();
                    // The detail items are built from the record list just fetched, and both lists
                    // travel together in one reply.
                    ArrayList<PurchaseDetailItem> purchaseDetails = PurchaseDataManager.getInstance().buildPurchaseItems(purchases);
                    returnPurchaseData(purchases, purchaseDetails, wsrv);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void returnPurchaseData(ArrayList<PurchaseItem> purchases, ArrayList<PurchaseDetailItem> details, boolean wsrv) {
        Intent intent = new Intent("per_return_purchase");
        intent.putExtra("key_data_frag_data", purchases);
        intent.putExtra("key_data_frag_data_2", details);
        intent.putExtra("bundle_key_whether_scroll_rv", wsrv);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void returnMessageData(ArrayList<MessageItem> messages, boolean wsrv) {
        Intent intent = new Intent("per_return_msg");
        intent.putExtra("key_data_frag_data", messages);
        intent.putExtra("bundle_key_whether_scroll_rv", wsrv);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void loadBookshelf(final boolean update) {
        if (MyApplication.instance.pushSetting == null) {
            return;
        }
        final int id = MyApplication.instance.pushSetting.memberId;
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result map carries the shelf list under "shelf" and the reading records
                    // under "record". Either may be missing, and then it is null.
                    HashMap<String,ArrayList> map = ShelfQuery.getInstance().loadShelfAndRecords(id);
                    ArrayList<ShelfItem> shelfItems = map.get("shelf");
                    if (shelfItems != null) {
                        // sort in descending order
                        Collections.sort(shelfItems, new Comparator<ShelfItem>() {
                            @Override
                            public int compare(ShelfItem o1, ShelfItem o2) {
                                // Larger addTime comes first: with addTime values 100 and 200,
                                // compare(item100, item200) returns 100, so the 200 item sorts
                                // ahead.
                                return (int) (o2.addTime - o1.addTime);
                            }
                        });
                    }
                    // The record list is passed on without sorting or a null check.
                    ArrayList recordItems = map.get("record");
                    returnBookshelfData(update, shelfItems, recordItems);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void returnBookshelfData(boolean update, ArrayList<ShelfItem> items, ArrayList records) {
        Intent intent = new Intent("bs_return_data");
        intent.putExtra("key_data_frag_data", items);
        intent.putExtra("key_data_frag_data_2", records);
        // The update flag from the request is echoed back so the requester can tell a refresh from
        // a first load.
        intent.putExtra("key_bs_update_flag", update);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Only flags are sent. The receiver reads the books through getShelfBooks, so shelfBooks must
     * be assigned before this is called.
     */
    private void returnBookSetData(boolean fromStart, boolean wsrv) {
        Intent intent = new Intent("return_book_set_data");
        intent.putExtra("bundle_key_whether_clear_pager_position_array", fromStart);
        intent.putExtra("bundle_key_whether_scroll_rv", wsrv);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void returnPageData(boolean fromStart, boolean wsrv, final String tag) {
        // The tag is appended to the action name, so only a receiver registered for that exact
        // suffixed action gets this reply.
        Intent intent = new Intent("return_page_data" + tag);
        intent.putExtra("bundle_key_whether_scroll_rv", wsrv);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", fromStart);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void returnSeriesData(Series series) {
        Intent intent = new Intent("bs_series_return_data");
        intent.putExtra("key_data_frag_data", series);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Carries no list. The receiver is expected to read the cached categories field through this
     * fragment.
     */
    private void returnCategoryData(boolean wsrv) {
        Intent intent = new Intent("return_category_data");
        intent.putExtra("bundle_key_whether_scroll_rv", wsrv);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void loadSearchRecord() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> list = BookDao.getInstance().getSearchHistory();
                    returnSearchRecord(list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void loadSearchKeywords() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> list = BookDao.getInstance().getSearchKeywords();
                    returnSearchKeyword(list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void loadServiceData(final Intent intent) {
        final boolean wsrv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The push setting is checked on the worker thread. If it is null, no service
                    // reply is sent.
                    if (MyApplication.instance.pushSetting != null) {
                        ArrayList<ArrayList<ServiceItem>> serviceGroups = BookDao.getInstance().getServiceLists(MyApplication.instance.pushSetting.memberId);
                        returnServiceData(serviceGroups, wsrv);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void returnSearchRecord(ArrayList<String> list) {
        Intent intent = new Intent("search_return_record");
        intent.putExtra("key_data_frag_data", list);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void returnSearchKeyword(ArrayList<String> list) {
        Intent intent = new Intent("search_return_keyword");
        intent.putExtra("key_data_frag_data", list);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void returnServiceData(ArrayList<ArrayList<ServiceItem>> serviceGroups, boolean wsrv) {
        Intent intent = new Intent("return_service_data");
        intent.putExtra("key_data_frag_data", serviceGroups);
        intent.putExtra("bundle_key_whether_scroll_rv", wsrv);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void handleCategoryRequest(final Intent intent) {
        // The get flag defaults to true, so a request without it always reloads from the database.
        // The cache is used only when get is false and categories is non-empty.
        final boolean get = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean wsrv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        if (!get && categories != null && !categories.isEmpty()){
            returnCategoryData(wsrv);
        } else {
            MyApplication.instance.cachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The list is assigned on the worker thread before the reply is broadcast,
                        // so a receiver reacting to the reply sees the new list.
                        categories = BookDao.getInstance().getCategories(-1);
                        returnCategoryData(wsrv);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        }
    }

    private void handlePageRequest(final Intent intent) {
        final boolean get = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean wsrv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        final boolean fromStart = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        final String tag = intent.getStringExtra("bundle_key_page_data_page_volley_tag");
        // With moduleID -1 the cache lookup finds nothing and the database branch below is
        // skipped, so no reply is sent at all.
        final int moduleID = intent.getIntExtra("bundle_key_page_data_id", -1);
        ArrayList<BookItem> books = getPageBooks(moduleID);

        boolean emptyBooks = books == null || books.isEmpty();
        // For example, get=false with five cached books for module 7 replies at once. get=true, or
        // an empty cache, queries module 7 again and replaces its entry.
        if (!get && !emptyBooks) {
            returnPageData(fromStart, wsrv, tag);
        } else {
            if (moduleID != -1) {
                MyApplication.instance.cachedExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ArrayList<BookItem> books = BookDao.getInstance().getChannelsByLocation(moduleID);
                            synchronized (pageBooks) {
                                // The fresh list replaces the module's entry under the lock before
                                // the reply goes out, so the requester reads the new list.
                                pageBooks.put(moduleID, books);
                            }
                            returnPageData(fromStart, wsrv, tag);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        }
    }

    private void handleBookSetRequest(final Intent intent) {
        final boolean get = intent.getBooleanExtra("bundle_key_whether_get_db_data", true);
        final boolean wsrv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        final boolean fromStart = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        // Like the category case, the cache is used only when get is explicitly false and
        // shelfBooks is non-empty.
        if (!get && shelfBooks != null && !shelfBooks.isEmpty()) {
            returnBookSetData(fromStart, wsrv);
        } else {
            MyApplication.instance.cachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fixed argument 5 is passed to getChannelsWithDetails as it stands.
                        shelfBooks = BookDao.getInstance().getChannelsWithDetails(5);
                        returnBookSetData(fromStart, wsrv);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            });
        }
    }

    private void handleBookshelfUpdate(Intent intent) {
        boolean update = intent.getBooleanExtra("key_bs_update_flag", false);
        loadBookshelf(update);
    }

    private void handleSeriesRequest(Intent intent) {
        int seriesId = intent.getIntExtra("key_bookshelf_series_id", -1);
        // The pay status defaults to 1. A missing series id, read as -1, skips the load and sends
        // no reply.
        int isSince = intent.getIntExtra("key_bookshelf_pay_status", 1);
        if (seriesId != -1) {
            loadSeriesDetail(seriesId, isSince);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy. Executor tasks already running can
        // still broadcast their replies afterwards.
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

}
