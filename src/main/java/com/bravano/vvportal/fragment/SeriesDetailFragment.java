/*
 * Shows one series' detail in a grid list and keeps it current through local broadcasts. onCreate
 * reads the id, identifier and title arguments. It then builds requestTag from the class name plus
 * the "tag" time and registers a receiver; the receiver's two tag-suffixed actions carry the
 * results of this fragment's own requests. onCreateView binds the views and builds the adapter,
 * then either requests the detail or redraws a detail restored from saved state. Results reach the
 * fragment only as broadcasts: flag 21 for the detail load and flag 22 for the collect request,
 * while app-wide actions for login, logout, collect, payment and viewer exit trigger reloads or
 * local state changes. onDestroy cancels requests under requestTag and unregisters the receiver.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.entity.SeriesResult;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.ItemAdapter;
import com.bravano.vvportal.recyclerview.holder.PurchaseHolder;
import com.bravano.vvportal.display.DisplayUtil;

public class SeriesDetailFragment extends BaseFragment implements View.OnClickListener, PurchaseHolder.PurchaseListener {
    //activity
    private BookStoreActivity activity;

    // current spanCount
    private int spanCount;
    // adapter
    private ItemAdapter adapter;
    // current series detail
    private SeriesResult detail;

    // 是否需要刷新
    private boolean needRefresh;

    // itemId identifier title
    private int itemId;
    /**
     * identifier and title come from the arguments, or "" when there are none; markPurchased later
     * replaces title with the series name.
     */
    private String identifier;
    private String title;

    // view
    private SuperTitleBar titleBar;
    private RecyclerView recyclerView;
    private View errorView;

    // interface
    private DetailIntroCallback navigationListener;
    private BookmarkCallback bookmarkCallback;
    private BackCallback backCallback;
    // view
    private View collectButton;

    // volley tag
    private String requestTag;
    // broadcast receiver
    private SeriesActionReceiver receiver;

    /**
     * time is stored as "tag" and becomes the suffix of requestTag, so instances created at
     * different times listen for different "detail_success"/"detail_fail" actions.
     */
    public static SeriesDetailFragment newInstance(int seriesId, String identifier, String title, long time) {
        SeriesDetailFragment itemDetailFragment = new SeriesDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", seriesId);
        bundle.putString("identifier", identifier);
        bundle.putString("title", title);
        bundle.putLong("tag", time);
        itemDetailFragment.setArguments(bundle);
        return itemDetailFragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BookStoreActivity or this cast fails; openPayment, openItem,
        // showToast and showNetworkError are all called on it.
        activity = (BookStoreActivity) getActivity();
    }

    /////////////////////////// setup ///////////////////////////////
    private void setupRecyclerView() {
        //title
        refreshTitle();
        // refreshTitle above needs titleBar, so bindViews must run before this method. Phones get
        // one column; on a pad, landscape gives 3 columns and portrait 2.
        spanCount = 1;

        if (DisplayUtil.isPad()) {
            spanCount = DisplayUtil.isLandscape() ? 3 : 2;
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 fill the whole row and the others take one column each;
                // with spanCount 3, a type 0 item sits alone and other items go three to a row.
                return adapter.getItemViewType(position) == 0 ? spanCount : 1;
            }
        });

        // The adapter starts with no detail, which arrives later through refreshDetailView.
        // navigationListener is passed only once here, so setCallbacks must run before the view is
        // created.
        adapter = new ItemAdapter(activity, null, navigationListener, this);

        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    //////////////////////// refresh ////////////////////////
    private void changeDetailState(int state) {
        // A state change is drawn by resending the whole detail to the adapter, so the detail must
        // already be loaded.
        detail.collectState = state;
        refreshDetailView();
    }

    private void updateDetailFromIntent(Intent it) {
        SeriesResult newDetail = (SeriesResult) it.getSerializableExtra("key_worker_data");
        // Only a result with status 1 replaces the detail; any other status leaves the current
        // detail and view unchanged and shows no error view.
        if (newDetail.status == 1) {
            detail = newDetail;
            refreshDetailView();
        }
    }

    ////////////////////////////////////////////////////////////////
    // setup
    private void restoreDetail(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the detail saved by onSaveInstanceState, so onCreateView can redraw it
            // without a new request.
            detail = (SeriesResult) savedInstanceState.getSerializable("KEY_DETAIL_OBJ");
        }
    }

    private void setListeners() {
        errorView.setOnClickListener(this);
        titleBar.setTitleClickListener(new TitleClickListener() {
            @Override
            public void onLeftClick() {
                // Both callbacks are read at click time, so setCallbacks must have run before the
                // title bar is clicked.
                backCallback.onBack();
            }

            @Override
            public void onRightClick() {
                bookmarkCallback.openSearch();
            }
        });
    }

    private void bindViews(View layout) {
        recyclerView = (RecyclerView) layout.findViewById(R.id.rv_series_detail);
        errorView = layout.findViewById(R.id.rl_book_detail_cry);
        titleBar = (SuperTitleBar) layout.findViewById(R.id.stb_series_detail);
    }

    private void refreshTitle() {
        titleBar.setTitle(title);
    }

    private void refreshDetailView() {
        // A null detail means nothing has loaded or been restored, so the error view is shown
        // instead of an empty list.
        if (detail == null) {
            showErrorView();
        } else {
            errorView.setVisibility(View.GONE);
            adapter.setSeriesDetail(detail);
        }
    }

    private void requestDetail() {
        // Needs both a network and pushSetting, since pushSetting.memberId goes into the load step.
        // Without either, the error view shows at once.
        if (NetworkApi.isNetworkAvailable() && MyApplication.instance.pushSetting != null) {
            int memberId = MyApplication.instance.pushSetting.memberId;
            // The response is not parsed here. On success it goes to loadSeriesAsync with flag 21,
            // and the parsed detail comes back as a "detail_success" plus requestTag broadcast for
            // the receiver. onError only shows the error view.
            BookTaskHelper.requestWithCallback(false, itemId, identifier, requestTag, new ApiCallback() {
                @Override
                public void onError() {
                    showErrorView();
                }

                @Override
                public void onSuccess(String response) {
                    BookTaskHelper.loadSeriesAsync(requestTag, 21, response, memberId);
                }
            });
        } else {
            showErrorView();
        }
    }

    private void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
    }

    // 注册广播接收器
    private void registerBroadcastReceiver() {
        // The first two actions carry the requestTag suffix, so only this fragment's own request
        // results match them; the other actions are app-wide.
        receiver = new SeriesActionReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("detail_success" + requestTag);
        intentFilter.addAction("detail_fail" + requestTag);
        intentFilter.addAction("login_success");
        intentFilter.addAction("logout_success");
        intentFilter.addAction("series_detail_del_coll_success");
        intentFilter.addAction("series_detail_add_coll_success");
        intentFilter.addAction("pay_frag_get_series_success");
        intentFilter.addAction("series_pay_success");
        intentFilter.addAction("has_got_purchase");
        intentFilter.addAction("quit_viewer");

        BroadcastUtil.registerReceiver(receiver, intentFilter);
    }

    // 标记该系列为已购买
    private void markPurchased() {
        // Sets payStatus to 2 and collectState to 1 together, then takes the title from the series
        // name and redraws both the title bar and the list.
        detail.series.payStatus = 2;
        detail.collectState = 1;
        title = detail.series.name;
        refreshTitle();
        refreshDetailView();
    }

    // 重新加载详情
    private void reloadDetail() {
        // Goes through requestDetail, so it also falls back to the error view when there is no
        // network or no pushSetting.
        requestDetail();
    }

    // 开始购买
    private void startPurchase() {
        // 有网络时进入购买
        if (NetworkApi.isNetworkAvailable())
            activity.openPayment(detail.series.id, 2, -1, detail.series.name, detail.series.companyIdentifier, detail.series.identifier, detail.series.companyId, detail.series.cover);
        else {
            //否则显示连接错误视图
            activity.showNetworkError();
        }
    }

    /////////////////////////// listener ///////////////////////////////
    public void setCallbacks(DetailIntroCallback callback, BookmarkCallback bookmarkCallback, BackCallback backCallback) {
        this.navigationListener = callback;
        this.bookmarkCallback = bookmarkCallback;
        this.backCallback = backCallback;
    }

    /////////////////////////// LifeCycle ///////////////////////////////
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Repeated clicks are dropped while ScreenUtils.isThrottled() reports true.
        if (ScreenUtils.isThrottled()) return;
        switch (v.getId()) {
            case R.id.rl_book_detail_cry:
                if (NetworkApi.isNetworkAvailable()) {
                    // Hides the error view before retrying; a failed retry shows it again through
                    // showErrorView.
                    activity.showToast(R.string.sts_14036);
                    errorView.setVisibility(View.GONE);
                    requestDetail();
                } else {
                    activity.showNetworkError();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            itemId = arg.getInt("id");
            identifier = arg.getString("identifier");
            title = arg.getString("title");
        } else {
            // Without arguments itemId is -1, which makes onCreateView skip both the request and
            // the redraw.
            itemId = -1;
            identifier = "";
            title = "";
        }

        if (savedInstanceState == null) {
            // On first creation the tag time comes from the "tag" argument, or from the current
            // time when there are no arguments. A recreated fragment reuses the saved tag, so the
            // registered action names keep the same suffix.
            long time = arg != null ? arg.getLong("tag") : System.currentTimeMillis();
            requestTag = getClass().getSimpleName() + time;
        } else {
            requestTag = savedInstanceState.getString("key_frag_volley_tag");
        }

        // Registered only after requestTag is set, because two of the action names are built from
        // it.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_series_detail, container, false);

        // restoreDetail runs before the adapter exists; the restored detail reaches the adapter
        // only through refreshDetailView below.
        restoreDetail(savedInstanceState);

        bindViews(layout);

        setupRecyclerView();

        setListeners();

        // A fresh fragment requests the detail. A recreated one only redraws the saved detail,
        // which shows the error view if none was saved.
        if (itemId != -1) {
            if (savedInstanceState == null) {
                requestDetail();
            } else {
                refreshDetailView();
            }
        }

        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the root, so touches on empty areas are
                // not passed to views beneath this layout.
                return true;
            }
        });
        return layout;
    }

    @Override
    public void onDestroy() {
        // Cancels requests under this fragment's tag and stops the receiver, so their result
        // broadcasts are no longer handled here.
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);

        // Drops the reference to the collect view held since onCollectClick.
        collectButton = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tag is saved with the detail so that onCreate rebuilds the same action names after
        // recreation.
        outState.putSerializable("KEY_DETAIL_OBJ", detail);
        outState.putString("key_frag_volley_tag", requestTag);
    }

    /////////////////////////// item callback ///////////////////////////////
    @Override
    public void onCollectClick(View view) {
        // Does nothing without pushSetting, because memberId is needed. The clicked view stays
        // unclickable until a flag 22 "detail_fail" broadcast re-enables it; on success it stays
        // disabled and the list is redrawn. The record uses itemId with type 2 and reads
        // detail.series, so the detail must be loaded.
        if (MyApplication.instance.pushSetting != null) {
            collectButton = view;
            view.setClickable(false);
            BookTaskHelper.addRecordAsync(requestTag, 22,
                    MyApplication.instance.pushSetting.memberId, itemId, 2,
                    detail.series.companyId, detail.series.companyIdentifier, detail.series.identifier);
        }
    }

    @Override
    public void onActionSelected(View view, SeriesResult series, int type) {
        // The series argument is unused; both branches act on the fragment's own detail.
        if (type == 2)  //购买
            startPurchase();
        else {
            activity.openItem(detail.series.id, detail.series.payStatus, detail.series.companyId, detail.series.companyIdentifier, detail.series.identifier);
        }
    }
    /////////////////////////// inner class ///////////////////////////////
    class SeriesActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored once the host activity is reported destroyed.
            if (!BroadcastUtil.isActivityDestroyed(activity)) {
                String action = intent.getAction();
                // flag names the request a tag-suffixed result belongs to: 21 is the load from
                // requestDetail and 22 the collect request from onCollectClick. A missing flag
                // gives -1, which matches neither.
                int flag = intent.getIntExtra("key_worker_flag", -1);
                // 系列详情获取成功广播
                if (action.equals("detail_success" + requestTag)) {
                    if (flag == 21) {
                        updateDetailFromIntent(intent);
                    } else if (flag == 22) {
                        // A successful collect sets collectState to 1 locally instead of
                        // reloading.
                        activity.showToast(R.string.sts_11018);
                        changeDetailState(1);
                    }
                } else if (action.equals("detail_fail" + requestTag)) {
                    if (flag == 21) {
                        showErrorView();
                    } else if (flag == 22) {
                        activity.showToast(R.string.sts_11019);
                        if (collectButton != null) collectButton.setClickable(true);
                    }
                } else if (action.equals("login_success")) {
                    // Login and logout both reload, since the request reads the current
                    // pushSetting.memberId.
                    reloadDetail();
                } else if (action.equals("logout_success")) {
                    reloadDetail();
                } else if (action.equals("series_detail_del_coll_success")) {
                    // Reacts only when the broadcast's item id matches this series, once its detail
                    // is loaded. The id is -1 when the extra is absent.
                    if (detail != null && intent.getIntExtra("key_detail_item_id", -1) == detail.series.id)
                        changeDetailState(0);
                } else if (action.equals("series_detail_add_coll_success")) {
                    if (detail != null && intent.getIntExtra("key_detail_item_id", -1) == detail.series.id)
                        changeDetailState(1);
                } else if (action.equals("series_pay_success")) {
                    // Uses the same item id check as the collect actions above.
                    if (detail != null && intent.getIntExtra("key_detail_item_id", -1) == detail.series.id)
                        markPurchased();
                } else if (action.equals("pay_frag_get_series_success")) {
                    SeriesResult seriesResult = (SeriesResult) intent.getSerializableExtra("key_worker_data");
                    // Unlike the checks above, this compares against itemId from the arguments, so
                    // it works even before the detail has loaded.
                    if (seriesResult != null && seriesResult.series.id == itemId) {
                        boolean needGetBookItem = intent.getBooleanExtra("key_worker_data_2", false);
                        // When key_worker_data_2 is true the detail reloads at once; otherwise
                        // needRefresh defers the reload to the next "quit_viewer" broadcast.
                        if (needGetBookItem)
                            reloadDetail();
                        else
                            needRefresh = true;
                    }
                } else if (action.equals("has_got_purchase")) {
                    reloadDetail();
                } else if (action.equals("quit_viewer")) {
                    if (needRefresh) {
                        //重新获取系列详情
                        reloadDetail();
                        // Cleared after the reload, so later viewer exits do not reload again.
                        needRefresh = false;
                    }
                }
            }
        }
    }
}
