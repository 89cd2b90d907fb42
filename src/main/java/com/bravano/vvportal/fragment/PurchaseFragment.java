/*
 * Shows the signed-in member's purchase list in a pull-to-refresh grid and reacts to purchase,
 * download and viewer events. The list itself arrives by local broadcast: the fragment sends
 * "per_get_purchase", and a "per_return_purchase" intent carrying two serialized lists is handed
 * to the adapter in handleIntentData. Network fetches run on the application's network executor
 * and are tagged with fragmentTag so onDestroy can cancel them. The receiver and the handler are
 * created in onCreate and torn down in onDestroy, so they outlive any single view; the adapter
 * exists only after the first onCreateView.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.ShelfTasks;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.list.ScrollPositionFragment;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.PurchaseAdapter;
import com.bravano.vvportal.holder.NoPurchaseHolder;
import com.bravano.vvportal.holder.PurchaseBookHolder;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.AccountWorker;

import java.util.ArrayList;

/**
 * Acts as the refresh listener for the pull layout, as the height source for the empty-purchase
 * holder, and as the action listener for each purchased-book holder.
 */
public class PurchaseFragment extends ScrollPositionFragment implements PullRefreshRecyclerView.OnRefreshListener,
        NoPurchaseHolder.HeightProvider, PurchaseBookHolder.PurchaseActionListener {

    private HostActivity activity;
    private PullRefreshRecyclerView pullRefreshRecyclerView;
    private RecyclerView recyclerView;

    private GridLayoutManager layoutManager;
    private int spanCount;

    private PurchaseReceiver receiver;
    private String fragmentTag;

    private View rootView;
    private View parentView;

    private PurchaseAdapter adapter;
    private Handler handler;

    private PopupFragmentTitle titleBar;

    private BackCallback callback;

    /**
     * Set from the arguments and cleared by the first fetchData call, so only the first automatic
     * fetch bypasses the cache-expiry check.
     */
    private boolean forceGetData;

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a HostActivity, otherwise this cast throws ClassCastException.
        activity = (HostActivity) getActivity();
    }

    /**
     * The flag is stored in the arguments under "forceGetData" and read back in onCreate, so it
     * also survives recreation.
     */
    public static PurchaseFragment newInstance(boolean forceGetData) {
        PurchaseFragment f = new PurchaseFragment();
        Bundle b = new Bundle();
        b.putBoolean("forceGetData", forceGetData);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The class name plus the current time gives each instance its own request tag, which
        // onDestroy uses to cancel this instance's requests.
        fragmentTag = getClass().getSimpleName() + System.currentTimeMillis();
        Bundle bundle = getArguments();
        if (bundle != null) {
            forceGetData = bundle.getBoolean("forceGetData", false);
        }
        // Registered here rather than in onCreateView, so events are handled even while the view
        // is being rebuilt; the adapter null checks elsewhere depend on this order.
        registerReceiver();

        // Built with no explicit looper, so messages run on the thread that calls onCreate. The
        // adapter receives this handler and posts what 0 with an Integer position to refresh a
        // single row.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (adapter != null) {
                    switch (msg.what) {
                        case 0:
                            int position = (Integer) msg.obj;
                            adapter.notifyItemChanged(position);
                            break;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view set-up steps depend on each other's order: initViews finds the widgets that
        // initRecyclerView configures.
        rootView = inflater.inflate(R.layout.fragment_purchase, container, false);
        restoreState(savedInstanceState);
        initViews(rootView);
        initRecyclerView();
        // Asks for the list that is already available, without scrolling, before the network fetch
        // below may refresh it.
        sendGetPurchaseBroadcast(false);
        // An automatic fetch (autoFlag true) with no error toast (refreshFlag false); unless
        // forceGetData is set, it reaches the network only when the cache has expired.
        fetchData(true, false);

        // Touches that no child handles are consumed here, so they do not reach views behind this
        // fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    private void restoreState(Bundle savedInstanceState) {
    }

    private void initViews(View rootView) {
        pullRefreshRecyclerView = (PullRefreshRecyclerView) rootView.findViewById(R.id.ptr_purchase);
        parentView = rootView.findViewById(R.id.ptr_parent);
        recyclerView = (RecyclerView) pullRefreshRecyclerView.getRefreshView();
        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_purchase);
    }

    /**
     * autoFlag selects the cache-expiry check, and refreshFlag decides whether a failure shows the
     * network error. The spinner stops only through finishRefresh or when handleIntentData
     * receives data; success here just passes the result to AccountWorker.
     */
    private void fetchData(final boolean autoFlag, final boolean refreshFlag) {
        if (NetworkApi.isNetworkAvailable() && MyApplication.instance.pushSetting != null) {
            final int userId = MyApplication.instance.pushSetting.memberId;
            // Example: newInstance(true) makes the first automatic call skip the check; a later
            // view rebuild calls with autoFlag true and checkExpired true, so it fetches only if
            // isCacheExpired(5). A pull refresh passes autoFlag false and always fetches.
            final boolean checkExpired = !forceGetData && autoFlag;
            forceGetData = false;
            MyApplication.instance.networkExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!checkExpired || NetworkApi.isCacheExpired(5)) {
                            NetworkApi.getConsumptionRecord(fragmentTag, new ApiCallback() {
                                @Override
                                public void onError() {
                                    // Shows the network error only for a pull refresh; automatic
                                    // fetches fail silently.
                                    finishRefresh(refreshFlag);
                                }

                                @Override
                                public void onSuccess(String result) {
                                    AccountWorker.updateUserData(82, userId, result);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Unexpected failures always show the error, whatever refreshFlag is, and
                        // are posted to the UI thread because this runs on the executor.
                        ErrorLogger.log(e);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                finishRefresh(true);
                            }
                        });
                    }
                }
            });
        } else {
            // With no network or no push settings there is no member id, so the request is skipped
            // and the spinner is stopped.
            finishRefresh(refreshFlag);
        }
    }

    private void requestPurchaseList() {
        sendGetPurchaseBroadcast(false);
    }

    /**
     * Always stops the spinner; the error is shown only when isRefresh is true.
     */
    private void finishRefresh(boolean isRefresh) {
        stopRefreshing();
        if (isRefresh) {
            activity.showNetworkError();
        }
    }

    private void initRecyclerView() {
        titleBar.setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {
            @Override
            public void onTitleBackClick() {
                if (callback != null) callback.onBack();
            }
        });

        // One column on phones; on tablets there are 3 columns in landscape and 2 in portrait.
        spanCount = 1;
        if (DisplayUtil.isPad()) {
            spanCount = DisplayUtil.isLandscape() ? 3 : 2;
        }

        adapter = new PurchaseAdapter(activity, handler, this, this);
        recyclerView.setItemAnimator(new ListItemAnimator());
        layoutManager = new GridLayoutManager(activity, spanCount);
        // View type 0 fills a whole row and every other type takes one cell; for example, in
        // tablet landscape a type-0 row spans 3 and books sit three to a row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int pos) {
                if (adapter.getItemViewType(pos) == 0) {
                    return spanCount;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        pullRefreshRecyclerView.setOnRefreshListener(this);
        // Records the first visible position on each scroll, so handleIntentData can restore it
        // after new data is set.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    setRvPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });
    }

    /**
     * handleIntentData reads the same "bundle_key_whether_scroll_rv" extra from the
     * "per_return_purchase" intent to decide whether to scroll.
     */
    private void sendGetPurchaseBroadcast(boolean scrollRv) {
        Intent intent = new Intent("per_get_purchase");
        intent.putExtra("bundle_key_whether_scroll_rv", scrollRv);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    @Override
    public void onPullProgress(float percent) {
    }

    @Override
    public void onRefresh() {
        // A user pull always reaches the network and reports any failure.
        fetchData(false, true);
    }

    @Override
    public void onRefreshComplete() {

    }

    private void stopRefreshing() {
        if (pullRefreshRecyclerView != null) {
            pullRefreshRecyclerView.refreshComplete();
        }
    }

    /**
     * Stops the spinner before replacing the adapter data. It scrolls only when the intent asks
     * for it or the inherited resetRvPosition is set, and it uses the position kept by the scroll
     * listener.
     */
    private void handleIntentData(Intent intent) {
        stopRefreshing();
        ArrayList dataList = (ArrayList) intent.getSerializableExtra("key_data_frag_data");
        ArrayList detailList = (ArrayList) intent.getSerializableExtra("key_data_frag_data_2");
        boolean scrollRv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        adapter.setData(dataList, detailList);

        if (scrollRv || resetRvPosition) {
            recyclerView.scrollToPosition(consumeRvPosition());
        }
    }

    /**
     * Turns each action string into a key and then dispatches on it. An action that is not listed
     * leaves the key at -1 and matches no case; a download event with no id passes -1 to the
     * adapter.
     */
    class PurchaseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BroadcastUtil.isActivityDestroyed(activity)) {
                String action = intent.getAction();
                int downloadId = intent.getIntExtra("key_download_id", -1);

                int key = -1;
                switch (action) {
                    case "quit_viewer":
                        key = 0;
                        break;
                    case "update_item_success":
                        key = 1;
                        break;
                    case "update_item_list_success":
                        key = 2;
                        break;
                    case "per_return_purchase":
                        key = 3;
                        break;
                    case "has_got_purchase":
                        key = 4;
                        break;
                    case "personal_buy_list_success":
                        key = 5;
                        break;
                    case "personal_buy_list_fail":
                        key = 6;
                        break;
                    case "alipay_success_to_purchase":
                        key = 7;
                        break;
                    case "download_start":
                        key = 8;
                        break;
                    case "download_ok":
                        key = 9;
                        break;
                    case "download_stop":
                        key = 10;
                        break;
                    case "download_error":
                        key = 11;
                        break;
                }

                // Keys 0 and 5 go through requestPurchaseList, which sends the same non-scrolling
                // request as keys 1, 2, 4 and 7. Key 6 stops the spinner and shows the network
                // error.
                switch (key) {
                    case 5:
                    case 0:
                        requestPurchaseList();
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                        sendGetPurchaseBroadcast(false);
                        break;
                    case 3:
                        handleIntentData(intent);
                        break;
                    case 6:
                        finishRefresh(true);
                        break;
                    case 8:
                        adapter.onDownloadStart(downloadId);
                        break;
                    case 9:
                        adapter.onDownloadOk(downloadId);
                        break;
                    case 10:
                    case 11:
                        adapter.onDownloadStop(downloadId);
                        break;
                }
            }
        }
    }

    /**
     * Each of the twelve actions added here has a matching case in PurchaseReceiver.onReceive.
     */
    private void registerReceiver() {
        receiver = new PurchaseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("personal_buy_list_success");
        filter.addAction("personal_buy_list_fail");
        filter.addAction("per_return_purchase");
        filter.addAction("alipay_success_to_purchase");
        filter.addAction("download_start");
        filter.addAction("download_stop");
        filter.addAction("download_error");
        filter.addAction("download_ok");
        filter.addAction("has_got_purchase");
        filter.addAction("quit_viewer");
        filter.addAction("update_item_success");
        filter.addAction("update_item_list_success");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public int getHeight() {
        // Gives the empty-purchase holder this fragment's height; the value is 0 until the root
        // view has been laid out.
        return rootView.getHeight();
    }


    @Override
    public void openBook(View v, PurchaseItem i, int position) {
        // Items of type 1 open straight in the reader; every other type opens its detail page
        // instead.
        if (i.type == 1) {
            BookManager.getInstance().openBookDefault(activity, i.itemId, true, i.companyId, i.companyIdentifier, i.identifier, i.goodsType);
        } else {
            // A BookStoreActivity receives the identifiers needed by its detail overload; any
            // other host gets only the id and page kind 2.
            if (activity instanceof BookStoreActivity) {
                ((BookStoreActivity) activity).openDetail(i.itemId, 2, i.identifier, i.companyId, i.companyIdentifier);
            } else {
                activity.openDetail(i.itemId, 2);
            }
        }
    }

    @Override
    public void downloadBook(View v, PurchaseItem i, int position) {
        // Adding to the shelf needs the member id from the push settings, so the same
        // network-and-settings guard as fetchData applies.
        if (NetworkApi.isNetworkAvailable() && MyApplication.instance.pushSetting != null) {
            BookManager.getInstance().syncMediaBook(i.itemId, i.type, i.goodsType);
            ShelfTasks.addToShelfAsync(MyApplication.instance.pushSetting.memberId, i.itemId, i.type, i.companyId, i.companyIdentifier, i.identifier, null);
        } else {
            activity.showNetworkError();
        }
    }

    @Override
    public void openExpiredBook(View v, PurchaseItem i, int position) {
        // Items with no attached Book or Series, and items of any other class, are ignored.
        if (i.item == null) return;
        if (i.item instanceof Book) {
            Book book = (Book) i.item;
            // The mode decides the action: 2 opens the book, 1 asks the user to log in, and any
            // other value offers the purchase dialog again.
            int displayMode = BookSetUiHelper.resolveDisplayMode(book.chargeType, 1, book.chargeType);
            if (displayMode == 2) {
                openBook(v, i, position);
            } else if (displayMode == 1) {
                activity.showLoginDialog();
            } else {
                activity.showPurchaseDialog(i.itemId, i.type, i.name, i.price, i.companyIdentifier, i.identifier, i.companyId, i.cover);
            }
        } else if (i.item instanceof Series) {
            Series series = (Series) i.item;
            // A series is offered for purchase again only when its sell status is a cancel code
            // and its type is multi-page; otherwise it opens like a normal item.
            if (StateChecks.isCancelCode(series.sellStatus) && StateChecks.isMultiPageType(series.type)) {
                activity.showPurchaseDialog(i.itemId, i.type, i.name, i.price, i.companyIdentifier, i.identifier, i.companyId, i.cover);
            } else {
                openBook(v, i, position);
            }
        }
    }

    public void setCallback(BackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onDestroy() {
        // Cancels only the network requests tagged by this instance, then releases the receiver
        // registered in onCreate.
        MyApplication.instance.cancelRequest(fragmentTag);
        BroadcastUtil.unregisterReceiver(receiver);
        // Drops pending row-change messages, so none reach the adapter after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is null until the first onCreateView, so a start before the view exists
        // skips the refresh.
        if (adapter != null) {
            adapter.refreshItems();
        }
    }
}
