package com.bravano.vvportal.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;

/**
 * Base of the pages that a store tab stacks over its list (category, more, series channel, web
 * links): a title bar whose left button goes back and whose right button searches, a root view
 * that keeps touches from the list below, and a request tag made of the class name and the time
 * the page was opened, which the tagged broadcasts carry and onDestroy cancels.
 */
public abstract class ChildFragment extends BaseFragment {

    /**
     * What a child page hands back to the tab that stacks it.
     */
    public interface ChildFragmentListener {
        /**
         * A series of a channel shown in a child page was tapped.
         */
        void onChildPageClick(BookItem bookItem, Series series, boolean isCloud);

        void onPageSelected(BookItem bookItem, Series series, boolean isCloud);

        void onItemOpened(int bookId, int bookType, int bookSubType, String bookName, String coverUrl,
                          String introduction, int clientId, String bookShortName);

        void onRefreshFinished();
    }

    protected BaseActivity activity;
    protected BackCallback backCallback;
    protected String requestTag;

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            requestTag = savedInstanceState.getString("key_frag_volley_tag");
        } else {
            long time = getArguments() != null ? getArguments().getLong("tag", System.currentTimeMillis()) : System.currentTimeMillis();
            requestTag = getClass().getSimpleName() + time;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", requestTag);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.instance.cancelRequest(requestTag);
    }

    /**
     * Sets the title and the bar's buttons: left calls backCallback.onBack, right opens the search
     * when a BookmarkCallback is given. The root keeps every touch.
     */
    protected void setupTitleBar(View root, SuperTitleBar titleBar, String title, final BookmarkCallback searchCallback) {
        titleBar.setTitle(title);
        titleBar.setTitleClickListener(new TitleClickListener() {
            @Override
            public void onLeftClick() {
                if (backCallback != null) backCallback.onBack();
            }

            @Override
            public void onRightClick() {
                if (searchCallback != null) searchCallback.openSearch();
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
