/*
 * Shows one page's book items in a pull-to-refresh RecyclerView and keeps them current through
 * local broadcasts. loadData asks for the stored page with a "get_rec_data" broadcast and, on a
 * background executor, fetches fresh data when the cache has expired. Replies come back as actions
 * suffixed with pageVolleyTag, and handleReturnPageData then reads the page from the activity's
 * cache into the adapter. The receiver also reloads on login, logout and item-update events.
 * Subclasses supply the adapter, the root and search fragments and the title option. They need
 * setPageParams, bindViews and loadPagerPositions done before initRecyclerView, because
 * createAdapter receives pageId and ChildStackFragment's adapter takes refreshView and
 * pagerPositions.
 */
package com.bravano.vvportal.fragment.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.PageListener;
import com.bravano.vvportal.customview.commontitlebar.OnTitleClickListener;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.control.PageLoader;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.RecAdapter;

import java.util.ArrayList;

public abstract class RecyclerListFragment extends ScrollPositionFragment implements PullRefreshRecyclerView.OnRefreshListener, PageListener {
    protected SuperTitleBar titleBar;
    protected PullRefreshRecyclerView refreshView;
    protected RecAdapter adapter;
    /**
     * Per-instance tag that suffixes the page broadcast actions, keys the cached pager positions
     * and names the requests cancelled in onDestroy. It survives recreation through the saved
     * state.
     */
    protected String pageVolleyTag;
    /**
     * Pager position per layout id, filled by savePagerPosition and kept in the activity's page
     * data cache under pageVolleyTag.
     */
    protected SparseIntArray pagerPositions;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set in onCreate from appInfo.appType: 1, 4, and either 3 or 5.
     */
    protected boolean isTypeOne, isTypeFour, isTypeThreeOrFive;
    public boolean journalWithSeries, journal, journalLastPage;
    protected BookStoreActivity activity;
    private int pageId;
    private int pageType;
    /**
     * Set by setPageParams for pageId 1 and 3; these pages skip the follow-up expiry fetch and
     * track the last journal page.
     */
    private boolean isPageTypeOne, isPageTypeThree;
    private ActionReceiver receiver;

    protected abstract RecAdapter createAdapter(int pageId);

    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the activity is gone are dropped.
            if (BroadcastUtil.isActivityDestroyed(activity)) {
                return;
            }

            String action = intent.getAction();

            // Events that may change stored items re-request the stored page without clearing
            // pager positions or scrolling.
            if (action.equals("quit_viewer") || action.equals("has_get_book_detail") || action.equals("update_item_success") || action.equals("update_item_list_success") || action.equals("quit_service_activity")) {
                // a list update for this page itself needs no reload
                if (action.equals("update_item_list_success") && intent.getIntExtra("bundle_key_page_data_id", -1) == pageId) {
                    return;
                }

                sendRecDataBroadcast(true, false, false);
            } else if (action.equals("page_data_success" + pageVolleyTag)) {
                // A successful fetch resets to the top and asks for data with pager positions
                // cleared and scrolling on, so the reply scrolls the list to its first item if it
                // already held data.
                setRvPosition(0);

                sendRecDataBroadcast(true, true, true);

                BroadcastUtil.sendRecRefresh();

            } else if (action.equals("page_data_fail" + pageVolleyTag)) {
                onLoadFailed();
            } else if (action.equals("return_page_data" + pageVolleyTag)) {
                handleReturnPageData(intent);
            } else if (action.equals("login_success") || action.equals("logout_success")) {
                // Same reload as a successful fetch, but without the refresh broadcast.
                reloadData();
            }
        }
    }

    /**
     * Applies a stored-page reply, using the same flag keys that sendRecDataBroadcast puts into
     * its request.
     */
    private void handleReturnPageData(Intent intent) {
        boolean clearPagerPositions = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean scrollRv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        ArrayList<BookItem> bookList = activity.getPageDataCache().getPageBooks(pageId);

        if (bookList == null) {
            // A missing page is treated as empty, which clears the adapter and both journal flags.
            bookList = new ArrayList<>();
        }

        finishRefresh();

        // Checked before setData, so the requested scroll applies only when the adapter already
        // held items; a first fill scrolls only if resetRvPosition is set.
        scrollRv = adapter.getDataSize() != 0 && scrollRv;

        // The flags must be updated before updateRefreshIntercept reads journal.
        updateJournalFlags(bookList);
        updateRefreshIntercept();

        adapter.setData(bookList, clearPagerPositions);

        if (scrollRv || resetRvPosition) {
            // consumeRvPosition clears resetRvPosition, so a restored position is applied only
            // once.
            recyclerView.scrollToPosition(consumeRvPosition());
        }

        // Pages with id 1 or 3 skip the cache-expiry fetch after each data return.
        if (!isPageTypeOne && !isPageTypeThree) {
            fetchPageData(true);
        }
    }

    private void onLoadFailed() {
        // Also reached from the executor thread in fetchPageData, so the work is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onPageDataFailed();
                finishRefresh();
            }
        });
    }

    @Override
    public void onScaleChanged(float v) {

    }

    @Override
    public void onJournalPageChanged(int journalWidgetItemId, boolean isLastJournalPage) {
        // Only pages 1 and 3 record the last-journal-page state and show navigation here.
        if (isPageTypeOne || isPageTypeThree) {
            journalLastPage = isLastJournalPage;
            activity.setNavigationVisible(true);
        }
    }

    @Override
    public void savePagerPosition(int position, int layoutId) {
        // A later position for the same layout id overwrites the earlier one.
        pagerPositions.put(layoutId, position);
    }

    /**
     * Asks the data fragment for the page as stored, then fetches it from the server when its
     * cache has expired.
     */
    protected void loadData(Bundle savedInstanceState) {
        sendRecDataBroadcast(true, false, false);
        fetchPageData(true);
    }

    private void finishRefresh() {
        // Clears the app-wide flag that onRefresh sets, on both success and failure paths.
        MyApplication.instance.isRefreshing = false;
        // refreshView is set only by bindViews.
        if (refreshView != null) {
            refreshView.refreshComplete();
        }
    }

    private void registerReceiver() {
        receiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();

        // The first three actions carry pageVolleyTag, so each fragment hears only replies for its
        // own page.
        filter.addAction("return_page_data" + pageVolleyTag);
        filter.addAction("page_data_success" + pageVolleyTag);
        filter.addAction("page_data_fail" + pageVolleyTag);
        filter.addAction("has_get_book_detail");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("quit_viewer");
        filter.addAction("update_item_success");
        filter.addAction("update_item_list_success");
        filter.addAction("quit_service_activity");

        BroadcastUtil.registerReceiver(receiver, filter);
    }

    private void reloadData() {
        setRvPosition(0);
        sendRecDataBroadcast(true, true, true);
    }

    protected void setupListeners(View contentView) {
        refreshView.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // findFirstVisibleItemPosition gives -1 when nothing is visible; setRvPosition
                    // ignores it and keeps the last real position.
                    setRvPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        titleBar.setTitleClickListener(new OnTitleClickListener() {
            @Override
            public void onReturnClick() {
                activity.goBack();
            }

            @Override
            public void onMessageClick() {
                openRootFragment();
            }

            @Override
            public void onOptionClick() {
                onTitleOptionClick();
            }

            @Override
            public void onSearchClick() {
                showChildFragment(null);
            }
        });

        // swallow touches so they do not reach views underneath
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected abstract void openRootFragment();

    protected abstract void onTitleOptionClick();

    protected abstract void showChildFragment(String keywords);

    protected void bindViews(View contentView, int refreshRvViewId, int titleBarId) {
        refreshView = (PullRefreshRecyclerView) contentView.findViewById(refreshRvViewId);
        // The RecyclerView is the inner view of the refresh layout. bindViews must run before
        // setupListeners and initRecyclerView, which use these fields.
        recyclerView = (RecyclerView) refreshView.getRefreshView();
        titleBar = (SuperTitleBar) contentView.findViewById(titleBarId);
    }

    @Override
    public void onRefresh() {
        MyApplication.instance.isRefreshing = true;
        // Passing false skips the expiry check, so a pull always fetches.
        fetchPageData(false);
    }

    @Override
    public void onRefreshComplete() {

    }

    protected void loadPagerPositions() {
        // Finds positions saved under the same tag by onSaveInstanceState; a fresh tag finds none
        // and starts with an empty array.
        pagerPositions = activity.getPageDataCache().getPagerPositionsByTag(pageVolleyTag);
        if (pagerPositions == null) {
            pagerPositions = new SparseIntArray();
        }
    }

    protected void updateRefreshIntercept() {
        // Journal pages turn interception off; all other pages turn it on.
        if (journal) {
            refreshView.setPTRRecyclerViewIntercept(false);
        } else {
            refreshView.setPTRRecyclerViewIntercept(true);
        }
    }


    protected void initRecyclerView() {
        // createAdapter receives pageId, so setPageParams must already have run.
        adapter = createAdapter(pageId);

        recyclerView.setItemAnimator(new ListItemAnimator());

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sets journal when the first item's type is 15. It sets journalWithSeries when the last
     * series in that item's list has type 14, or, if not and the list holds more than one series,
     * when the first does. Example: series types [14, 2] give both flags true; [2] gives journal
     * only; an empty book list clears both.
     */
    public void updateJournalFlags(ArrayList<BookItem> bookList) {
        journalWithSeries = false;
        journal = false;

        if (!bookList.isEmpty()) {
            BookItem bookItem = bookList.get(0);
            if (bookItem.type == 15) {
                journal = true;

                if (!bookItem.seriesList.isEmpty()) {
                    Series series = bookItem.seriesList.get(bookItem.seriesList.size() - 1);
                    if (series != null && series.type == 14) {
                        journalWithSeries = true;
                    } else if (bookItem.seriesList.size() > 1) {
                        Series firstSeries = bookItem.seriesList.get(0);
                        if (firstSeries != null && firstSeries.type == 14) {
                            journalWithSeries = true;
                        }
                    }
                }
            }
        }
    }

    protected void fetchPageData(final boolean checkIsCacheExpired) {
        if (NetworkApi.isNetworkAvailable()) {
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With checkIsCacheExpired false the result is true at once. Otherwise
                        // page type -2 checks expiry per page id, and other types check it per
                        // page type.
                        boolean isCacheExpired = pageType == -2 ? (!checkIsCacheExpired || NetworkApi.isCacheExpiredFor(pageType, pageId)) : (!checkIsCacheExpired || NetworkApi.isCacheExpired(pageType));

                        if (isCacheExpired) {
                            NetworkApi.getPageData(pageVolleyTag, pageId, new ApiCallback() {
                                //刷新失败
                                @Override
                                public void onError() {
                                    onLoadFailed();
                                }

                                //加载数据
                                @Override
                                public void onSuccess(String jsonData) {
                                    // Hands the JSON to PageLoader along with the same tag that
                                    // suffixes this fragment's receiver actions.
                                    PageLoader.getInstance().loadPage(jsonData, pageType, pageId, pageVolleyTag);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception during the check or the request counts as a load failure
                        // and is logged.
                        onLoadFailed();
                        ErrorLogger.log(e);
                    }
                }
            });
        } else {
            // Without a network the failure is reported at once and no work is queued.
            onLoadFailed();
        }
    }

    protected void sendRecDataBroadcast(boolean getDbData, boolean clearPagerPositions, boolean scrollRv) {
        // Carries the same flag keys that handleReturnPageData reads, plus the page id that the
        // receiver compares for list updates.
        Intent intent = new Intent("get_rec_data");
        intent.putExtra("bundle_key_whether_get_db_data", getDbData);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", clearPagerPositions);
        intent.putExtra("bundle_key_whether_scroll_rv", scrollRv);
        intent.putExtra("bundle_key_page_data_page_volley_tag", pageVolleyTag);
        intent.putExtra("bundle_key_page_data_id", pageId);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    @Override
    protected void onContextAttached(Context context) {
        // The cast throws if the host is not a BookStoreActivity.
        activity = (BookStoreActivity) getActivity();
    }

    protected void setPageParams(int id, int type) {
        pageId = id;
        pageType = type;

        isPageTypeOne = (pageId == 1);
        isPageTypeThree = (pageId == 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTypeOne = MyApplication.instance.appInfo.appType == 1;
        isTypeFour = MyApplication.instance.appInfo.appType == 4;
        isTypeThreeOrFive = (MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5);

        // restoreState must precede registerReceiver, because the filter's actions are built from
        // pageVolleyTag.
        restoreState(savedInstanceState);

        registerReceiver();
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // New instances get the class name plus the current time; restored ones reuse the
            // saved tag, so cached pager positions and broadcast actions still match.
            pageVolleyTag = getClass().getSimpleName() + System.currentTimeMillis();
        } else {
            pageVolleyTag = savedInstanceState.getString("key_frag_volley_tag");

            journalWithSeries = savedInstanceState.getBoolean("KEY_JOURNAL_WITH_SERIES", false);
            journal = savedInstanceState.getBoolean("KEY_JOURNAL", false);
            journalLastPage = savedInstanceState.getBoolean("KEY_JOURNAL_LAST_PAGE", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastUtil.unregisterReceiver(receiver);

        // Requests still in flight under this page's tag are cancelled.
        MyApplication.instance.cancelRequest(pageVolleyTag);

        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", pageVolleyTag);
        outState.putBoolean("KEY_JOURNAL_WITH_SERIES", journalWithSeries);
        outState.putBoolean("KEY_JOURNAL_LAST_PAGE", journalLastPage);
        outState.putBoolean("KEY_JOURNAL", journal);

        // Pager positions go into the activity's cache rather than the bundle, keyed by the tag
        // that restoreState brings back.
        activity.getPageDataCache().putPagerPositions(pageVolleyTag, pagerPositions);
    }

    @Override
    public void onStart() {
        super.onStart();
        // adapter stays null until initRecyclerView runs.
        if (adapter != null) {
            adapter.start();
            adapter.refresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stop();
        }
    }
}
