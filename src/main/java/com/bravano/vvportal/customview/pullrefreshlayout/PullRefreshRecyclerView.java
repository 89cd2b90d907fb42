/*
 * Stacks a zero-height TextView header above a RecyclerView in a vertical LinearLayout and grows
 * the header while the user drags down from the top of the list. onInterceptTouchEvent takes over
 * a gesture once it becomes a downward pull; onTouchEvent then sizes the header, updates its text
 * and reports progress. A release at or past refreshHeight sets refreshing, pins the header at
 * that height and calls onRefresh. Both touch methods ignore input until refreshComplete clears
 * the flag and folds the header.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;

/**
 * A RecyclerView under a header that the user pulls down to refresh. A pull past the header height
 * that is released calls OnRefreshListener.onRefresh; refreshComplete folds the header again.
 */
public class PullRefreshRecyclerView extends LinearLayout {

    /**
     * Pull-to-refresh events.
     */
    public interface OnRefreshListener {
        void onRefresh();

        /**
         * The pull distance as a share of the distance that starts a refresh, from 0.
         */
        default void onPullProgress(float percent) {
        }

        default void onRefreshComplete() {
        }
    }

    private final TextView headerView;
    private final RecyclerView recyclerView;
    /**
     * Header height in pixels that a released pull must reach to refresh, and the height the
     * header holds while refreshing.
     */
    private final int refreshHeight;
    /**
     * Minimum downward travel before a move counts as a pull, so taps and small jitters still
     * reach the list.
     */
    private final int touchSlop;

    private OnRefreshListener listener;
    private boolean interceptEnabled = true;
    private boolean refreshing;
    private boolean dragging;
    /**
     * Y of the last ACTION_DOWN; both touch methods measure the pull from it.
     */
    private float downY;

    public PullRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshHeight = getResources().getDimensionPixelSize(R.dimen.pull_refresh_header_height);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText(R.string.pull_refresh_pull);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRefreshView() {
        return recyclerView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * With false the list keeps every touch and no pull starts.
     */
    public void setPTRRecyclerViewIntercept(boolean intercept) {
        interceptEnabled = intercept;
    }

    /**
     * Lets the background behind the list show through.
     */
    public void setTransparentMode() {
        setBackgroundColor(Color.TRANSPARENT);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        headerView.setTextColor(Color.WHITE);
    }

    public void setRVPadding(int padding) {
        recyclerView.setPadding(padding, padding, padding, padding);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Ends a refresh: the header folds away.
     */
    public void refreshComplete() {
        // Listeners hear onRefreshComplete only when a refresh was running, so calling this while
        // idle just resets the header.
        boolean wasRefreshing = refreshing;
        refreshing = false;
        setHeaderHeight(0);
        headerView.setText(R.string.pull_refresh_pull);
        if (wasRefreshing && listener != null) {
            listener.onRefreshComplete();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, gestures go straight to the list and no new pull can start.
        if (!interceptEnabled || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
        }
        // Once dragging turns true the gesture is taken from the list and its later events arrive
        // at onTouchEvent.
        return dragging;
    }

    /**
     * Also gets the touches that the list leaves, e.g. on an empty list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!interceptEnabled || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                if (dragging) {
                    // The header follows half the finger's distance.
                    int height = (int) Math.max(0, (ev.getY() - downY) / 2);
                    // A 300 px drag gives a 150 px header; with refreshHeight 100 the text becomes
                    // the release prompt and progress reports 1.5, so values can pass 1.
                    setHeaderHeight(height);
                    headerView.setText(height >= refreshHeight ? R.string.pull_refresh_release : R.string.pull_refresh_pull);
                    if (listener != null) {
                        listener.onPullProgress((float) height / refreshHeight);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a lift, not a cancel, can start a refresh, and it reads the header's
                // current height, so moving back up below refreshHeight before lifting folds the
                // header instead.
                boolean release = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && headerView.getLayoutParams().height >= refreshHeight;
                dragging = false;
                if (release) {
                    startRefresh();
                } else {
                    setHeaderHeight(0);
                }
                return true;
        }
        // Returning true for other actions keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * A downward move while the list is at its top starts a pull.
     */
    private void startDragIfPulled(MotionEvent ev) {
        // canScrollVertically(-1) false means the list is at its top; a pull in mid-list is left
        // to the list to scroll.
        if (!dragging && ev.getY() - downY > touchSlop && !recyclerView.canScrollVertically(-1)) {
            dragging = true;
        }
    }

    private void startRefresh() {
        refreshing = true;
        // Pinning the header keeps the refreshing text visible until refreshComplete.
        setHeaderHeight(refreshHeight);
        headerView.setText(R.string.pull_refresh_refreshing);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void setHeaderHeight(int height) {
        // The height lives in the header's layout params; setting them again requests a new
        // layout.
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.height = height;
        headerView.setLayoutParams(params);
    }
}
