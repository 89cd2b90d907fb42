package com.bravano.vvportal.viewer.audio;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.viewer.BaseViewer;

/**
 * Base of a reader's bars: the header (back, title, share) and the footer (catalogue, search,
 * page music, page number). It handles its own buttons; a subclass passes the other clicks on to
 * the reader's MediaControlListener. state must be set before the views are set up.
 */
public abstract class BaseViewerFragment extends Fragment implements View.OnClickListener {

    protected Activity activity;
    protected BaseViewer state;
    protected MediaControlListener mediaControlListener;

    protected View headerBar;
    protected View footerBar;
    protected View backBtn;
    protected TextView titleText;
    protected TextView pageNumText;
    protected View menuBtn;
    protected View searchBtn;
    protected View shareBtn;
    protected ImageButton pageMusicBtn;

    /**
     * The reader's media buttons (page music, link music, background music).
     */
    public interface MediaControlListener {
        void onMediaControlButtonClicked(View view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    protected void findViews(View view) {
        headerBar = view.findViewById(R.id.rl_viewer_header);
        footerBar = view.findViewById(R.id.ll_viewer_footer);
        backBtn = view.findViewById(R.id.btn_viewer_back);
        titleText = (TextView) view.findViewById(R.id.tv_viewer_title);
        pageNumText = (TextView) view.findViewById(R.id.tv_viewer_page_num);
        menuBtn = view.findViewById(R.id.btn_viewer_menu);
        searchBtn = view.findViewById(R.id.btn_viewer_search);
        shareBtn = view.findViewById(R.id.btn_viewer_share);
        pageMusicBtn = (ImageButton) view.findViewById(R.id.btn_viewer_page_music);
    }

    protected void bindListeners() {
        backBtn.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        pageMusicBtn.setOnClickListener(this);
    }

    /**
     * Nothing to restore: the bar state is state.isBarHidden, which the reader saves with its state.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
    }

    protected void initViewState() {
        menuBtn.setSelected(false);
        pageMusicBtn.setSelected(false);
    }

    /**
     * Shows or hides both bars at once, following state.isBarHidden.
     */
    public void refreshToolBar() {
        int visibility = state.isBarHidden ? View.INVISIBLE : View.VISIBLE;
        headerBar.setVisibility(visibility);
        footerBar.setVisibility(visibility);
    }

    public void refreshViews() {
        refreshToolBar();
    }

    /**
     * Slides the bars out (hidden) or back in, and the media buttons with them.
     */
    public void setBarHidden(boolean hidden) {
        if (state.isBarHidden == hidden || headerBar == null) {
            state.isBarHidden = hidden;
            return;
        }
        state.isBarHidden = hidden;
        if (hidden) {
            animateBgmUp();
        } else {
            refreshToolBar();
            animateBgmDown();
        }
    }

    /**
     * The bars leave the screen; the subclass moves its own buttons along.
     */
    protected void animateBgmUp() {
        ObjectAnimator.ofFloat(headerBar, "translationY", -headerBar.getHeight()).setDuration(200).start();
        ObjectAnimator.ofFloat(footerBar, "translationY", footerBar.getHeight()).setDuration(200).start();
    }

    protected void animateBgmDown() {
        ObjectAnimator.ofFloat(headerBar, "translationY", 0).setDuration(200).start();
        ObjectAnimator.ofFloat(footerBar, "translationY", 0).setDuration(200).start();
    }

    protected abstract void showViewerMenu();

    protected abstract void showSearch();

    protected abstract void showShare();

    protected boolean isBaseButton(View v) {
        return v == backBtn || v == menuBtn || v == searchBtn || v == shareBtn;
    }

    @Override
    public void onClick(View v) {
        if (!isBaseButton(v) || ScreenUtils.isThrottled()) {
            return;
        }
        if (v == backBtn) {
            activity.onBackPressed();
        } else if (v == menuBtn) {
            showViewerMenu();
        } else if (v == searchBtn) {
            showSearch();
        } else if (v == shareBtn) {
            showShare();
        }
    }
}
