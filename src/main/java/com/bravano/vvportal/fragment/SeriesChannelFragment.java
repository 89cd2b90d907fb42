/*
 * Shows the channels of one page as a pull-to-refresh list that is driven by broadcasts carrying
 * this fragment's requestTag. When the view is created, it first asks for the stored page data
 * with a get_rec_data broadcast and then starts a network fetch. A successful fetch is handed to
 * PageLoader, and a later page_data_success broadcast causes stored data to be requested again. A
 * return_page_data broadcast makes the adapter read the channels from the activity's page cache.
 * Taps that RecAdapter reports back to this fragment are forwarded to the listeners given in
 * setCallbacks, and pagerPositions holds each pager's position by layout id for the adapter.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.callback.OnAlbumClickListener;
import com.bravano.vvportal.callback.OnBookClickListener;
import com.bravano.vvportal.callback.OnCoverListener;
import com.bravano.vvportal.callback.OnGroupClickListener;
import com.bravano.vvportal.callback.PageListener;
import com.bravano.vvportal.control.PageLoader;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.listener.BookBackListener;
import com.bravano.vvportal.listener.OperationListener;
import com.bravano.vvportal.listener.ReadListener;
import com.bravano.vvportal.listener.ScrollListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.RecAdapter;

import java.util.ArrayList;

/**
 * A series that is a channel page of its own (type 14): the channels of its page (series.pageId),
 * read from bookshelf.db and fetched from the server (page type -2, at most hourly unless pulled),
 * shown like a store tab. What is tapped goes to the tab that stacked this page.
 */
public class SeriesChannelFragment extends ChildFragment implements PullRefreshRecyclerView.OnRefreshListener,
        PageListener, OnAlbumClickListener, OnCoverListener, OnBookClickListener, OnGroupClickListener, CategoryCallback {

    /**
     * Read from the arguments in onCreate; its pageId is copied into pageId, which keys the
     * database request, the expiry check, the fetch and the page-cache lookup.
     */
    private Series series;
    private int pageId;

    /**
     * The tap handlers below use these listeners without a null check, except where finishRefresh
     * checks childFragmentListener, so setCallbacks must run before the adapter can report a tap.
     */
    private ScrollListener scrollListener;
    private CategoryCallback categoryCallback;
    private ReadListener readListener;
    private ChildFragmentListener childFragmentListener;
    private OperationListener operationListener;

    private PullRefreshRecyclerView refreshView;
    private RecAdapter adapter;
    /**
     * Maps layoutId to a pager position. It is filled by savePagerPosition and handed to
     * RecAdapter, and being final, the same instance is what the adapter holds.
     */
    private final SparseIntArray pagerPositions = new SparseIntArray();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it can receive before the view
     * exists; ChannelReceiver guards against that with the adapter null check.
     */
    private ChannelReceiver receiver;

    /**
     * Stores item, series and time under "item", "series" and "tag"; onCreate in this class reads
     * only "series".
     */
    public static SeriesChannelFragment newInstance(BookItem item, Series series, long time) {
        SeriesChannelFragment fragment = new SeriesChannelFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        bundle.putSerializable("series", series);
        bundle.putLong("tag", time);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallbacks(BackCallback backCallback, ScrollListener scrollListener, CategoryCallback categoryCallback,
                             ReadListener readListener, ChildFragmentListener childFragmentListener,
                             OperationListener operationListener, BookBackListener bookBackListener) {
        // backCallback is the field inherited from ChildFragment; the other listeners are fields
        // of this class.
        this.backCallback = backCallback;
        this.scrollListener = scrollListener;
        this.categoryCallback = categoryCallback;
        this.readListener = readListener;
        this.childFragmentListener = childFragmentListener;
        this.operationListener = operationListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "series" argument must be present, or series.pageId on the next line throws.
        series = (Series) getArguments().getSerializable("series");
        pageId = series.pageId;

        receiver = new ChannelReceiver();
        IntentFilter filter = new IntentFilter();
        // The three actions are suffixed with requestTag, so the receiver only matches broadcasts
        // that carry this instance's tag.
        filter.addAction("return_page_data" + requestTag);
        filter.addAction("page_data_success" + requestTag);
        filter.addAction("page_data_fail" + requestTag);
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_series_channel, container, false);
        setupTitleBar(root, (SuperTitleBar) root.findViewById(R.id.stb_series_channel), series.name, null);

        refreshView = (PullRefreshRecyclerView) root.findViewById(R.id.ptr_series_channel);
        refreshView.setOnRefreshListener(this);
        RecyclerView recyclerView = refreshView.getRefreshView();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new ListItemAnimator());
        // The fragment itself is passed for all six listener parameters, so every tap RecAdapter
        // reports comes back to the methods below.
        adapter = new RecAdapter(pageId, activity, refreshView, false, false, false, pagerPositions,
                this, this, this, this, this, this);
        recyclerView.setAdapter(adapter);

        // Stored data is asked for first, so a saved page can show before any network answer. The
        // fetch that follows uses the one-hour expiry check.
        requestPageData();
        fetchPageData(true);
        return root;
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Asks the data holder for the page's channels; they come back as return_page_data + tag.
     */
    private void requestPageData() {
        Intent intent = new Intent("get_rec_data");
        // The extra set to true asks the data holder for database data.
        intent.putExtra("bundle_key_whether_get_db_data", true);
        intent.putExtra("bundle_key_page_data_page_volley_tag", requestTag);
        intent.putExtra("bundle_key_page_data_id", pageId);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * With checkExpired the page is fetched only when its last fetch is over an hour old.
     */
    private void fetchPageData(final boolean checkExpired) {
        if (!NetworkApi.isNetworkAvailable()) {
            // With no network, a running refresh is stopped and nothing is fetched; the stored
            // data from requestPageData is all that shows.
            finishRefresh();
            return;
        }
        // The expiry check and the request run on the application's network executor, which is why
        // finishRefresh posts its work to the UI thread.
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A pull passes false and always fetches. The first load passes true and
                    // fetches only if the page type -2 cache for pageId has expired; if it is
                    // still fresh, it goes straight to finishRefresh.
                    if (!checkExpired || NetworkApi.isCacheExpiredFor(-2, pageId)) {
                        NetworkApi.getPageData(requestTag, pageId, new ApiCallback() {
                            @Override
                            public void onError() {
                                finishRefresh();
                            }

                            @Override
                            public void onSuccess(String response) {
                                // The response is handed to PageLoader with the same type, page
                                // and tag. The receiver then waits for page_data_success or
                                // page_data_fail with this tag.
                                PageLoader.getInstance().loadPage(response, -2, pageId, requestTag);
                            }
                        });
                    } else {
                        finishRefresh();
                    }
                } catch (Exception e) {
                    // Any exception from the check or from starting the request is logged, and the
                    // refresh is ended so the spinner cannot stay up.
                    ErrorLogger.log(e);
                    finishRefresh();
                }
            }
        });
    }

    private void finishRefresh() {
        // Posted to the UI thread because callers include the network executor and the API
        // callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onRefreshFinished is only raised when a refresh was showing. For example, the
                // first load with a fresh cache runs this without notifying the listener.
                if (refreshView != null && refreshView.isRefreshing()) {
                    refreshView.refreshComplete();
                    if (childFragmentListener != null) childFragmentListener.onRefreshFinished();
                }
            }
        });
    }

    class ChannelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts once the activity is destroyed, or before onCreateView has built
            // the adapter.
            if (BroadcastUtil.isActivityDestroyed(activity) || adapter == null) return;
            String action = intent.getAction();
            if (action.equals("return_page_data" + requestTag)) {
                // The channels are taken from the host's page cache rather than from the intent,
                // so the host must be a BookStoreActivity. A null list becomes an empty one and
                // clears the adapter.
                ArrayList<BookItem> channels = ((BookStoreActivity) activity).getPageDataCache().getPageBooks(pageId);
                adapter.setData(channels != null ? channels : new ArrayList<BookItem>(),
                        intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false));
                finishRefresh();
            } else if (action.equals("page_data_success" + requestTag)) {
                // New server data has been stored, so stored data is requested again, and the
                // fresh list arrives as return_page_data.
                requestPageData();
            } else {
                // The only other registered action is page_data_fail, which just ends the refresh.
                finishRefresh();
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull always fetches, skipping the one-hour check.
        fetchPageData(false);
    }

    @Override
    public void onScaleChanged(float scale) {
    }

    @Override
    public void onJournalPageChanged(int journalWidgetItemId, boolean isLastJournalPage) {
    }

    @Override
    public void savePagerPosition(int position, int layoutId) {
        // Keyed by layoutId, so a later save for the same layout replaces the earlier position.
        pagerPositions.put(layoutId, position);
    }

    @Override
    public void onAlbumClick(Book book) {
        // An album tap is handled the same way as a cover tap.
        readListener.onCoverClick(book);
    }

    @Override
    public void onCoverClick(Book book) {
        readListener.onCoverClick(book);
    }

    @Override
    public void onGroupClick(BookItem bookItem, BookGroup bookGroup) {
        scrollListener.onGroupClick(bookItem, bookGroup);
    }

    @Override
    public void onDetailClick(BookItem bookItem) {
        // Opens the first series of the item, and does nothing when it has none; seriesList must
        // not be null.
        if (!bookItem.seriesList.isEmpty()) {
            childFragmentListener.onChildPageClick(bookItem, bookItem.seriesList.get(0), false);
        }
    }

    @Override
    public void onPageClick(BookItem bookItem, Series series) {
        childFragmentListener.onChildPageClick(bookItem, series, false);
    }

    @Override
    public void onLinkClick(LinkItem linkItem) {
        // Links and bookmarks both go to the same onBookmarkClick.
        operationListener.onBookmarkClick(linkItem);
    }

    @Override
    public void onBookmarkClick(LinkItem linkItem) {
        operationListener.onBookmarkClick(linkItem);
    }

    @Override
    public void onCategoryClick(int type, String title, int id, String identifier, BookItem bookItem) {
        // Passes every argument through unchanged to the categoryCallback from setCallbacks.
        categoryCallback.onCategoryClick(type, title, id, identifier, bookItem);
    }
}
