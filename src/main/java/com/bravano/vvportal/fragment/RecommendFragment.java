/*
 * Shows the recommendation page as a child-stack list fragment and lets the host activity scroll
 * it to a given position. Page type and parameters are set in onCreate, before the view is built;
 * onCreateView then binds the views, sets up the list, and loads data last.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.PositionCallback;
import com.bravano.vvportal.fragment.list.ChildStackFragment;

public class RecommendFragment extends ChildStackFragment implements PositionCallback {
    public static RecommendFragment newInstance() {
        return new RecommendFragment();
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        super.loadData(savedInstanceState);
        // Runs after the base load, so the adapter it refreshes has already been set up by
        // initRecyclerView.
        adapter.refresh();
    }

    /**
     * Called by the host activity through PositionCallback once onActivityCreated has registered
     * this fragment.
     */
    public void setPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void refreshData() {
        // A refresh re-broadcasts the recommendation request, fetches the page data, and asks the
        // activity to refresh its own page.
        sendRecDataBroadcast(true, false, false);
        fetchPageData(true);
        activity.refreshPage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 设置位置的服务
        activity.setPositionCallback(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageType(R.id.frag_container_rec);
        setPageParams(1, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recommend, container, false);
        // Saved child tags are restored before bindViews and loadData, which build on them.
        restoreChildTags(savedInstanceState);
        loadPagerPositions();
        bindViews(rootView, R.id.ptr_recommend, R.id.stb_rec);
        initRecyclerView();

        setupListeners(rootView);

        // Runs after initRecyclerView, because loadData refreshes the adapter that set-up creates.
        loadData(savedInstanceState);

        rootView.setBackgroundColor(MyApplication.instance.themeInfo.backgroundColor);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
