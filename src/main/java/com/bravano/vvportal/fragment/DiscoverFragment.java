/*
 * Sets up the Discover screen on top of ChildStackFragment. onCreate sets the fragment container
 * id and the page parameters (3, 1). onCreateView inflates the layout and builds the view in a
 * fixed order: it restores the saved child tags and pager positions, binds the refresh and tab
 * views, sets up the list and its listeners, loads the data and applies the theme background. A
 * pull-to-refresh sends a recommendation-data broadcast and fetches the page again. Once the
 * activity exists, the fragment attaches itself to it.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.callback.OnGroupClickListener;
import com.bravano.vvportal.callback.RefreshListener;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.fragment.list.ChildStackFragment;

public class DiscoverFragment extends ChildStackFragment implements
        PullRefreshRecyclerView.OnRefreshListener, OnGroupClickListener, RefreshListener {


    public DiscoverFragment() {
    }

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }


    @Override
    protected void loadData(Bundle savedInstanceState) {
        super.loadData(savedInstanceState);
    }

    @Override
    public void onRefresh2() {
        // The broadcast is sent before fetchPageData(true), so the recommendation request goes out
        // before the page reload starts.
        sendRecDataBroadcast(true, false, false);
        fetchPageData(true);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs only after super.onActivityCreated, so the inherited activity reference is
        // ready to use.
        activity.attachFragment(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageType(R.id.frag_container_dis);
        setPageParams(3, 1);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover, container, false);

        // The saved child tags and pager positions are restored before the views are bound and
        // before loadData runs.
        restoreChildTags(savedInstanceState);
        loadPagerPositions();
        bindViews(view, R.id.ptr_discover, R.id.stb_dis);
        initRecyclerView();
        setupListeners(view);
        loadData(savedInstanceState);
        // The background colour comes from the application-wide theme at creation time. A later
        // theme change is not applied here.
        view.setBackgroundColor(MyApplication.instance.themeInfo.backgroundColor);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
