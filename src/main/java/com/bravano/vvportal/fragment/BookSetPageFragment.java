/*
 * Shows the book-set page in a pull-to-refresh list and keeps it in step with purchase, download
 * and login events that arrive as local broadcasts. The fragment never builds the list itself. It
 * broadcasts "get_book_set_data", and when "return_book_set_data" comes back, applyIntent reads
 * the shelf books from the activity's data holder and hands them to the adapter. syncData and
 * fetchPageData run network calls on the app's network executor, and the receiver turns the
 * resulting page-data and buy-list broadcasts into a fresh data request. For two app types a
 * blurred cover of the current page is painted behind the list, found through a chain of caches
 * ending in a Volley image request. Per-row pager positions live in one SparseIntArray that is
 * given to the adapter and parked on the activity's data holder across recreation.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.PageDataLoader;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.list.ScrollPositionFragment;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.listener.BookOpenListener;
import com.bravano.vvportal.listener.BookSetItemListener;
import com.bravano.vvportal.listener.SeriesClickListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.BookSetAdapter;
import com.bravano.vvportal.recyclerview.viewholder.BookSetPagerHolder;
import com.bravano.vvportal.task.BlurCacheTask;
import com.bravano.vvportal.display.DisplayUtil;

import java.util.ArrayList;

public class BookSetPageFragment extends ScrollPositionFragment implements BookSetActivity.BookSetListener, BookSetActivity.PageListener, PullRefreshRecyclerView.OnRefreshListener, BookSetItemListener, SeriesClickListener, BookOpenListener, BookSetPagerHolder.OnPagerChangeListener {
    private ArrayList<BookItem> bookSets;
    private BookSetActivity activity;
    private PullRefreshRecyclerView pullRefreshView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BookSetAdapter adapter;
    private ImageView blurBackground;
    private View blurMask;
    /**
     * The three type flags are set once in onCreate from the global app type and stay fixed for
     * the fragment's life. The codes are compared exactly as written.
     */
    private boolean isSeriesType;
    private boolean isPrimaryType;
    private boolean isMultiType;
    /**
     * Set when the buy list loads successfully and cleared by the next "has_got_purchase"
     * broadcast. That broadcast then triggers no second data request, because
     * "get_buy_list_success" already requests data with cleared positions.
     */
    private boolean skipNextReload;
    /**
     * Index of the visible pager page in the first row. It picks the cover for the blur in the
     * primary type, and getCurrentPageItem clamps it to the book count.
     */
    private int pagerPosition;
    /**
     * Maps adapter row position to pager page. It is the same instance passed to the adapter
     * constructor and saved on the activity's data holder.
     */
    private SparseIntArray pagerPositions;

    private PageActionReceiver receiver;

    public BookSetPageFragment() {

    }

    public static BookSetPageFragment newInstance() {
        return new BookSetPageFragment();
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BookSetActivity or this cast throws. The fragment then registers
        // itself as both the book-set and page listener.
        activity = (BookSetActivity) getActivity();
        activity.setBookSetListener((BookSetActivity.BookSetListener) this);
        activity.setPageListener((BookSetActivity.PageListener) this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSeriesType = MyApplication.instance.appInfo.appType == 4;
        isPrimaryType = MyApplication.instance.appInfo.appType == 1;
        isMultiType = MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5;
        // The receiver is registered here and unregistered in onDestroy, so it outlives any single
        // view created in between.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_set_page, container, false);

        // restoreState must run before initRecyclerView, because the adapter is constructed with
        // the pagerPositions map created there.
        restoreState(savedInstanceState);
        bindViews(view);
        initRecyclerView();
        setListeners();

        // Two loads start together. The local request gets the stored list back by broadcast, and
        // syncData(true) goes to the network only when the cache has expired.
        requestBookSetData(true, false, false);

        syncData(true);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 拦截触摸事件，避免穿透
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // onDestroy can run without onCreateView ever having built the adapter, hence the null
        // check.
        if (adapter != null) {
            adapter.destroy();
        }
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBookSetReset() {
        adapter.refreshItem(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the single pager position goes into the bundle. The whole per-row map is kept on
        // the activity's data holder, where restoreState reads it back.
        outState.putInt("bundle_key_single_pager_position", pagerPosition);
        activity.getDataHolder().setPagerPositions(pagerPositions);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auto-scroll runs only between onStart and onStop, which pause it again.
        if (adapter != null) {
            adapter.resume();
            adapter.startAutoScroll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopAutoScroll();
        }
    }

    @Override
    public void onPageItemUpdated(BookItem bookItem, Series series, boolean updateOnly) {

    }

    @Override
    public void onPageReset() {
        adapter.refreshItem(0);
    }

    @Override
    public void onPageItemChanged(BookItem bookItem, Series series, boolean close) {

    }

    @Override
    public void onSeriesChanged(BookItem b1, BookGroup b2) {

    }

    @Override
    public void onUserChanged() {
        // The refreshing flag is cleared again in resetRefreshState when data returns. Passing
        // false to syncData skips the cache-age check and always fetches.
        MyApplication.instance.isRefreshing = true;
        syncData(false);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only re-requests the book-set data. The spinner is stopped by
        // resetRefreshState once "return_book_set_data" arrives.
        requestBookSetData(true, false, false);
    }

    @Override
    public void onPullProgress(float percent) {

    }

    @Override
    public void onRefreshComplete() {
        // do nothing
    }

    // book_set_data中收到的数据
    private void applyIntent(Intent intent) {
        // The list comes from the data holder, not from the intent. The intent supplies only the
        // clear-positions and scroll flags, read under the same keys that requestBookSetData
        // sends. updateDownloadStates and loadBackgroundBlur run after bookSets is replaced
        // because both read it.
        bookSets = activity.getDataHolder().getShelfBooks();

        resetRefreshState();
        refreshList(intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false), intent.getBooleanExtra("bundle_key_whether_scroll_rv", false));

        updateDownloadStates();
        loadBackgroundBlur();
    }

    private void requestBookSetData(boolean getDBData, boolean clearPagerPositionArray, boolean scrollRv) {
        // Fire-and-forget: no result comes back here. The answer is expected as a
        // "return_book_set_data" broadcast, which the receiver routes to applyIntent.
        Intent intent = new Intent("get_book_set_data");
        intent.putExtra("bundle_key_whether_get_db_data", getDBData);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", clearPagerPositionArray);
        intent.putExtra("bundle_key_whether_scroll_rv", scrollRv);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    @Override
    public void onPagePositionChanged(int pagerPosition, int position) {
        // Every row's position is recorded. Only the primary and series types also track
        // pagerPosition and redraw the blur, since only they show it.
        pagerPositions.put(position, pagerPosition);
        if (isPrimaryType || isSeriesType) {
            this.pagerPosition = pagerPosition;
            loadBackgroundBlur();
        }
    }

    @Override
    public void onShelfRequested() {
        activity.openBookShelf();
    }

    @Override
    public void openBook(int bid, int pos, int openType, String fileName, String bookName, String bookArg, int marking, String bookPwd) {
        startReadPage(bid, pos, openType, fileName, bookName, bookArg, marking, bookPwd);
    }

    private void startReadPage(int bid, int pos, int openType, String fileName, String bookName, String bookArg, int marking, String bookPwd) {
        activity.openBook(bid, pos, openType, fileName, bookName, bookArg, marking, bookPwd);
    }

    @Override
    public void onPageClick(BookItem bookItem, Series series) {
        openSeriesOrBook(bookItem, series);
    }

    @Override
    public void onSelectionChanged(int selectionMode, boolean selectionCleared) {
        // do nothing
    }

    @Override
    public void onItemSelected(Book b) {

    }

    @Override
    public void onBack() {
        navigateBack();
    }

    private void bindViews(View v) {
        blurBackground = v.findViewById(R.id.iv_book_set_blur_bg);
        pullRefreshView = v.findViewById(R.id.ptr_rv_book_set_primary_page);
        recyclerView = (RecyclerView) pullRefreshView.getRefreshView();
        blurMask = v.findViewById(R.id.iv_book_set_blur_mask);
    }

    private void openSeriesOrBook(BookItem bookItem, Series series) {
        // With extra items, a single item opens directly, several open the item list, and a null
        // or empty list does nothing. Without extra items the series URL opens as a detail page.
        if (StateChecks.hasExtraItems(series)) {
            if (series.items != null) {
                int size = series.items.size();
                if (size != 0) {
                    if (size == 1) {
                        activity.openSingleItem(series.items.get(0));
                    } else {
                        activity.showItemList(bookItem, series);
                    }
                }
            }
        } else {
            activity.openDetail(series.url);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            pagerPosition = 0;
        }
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt("bundle_key_single_pager_position", 0);
        }

        // The map held by the data holder is reused so row positions survive recreation of the
        // fragment. A new empty map is made when none is stored.
        pagerPositions = activity.getDataHolder().getPagerPositions();
        if (pagerPositions == null) {
            pagerPositions = new SparseIntArray();
        }
    }

    /**
     * Used on "quit_viewer"; it repeats the same two-step load as onCreateView.
     */
    private void reloadPage() {
        requestBookSetData(true, false, false);
        syncData(true);
    }

    private void initRecyclerView() {
        // The transparent mode and zero padding let the blurred background and its mask show
        // through the list.
        if (isSeriesType || isPrimaryType) {
            blurMask.setVisibility(View.VISIBLE);
            pullRefreshView.setTransparentMode();
            pullRefreshView.setRVPadding(0);
        } else {
            blurMask.setVisibility(View.GONE);
        }

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // The fragment passes itself as four of the listeners and the activity as one.
        adapter = new BookSetAdapter(activity,
                pullRefreshView, isPrimaryType, isSeriesType, isMultiType, pagerPositions
                , this, this, activity,
                this, this);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        pullRefreshView.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView hRecyclerView, int dx, int dy) {
                super.onScrolled(hRecyclerView, dx, dy);

                // The inherited setRvPosition records the first visible row, which refreshList
                // later restores through consumeRvPosition.
                if (layoutManager != null) {
                    setRvPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
    }

    private void syncData(boolean checkExp) {
        // Online, the work runs on the network executor; offline, it goes straight to
        // fetchPageData, which then ends loading. A successful response goes to
        // PageDataLoader.loadPageData. An error or exception falls back to fetchPageData. The
        // receiver also chains "get_page_data_success" and "_fail" into fetchPageData.
        if (NetworkApi.isNetworkAvailable()) {
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When checkExp is true the fetch happens only if isCacheExpired(8) says
                        // so, and an unexpired cache does nothing more here. When checkExp is
                        // false the expiry check is skipped and the fetch always runs.
                        boolean isCacheExp = checkExp && NetworkApi.isCacheExpired(8);
                        if (isCacheExp || !checkExp) {
                            NetworkApi.getPageData(activity.volleyTag, 5, new ApiCallback() {
                                @Override
                                public void onError() {
                                    fetchPageData();
                                }

                                @Override
                                public void onSuccess(String json) {
                                    PageDataLoader.loadPageData(json);
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        fetchPageData();
                    }
                }
            });
        } else {
            fetchPageData();
        }
    }

    private void fetchPageData() {
        // Without a network or a push setting there is no buy list to fetch, so loading ends at
        // once.
        if (!NetworkApi.isNetworkAvailable() || MyApplication.instance.pushSetting == null) {
            finishLoading();
            return;
        }

        // memberId is read on the calling thread and captured before the task is queued.
        final int buyType = MyApplication.instance.pushSetting.memberId;
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getConsumptionRecord(activity.volleyTag, new ApiCallback() {
                        @Override
                        public void onError() {
                            finishLoading();
                        }

                        @Override
                        public void onSuccess(String json) {
                            // Set before loadBuyList so the following "has_got_purchase" is
                            // consumed by the receiver without another request.
                            skipNextReload = true;
                            PageDataLoader.loadBuyList(json, buyType);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    finishLoading();
                }
            }
        });
    }

    /**
     * Reports the failure but still requests the stored data, so the list is filled from what is
     * held locally and the refresh state is reset.
     */
    private void finishLoading() {
        activity.onRequestFailed();
        requestBookSetData(true, false, false);
    }

    private void resetRefreshState() {
        MyApplication.instance.isRefreshing = false;

        if (pullRefreshView != null) {
            pullRefreshView.refreshComplete();
        }
    }

    private void refreshList(boolean clearPositions, boolean shouldScrollRV) {
        // The emptiness check uses the adapter's old data, before setData, so the very first load
        // never scrolls.
        if (adapter.getDataSize() == 0) {
            shouldScrollRV = false;
        }
        if (clearPositions) {
            pagerPosition = 0;
        }
        adapter.setData(bookSets, clearPositions);

        if (bookSets.isEmpty()) {
            blurBackground.setVisibility(View.GONE);
        } else {
            blurBackground.setVisibility(View.VISIBLE);
        }

        // The inherited resetRvPosition flag also forces a scroll, and consumeRvPosition supplies
        // the target row.
        shouldScrollRV = shouldScrollRV || resetRvPosition;
        if (shouldScrollRV) {
            recyclerView.scrollToPosition(consumeRvPosition());
        }
    }

    private void registerReceiver() {
        receiver = new PageActionReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_page_data_success");
        intentFilter.addAction("get_page_data_fail");
        intentFilter.addAction("get_buy_list_success");
        intentFilter.addAction("get_buy_list_fail");
        intentFilter.addAction("return_book_set_data");
        intentFilter.addAction("update_item_success");
        intentFilter.addAction("download_ok");
        intentFilter.addAction("logout_success");
        intentFilter.addAction("login_success");
        intentFilter.addAction("series_pay_success");
        intentFilter.addAction("book_pay_success");
        intentFilter.addAction("has_got_purchase");
        intentFilter.addAction("quit_viewer");

        BroadcastUtil.registerReceiver(receiver, intentFilter);
    }

    private void navigateBack() {
        activity.goBack();
    }

    class PageActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the activity is destroyed are ignored, since every branch
            // touches the activity or views.
            if (BroadcastUtil.isActivityDestroyed(activity)) {
                return;
            }

            // Purchases, downloads and item updates only re-request the stored data. A buy-list
            // success also clears the pager positions. Logout clears them and scrolls. Login
            // forces a network sync.
            switch (intent.getAction()) {
                case "get_page_data_success":
                case "get_page_data_fail": {
                    fetchPageData();
                    break;
                }
                case "get_buy_list_success": {
                    requestBookSetData(true, true, false);
                    break;
                }
                case "get_buy_list_fail": {
                    requestBookSetData(true, false, false);
                    break;
                }
                case "book_pay_success":
                case "series_pay_success": {
                    requestBookSetData(true, false, false);
                    break;
                }
                case "return_book_set_data": {
                    applyIntent(intent);
                    break;
                }
                case "quit_viewer": {
                    reloadPage();
                    break;
                }
                case "update_item_success":
                case "download_ok": {
                    requestBookSetData(true, false, false);
                    break;
                }
                case "login_success": {
                    syncData(false);
                    break;
                }
                case "has_got_purchase": {
                    // Consumes the one-shot skip flag set in fetchPageData's success path.
                    if (!skipNextReload) {
                        requestBookSetData(true, false, false);
                    } else {
                        skipNextReload = false;
                    }
                    break;
                }
                case "logout_success": {
                    requestBookSetData(true, true, true);
                }
                default:
                    break;
            }

        }
    }

    private void loadBackgroundBlur() {
        // The blur key differs by type. The primary type uses the cover of the book at
        // pagerPosition in the first series, and the series type uses the first series' own cover.
        // Lookup then goes from the data holder, to BlurCacheTask, to cacheAndShowBlur, and on
        // down the cache chain.
        if (isPrimaryType || isSeriesType) {
            String pageKey = null;
            if (isPrimaryType) {
                Book book = getCurrentPageItem();
                pageKey = book != null ? BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, true) : null;
            } else if (bookSets != null && !bookSets.isEmpty()) {
                BookItem bookItem = bookSets.get(0);
                if (!bookItem.seriesList.isEmpty()) {
                    Series series = bookItem.seriesList.get(0);
                    pageKey = BitmapUtil.getCoverUrl(series.companyIdentifier, series.identifier, series.cover);
                }
            }

            if (!TextUtils.isEmpty(pageKey)) {
                Bitmap pageCache = activity.getDataHolder().getBitmapByTag(pageKey);

                if (pageCache != null) {
                    showBlurBitmap(pageCache);
                } else {
                    // The blurred image's key is the hashed URL plus ".blur". This matches the key
                    // BlurBitmapTask uses when it stores a blurred bitmap in the memory cache.
                    String key = CacheKeys.hash(pageKey) + ".blur";
                    new BlurCacheTask(pageKey, key, new BlurCacheTask.Callback() {
                        @Override
                        public void onLoaded(Bitmap bitmap, String fullUrl, String key) {
                            cacheAndShowBlur(bitmap, fullUrl);
                        }
                    }).executeOnExecutor(MyApplication.instance.cachedExecutor);
                }
            }
        }
    }

    private void showBlurBitmap(Bitmap bitmap) {
        if (blurBackground != null) {
            blurBackground.setImageBitmap(bitmap);
        }
    }

    private void cacheAndShowBlur(Bitmap bitmap, String fullUrl) {
        // A null bitmap means no blurred copy was found, so the unblurred image is looked up and
        // blurred instead.
        if (bitmap != null) {
            activity.getDataHolder().setTagBitmap(bitmap, fullUrl);
            showBlurBitmap(bitmap);
        } else {
            loadBlurBackground(fullUrl);
        }

    }

    private void loadBlurBackground(String url) {
        String key = CacheKeys.hash(url);
        // An appCache hit is blurred directly. A miss moves on to BitmapLoadTask, which checks the
        // memory cache before going to the network.
        Bitmap bitmap = MyApplication.instance.appCache.getBitmap(key);
        if (bitmap != null) {
            new BlurBitmapTask(url).executeOnExecutor(MyApplication.instance.cachedExecutor, bitmap);
        } else {
            new BitmapLoadTask(url).executeOnExecutor(MyApplication.instance.cachedExecutor);
        }
    }

    class BlurBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final String pageKey;

        BlurBitmapTask(String url) {
            this.pageKey = url;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            return blurBitmap(bitmaps);
        }

        private Bitmap blurBitmap(Bitmap[] arr) {
            // Runs on the cached executor, off the UI thread. The two numeric arguments are passed
            // to BitmapUtil.blur exactly as written.
            Bitmap blurBitmap = BitmapUtil.blur(arr[0], 40, 4);
            if (blurBitmap != null) {
                String blurCacheKey = CacheKeys.hash(pageKey) + ".blur";
                // Stored under the raw URL in the data holder, matching the getBitmapByTag lookup
                // in loadBackgroundBlur. It is also stored under the ".blur" key in the memory
                // cache.
                activity.getDataHolder().setTagBitmap(blurBitmap, pageKey);
                MyApplication.instance.memoryCache.putBitmap(blurCacheKey, blurBitmap);
            }
            return blurBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBlurred(bitmap);
        }

        private void onBlurred(Bitmap blurBitmap) {
            if (blurBitmap != null) {
                showBlurBitmap(blurBitmap);
            }
        }
    }

    /**
     * Looks the unblurred bitmap up in the memory cache in the background. A hit is copied into
     * appCache and blurred. A miss goes to loadBlurImage.
     */
    class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String pageKey;
        private final String cacheKey;

        BitmapLoadTask(String url) {
            this.pageKey = url;
            this.cacheKey = CacheKeys.hash(url);
        }

        @Override
        protected Bitmap doInBackground(Void... v) {
            return loadBitmap(v);
        }

        private Bitmap loadBitmap(Void[] v) {
            return MyApplication.instance.memoryCache.getBitmap(cacheKey);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onBitmapLoaded(bitmap);
        }

        private void onBitmapLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                MyApplication.instance.appCache.putBitmap(cacheKey, bitmap);
                new BlurBitmapTask(pageKey).executeOnExecutor(MyApplication.instance.cachedExecutor, bitmap);
            } else {
                // 需要网络加载
                loadBlurImage(pageKey, cacheKey);
            }

        }
    }

    private void loadBlurImage(final String url, final String key) {
        // The image is requested at screen size with center crop. The response is stored unblurred
        // in both caches under the hashed URL and then blurred. Errors are ignored, leaving the
        // current background in place.
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                MyApplication.instance.appCache.putBitmap(key, bitmap);
                MyApplication.instance.memoryCache.putBitmap(key, bitmap);
                new BlurBitmapTask(url).executeOnExecutor(MyApplication.instance.cachedExecutor, bitmap);
            }
        }, DisplayUtil.getScreenWidth(),DisplayUtil.getScreenHeight(), ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        MyApplication.instance.volleyQueue.add(imageRequest);
    }

    private void updateDownloadStates() {
        // Only the primary type syncs download state. For each non-null book in the first series
        // whose type is not 3 and whose downloadStatus is 2, BookManager is asked to sync that
        // book.
        if (!isPrimaryType) {
            return;
        }

        Series firstPage = getFirstPage();

        if (firstPage == null) {
            return;
        }

        for (Book b : firstPage.books) {
            if (b != null && b.type != 3 && b.downloadStatus == 2) {
                BookManager.getInstance().syncBookStatus(b.id, b.type);
            }
        }
    }

    private Series getFirstPage() {

        // Returns the first series of the first book item, or null when either list is empty.
        if (bookSets != null && !bookSets.isEmpty()) {
            BookItem bookItem = bookSets.get(0);
            if (!bookItem.seriesList.isEmpty()) {
                return bookItem.seriesList.get(0);
            }
        }
        return null;
    }

    private Book getCurrentPageItem() {
        Book currentItem = null;
        Series firstPage = getFirstPage();

        if (firstPage == null || firstPage.books.isEmpty()) {
            return null;
        }

        // Clamps the field itself, not a copy. With 3 books and pagerPosition 5, maxPos is 2,
        // pagerPosition becomes 2, and the book at index 2 is returned. Later saves then store 2.
        int maxPos = firstPage.books.size() - 1;
        if (pagerPosition > maxPos) {
            pagerPosition = maxPos;
        }

        currentItem = firstPage.books.get(pagerPosition);

        return currentItem;
    }
}
