/*
 * Shows a pull-to-refresh list of service items that is filled by a broadcast round trip.
 * onCreateView broadcasts a "get_service_data" request and also calls loadServiceData. With a
 * member and a network, loadServiceData sends a request under requestTag and passes the response
 * to AccountWorker.getServiceStatus. The receiver answers "get_service_success" with another
 * "get_service_data" request, and "return_service_data" carries the grouped item lists that
 * updateServiceData hands to the adapter with readJoinPage. The shared needRefreshService flag on
 * MyApplication decides whether the first load and the reloads after a viewer exits run.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.control.AccountWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.ServiceItem;
import com.bravano.vvportal.fragment.list.ScrollPositionFragment;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.ServiceAdapter;
import com.bravano.vvportal.recyclerview.holder.ActionHolder;
import com.bravano.vvportal.recyclerview.holder.ItemHolder;
import com.bravano.vvportal.holder.NoPurchaseHolder;

import java.util.ArrayList;

public class ServiceFragment extends ScrollPositionFragment implements PopupFragmentTitle.PopupFragmentTitleListener, PullRefreshRecyclerView.OnRefreshListener, NoPurchaseHolder.HeightProvider, ItemHolder.ItemListener, ActionHolder.ActionListener {
    /**
     * The host must be a HostActivity or the cast in onContextAttached fails.
     */
    private HostActivity activity;

    // read/join page
    private int readJoinPage;
    // back listener
    private BackCallback refreshListener;
    // view
    private PopupFragmentTitle titleBar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PullRefreshRecyclerView pullRefreshView;
    private ServiceAdapter adapter;

    // receiver
    private ServiceActionReceiver receiver;

    // request tag
    private String requestTag;

    // data
    private ArrayList<ArrayList<ServiceItem>> serviceData;

    /**
     * Kept so getHeight can report the root's height to NoPurchaseHolder; it is null until
     * onCreateView.
     */
    private View rootView;

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (HostActivity) getActivity();
    }

    ////////////////////////// refresh //////////////////////////////
    private void updateServiceData(Intent intent) {
        // Ends any running pull-to-refresh before the new data is applied.
        stopRefreshing();

        // The extra holds groups of ServiceItem lists and replaces serviceData; resetList and
        // showFirstPage redraw from this last received copy.
        serviceData = (ArrayList<ArrayList<ServiceItem>>) intent.getSerializableExtra("key_data_frag_data");
        boolean needScrollRv = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        adapter.setData(serviceData, readJoinPage);

        // Scrolls when the broadcast asks for it or when the reset flag from
        // ScrollPositionFragment is set; the target comes from consumeRvPosition, which the scroll
        // listener in setupRecyclerView keeps fed.
        if (needScrollRv || resetRvPosition) recyclerView.scrollToPosition(consumeRvPosition());
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // readJoinPage is -1 on first creation and after resetList, and 1 after showFirstPage;
            // a saved value is restored here, falling back to -1.
            readJoinPage = savedInstanceState.getInt("bundle_key_service_read_join_page", -1);
        } else {
            readJoinPage = -1;
        }
    }

    /////////////////////////// view ///////////////////////////////////
    private void bindViews(View rootView) {
        pullRefreshView = (PullRefreshRecyclerView) rootView.findViewById(R.id.ptr_service);
        // The RecyclerView is the inner view of the pull-to-refresh layout, not a separate view
        // found by id.
        recyclerView = (RecyclerView) pullRefreshView.getRefreshView();

        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_service);
    }

    private void broadcastServiceRequest(boolean needScrollRv) {
        // Sent through the local broadcast manager; the scroll choice goes under the same key that
        // updateServiceData reads.
        Intent serviceRequestData = new Intent("get_service_data");
        serviceRequestData.putExtra("bundle_key_whether_scroll_rv", needScrollRv);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(serviceRequestData);
    }

    /**
     * Without pushSetting or a network, and on request error, this only ends refreshing, and it
     * also shows the network error when showError is true. On success the response and member id
     * go to getServiceStatus, and nothing is updated here directly.
     */
    private void loadServiceData(boolean auto, boolean showError) {
        if (MyApplication.instance.pushSetting != null) {
            final int pushId = MyApplication.instance.pushSetting.memberId;
            if (NetworkApi.isNetworkAvailable()) {
                AccountWorker.guardedRequest(auto, pushId, requestTag, new AccountWorker.ResultCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        AccountWorker.getServiceStatus(responseData, pushId);
                    }

                    @Override
                    public void onError() {
                        onRequestFinished(showError);
                    }
                });
            } else {
                onRequestFinished(showError);
            }
        } else {
            onRequestFinished(showError);
        }
    }

    private void onRequestFinished(final boolean showError) {
        // Runs on the UI thread because it touches views, so it can be called from the request
        // callback as well as from the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();
                if (showError) activity.showNetworkError();
            }
        });
    }

    private void reloadIfNeeded() {
        // Reloads without showing errors only when the shared flag is set, then clears it so the
        // next viewer exit skips the reload.
        if (MyApplication.instance.needRefreshService) {
            loadServiceData(false, false);
            MyApplication.instance.needRefreshService = false;
        }
    }

    private void registerBroadcastReceiver() {
        receiver = new ServiceActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_service_success");
        intentFilter.addAction("get_service_fail");
        intentFilter.addAction("quit_viewer");
        intentFilter.addAction("quit_service_activity");
        intentFilter.addAction("return_service_data");

        // Registered in onCreate and unregistered in onDestroy, so it stays registered for the
        // fragment's whole life.
        BroadcastUtil.registerReceiver(receiver, intentFilter);
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ServiceAdapter(activity, this, this, this);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);
        pullRefreshView.setOnRefreshListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    // Records the first visible row on every scroll so that consumeRvPosition can
                    // later return to it.
                    setRvPosition(layoutManager.findFirstVisibleItemPosition());
                }
            }
        });

        titleBar.setPTFLis(this);
    }

    private void stopRefreshing() {
        // The null check matters because the receiver is registered in onCreate and can call this
        // before onCreateView has bound the view.
        if (pullRefreshView != null)
            pullRefreshView.refreshComplete();
    }

    /////////////////////////// callback ///////////////////////////////
    public void setRefreshListener(BackCallback refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public void resetList() {
        // resetList and showFirstPage only switch readJoinPage between -1 and 1 and redraw the
        // last data; neither sends a request.
        readJoinPage = -1;
        adapter.setData(serviceData, readJoinPage);
    }

    @Override
    public void onRefresh() {
        // A user's pull shows the network error on failure, unlike the automatic loads.
        loadServiceData(false, true);
    }

    @Override
    public void showFirstPage() {
        readJoinPage = 1;
        adapter.setData(serviceData, readJoinPage);
    }

    @Override
    public void onTitleBackClick() {
        if (refreshListener != null) refreshListener.onBack();
    }

    @Override
    public void onPullProgress(float percent) {

    }

    @Override
    public int getHeight() {
        // Reports the root's height, so the value means something only after onCreateView and
        // layout.
        return rootView.getHeight();
    }

    @Override
    public void onEmptyAction() {

    }

    @Override
    public void onItemClick(ServiceItem item) {
        activity.openService(item.type, item.id, item.url);
    }

    /////////////////////////// LifeCycle ///////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new tag is made on each creation and is not saved; onDestroy cancels the requests
        // under it.
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_service, container, false);
        restoreState(savedInstanceState);
        bindViews(rootView);

        setupRecyclerView();
        broadcastServiceRequest(false);
        // auto is true unless a refresh was flagged, and the flag is cleared right after, so a
        // later reloadIfNeeded call does not load again.
        loadServiceData(!MyApplication.instance.needRefreshService, false);

        MyApplication.instance.needRefreshService = false;

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes every touch on the root so that none reach views beneath this layout.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only readJoinPage is saved; the list data is requested again on recreation.
        outState.putInt("bundle_key_service_read_join_page", readJoinPage);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws all rows on every start once the adapter exists.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /////////////////////////// inner class ///////////////////////////////
    class ServiceActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BroadcastUtil.isActivityDestroyed(activity)) {
                switch (intent.getAction()) {
                    // A success only triggers a new "get_service_data" request; the list itself
                    // arrives with "return_service_data".
                    case "get_service_success":
                        broadcastServiceRequest(false);
                        break;
                    case "get_service_fail":
                        // A failure ends refreshing and always shows the network error.
                        onRequestFinished(true);
                        break;
                    case "return_service_data":
                        updateServiceData(intent);
                        break;
                    case "quit_viewer":
                    // Both exits reload only when needRefreshService is set.
                    case "quit_service_activity":
                        //从阅读器返回跳转广播
                        reloadIfNeeded();
                        break;
                }
            }
        }
    }
}
