/*
 * Drives the viewer's bottom toolbar on top of BaseViewerFragment. It reads display flags and the
 * shared BookState from the hosting BookActivity, wires the page music, link music and background
 * music buttons, and forwards their clicks to the activity as a MediaControlListener. The
 * background music button spins endlessly and linearly, stops and resumes from its current angle,
 * keeps that angle across instance-state saves, and slides by the bar height when the bar hides.
 * Public methods update page number text, media mode, and the menu and search fragments.
 */
package com.bravano.vvportal.viewer.pdf.toolbar;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.control.DialogHelper;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.audio.BaseViewerFragment;
import com.bravano.vvportal.viewer.pdf.loader.MenuFragment;
import com.bravano.vvportal.viewer.pdf.search.SearchFragment;
import com.bravano.vvportal.viewer.pdf.state.BookState;

/**
 * 阅读器底部工具栏
 * 目录，搜索，媒体开关，分享
 */
public class ToolBarFragment extends BaseViewerFragment {
    /**
     * Copied from the activity in onCreateView; when true, updatePageNumber falls back to the
     * plain left-page format.
     */
    private boolean isPreviewMode;
    public ImageButton linkMusicBtn;
    public ImageButton musicBtn;

    public ImageButton bgmBtn;
    /**
     * Turns bgmBtn a full circle every 12 seconds, repeating endlessly; started and cancelled only
     * by updateBgmSpin.
     */
    public ObjectAnimator bgmAnimator;

    /**
     * Read only by setMusicButtonsVisible, so a change takes effect on its next call.
     */
    private boolean hasLinkMusic;

    //显示页码范围 旋转角度 工具栏高度
    private boolean showPageNum;
    private float animRotation;
    /**
     * Loaded from a dimension resource in restoreState; it is the offset bgmBtn takes while the
     * bar is hidden.
     */
    private float barHeight;

    private BookState viewerState;

    private static final String KEY_ANIM_ROTATION = "key_anim_rotation";

    public static ToolBarFragment create() {
        return new ToolBarFragment();
    }

    private void setListener(MediaControlListener l) {
        mediaControlListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_tool_bar, container, false);

        // These casts require the host to be a BookActivity, and they must run before setupViews,
        // which reads viewerState.
        showPageNum = ((BookActivity) activity).showPageNum;
        isPreviewMode = ((BookActivity) activity).isPreviewMode;
        viewerState = ((BookActivity) activity).viewerState;

        // Points the base class at the same BookState, so state.isBarHidden and viewerState fields
        // read one object.
        state = viewerState;

        // Views are found first because setupViews touches bgmBtn and its animator.
        findViews(view);
        setupViews(savedInstanceState);

        return view;
    }

    @Override
    protected void findViews(View view) {
        super.findViews(view);

        musicBtn = (ImageButton) view.findViewById(R.id.btn_page_image_music);
        linkMusicBtn = (ImageButton) view.findViewById(R.id.btn_page_link_music);

        bgmBtn = (ImageButton) view.findViewById(R.id.btn_page_bgm);

        bgmBtn.setRotation(animRotation);
        // animRotation may not hold the restored angle yet, since restoreState runs later;
        // updateBgmSpin resets the range from the button's real rotation before each start.
        bgmAnimator = ObjectAnimator.ofFloat(bgmBtn, "rotation", animRotation, 360f);
        bgmAnimator.setDuration(12000);
        bgmAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bgmAnimator.setInterpolator(new LinearInterpolator());
    }

    private void setupViews(Bundle savedInstanceState) {

        // restoreState must precede updateBgmOffset, which needs barHeight.
        restoreState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
        initViewState();
        updateBgmOffset();

        refreshToolBar();

        // Listeners are bound last, after the views reflect the restored state.
        bindListeners();

        titleText.setText(viewerState.book.name);
    }

    /**
     * 读取工具栏高度并恢复旋转角度
     */
    private void restoreState(Bundle savedInstanceState) {
        barHeight = getResources().getDimension(R.dimen.viewer_header_bar_height);
        if (savedInstanceState != null) {
            // Reapplies the angle saved by onSaveInstanceState, so the disc does not snap back to
            // zero.
            animRotation = savedInstanceState.getFloat(KEY_ANIM_ROTATION, 0);
            bgmBtn.setRotation(animRotation);
        } else {
            animRotation = 0;
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        musicBtn.setOnClickListener(this);
        linkMusicBtn.setOnClickListener(this);
        bgmBtn.setOnClickListener(this);

        // Requires the host activity to implement MediaControlListener; onClick forwards clicks to
        // it.
        setListener((MediaControlListener) activity);
    }

    private void updateBgmOffset() {
        // A hidden bar shifts the button by the bar height, the same place animateBgmUp leaves it.
        if (state.isBarHidden) {
            bgmBtn.setTranslationY(barHeight);
        } else {
            bgmBtn.setTranslationY(0);
        }
    }

    private void updateBgmSpin() {
        // Spins only while music is not paused and the button is visible; otherwise cancel stops
        // it at its current angle.
        if (!viewerState.isBgmPaused && bgmBtn.getVisibility() == View.VISIBLE) {
            if (!bgmAnimator.isStarted()) {
                float currentRotation = bgmBtn.getRotation();
                // Restarts from the current angle to avoid a jump: at 90 degrees the run goes from
                // 90 to 450.
                bgmAnimator.setFloatValues(currentRotation, 360 + currentRotation);
                bgmAnimator.start();
            }
        } else {
            bgmAnimator.cancel();
        }

    }

    public void updatePageNumber() {
        // With pageCount 10 in double-page mode, left 0 and right 1 shows "1/10", left 9 and right
        // 11 shows "9/10", and left 2 and right 3 shows "2-3/10".
        if (showPageNum && !isPreviewMode) {
            int leftPageNo = viewerState.leftPageNo;
            int rightPageNo = viewerState.rightPageNo;
            if (viewerState.isDoublePage) {
                if (leftPageNo == 0) {
                    pageNumText.setText(String.format("%d/%d", rightPageNo, viewerState.pageCount));
                } else {
                    if (rightPageNo > viewerState.pageCount) {
                        pageNumText.setText(String.format("%d/%d", leftPageNo, viewerState.pageCount));
                    } else {
                        pageNumText.setText(String.format("%d-%d/%d", leftPageNo, rightPageNo, viewerState.pageCount));
                    }
                }
            } else {
                pageNumText.setText(String.format("%d/%d", leftPageNo, viewerState.pageCount));
            }
        } else {
            // Without page-range display, or in preview mode, only the left page is shown, even in
            // double-page mode.
            pageNumText.setText(String.format("%d/%d", viewerState.leftPageNo, viewerState.pageCount));
        }
    }

    public void setBgmVisible(boolean visible) {
        if (visible) {
            bgmBtn.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's layout space. The spin is not updated here, only on the
            // next setMediaMode call.
            bgmBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void deselectMenu() {
        menuBtn.setSelected(false);
    }

    public void setHasLinkMusic(boolean hasLinkMusic) {
        this.hasLinkMusic = hasLinkMusic;
    }

    public void setMediaMode(int mode) {
        // The spin is refreshed before the switch, so even an unknown mode updates it.
        updateBgmSpin();

        switch (mode) {
            // Modes 0 and 3 act the same. In mode 2 the link button is visible only when
            // hasLinkMusic is set.
            case 0:
            case 3:
                setMusicButtonsVisible(false);
                linkMusicBtn.setSelected(false);
                break;
            case 1:
                setMusicButtonsVisible(true);
                linkMusicBtn.setSelected(false);
                break;
            case 2:
                setMusicButtonsVisible(false);
                linkMusicBtn.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The page music and link music buttons are never visible together.
     */
    public void setMusicButtonsVisible(boolean pageMusicOn) {
        if (pageMusicOn) {
            musicBtn.setVisibility(View.VISIBLE);
            linkMusicBtn.setVisibility(View.INVISIBLE);
        } else {
            musicBtn.setVisibility(View.INVISIBLE);
            if (hasLinkMusic) {
                linkMusicBtn.setVisibility(View.VISIBLE);
            } else {
                linkMusicBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setPageMusicSelected(boolean playing) {
        if (playing) {
            pageMusicBtn.setSelected(true);
        } else {
            pageMusicBtn.setSelected(false);
        }
    }

    @Override
    protected void animateBgmUp() {
        super.animateBgmUp();
        ObjectAnimator up = ObjectAnimator.ofFloat(bgmBtn, "translationY", barHeight);
        up.setDuration(200);
        up.start();
    }

    @Override
    protected void animateBgmDown() {
        super.animateBgmDown();
        ObjectAnimator down = ObjectAnimator.ofFloat(bgmBtn, "translationY", 0);
        down.setDuration(200);
        down.start();
    }

    @Override
    protected void showViewerMenu() {
        FragmentManager fm = activity.getFragmentManager();
        MenuFragment menuFragment = (MenuFragment) fm.findFragmentByTag("tag_frag_viewer_menu");
        // An existing menu is shown only if not yet added, so the same fragment is never added
        // twice.
        if (menuFragment != null) {
            if (!menuFragment.isAdded()) {
                menuFragment.show(fm, "tag_frag_viewer_menu");
            }
        } else {
            menuFragment = MenuFragment.newInstance();
            menuFragment.show(fm, "tag_frag_viewer_menu");
        }
        // Marked selected even when the menu was already showing; deselectMenu clears it.
        menuBtn.setSelected(true);
    }

    public void hideMenuButtons() {
        // GONE removes the buttons from layout, so the remaining buttons close the gap.
        searchBtn.setVisibility(View.GONE);
        shareBtn.setVisibility(View.GONE);
    }

    @Override
    protected void showSearch() {
        // The flag is set before the transaction, which commit only schedules, so it is on before
        // the fragment appears.
        viewerState.isSearching = true;

        FragmentManager fm = activity.getFragmentManager();
        SearchFragment searchFragment = (SearchFragment) fm.findFragmentByTag("tag_frag_viewer_search");
        FragmentTransaction ft = fm.beginTransaction();
        if (searchFragment != null) {
            ft.show(searchFragment).commit();
        } else {
            searchFragment = SearchFragment.newInstance();
            // Added into the toolbar container on first use and found again by tag afterwards.
            ft.add(R.id.rl_tool_bar, searchFragment, "tag_frag_viewer_search");
            ft.show(searchFragment).commit();
        }
    }

    @Override
    protected void showShare() {
        // Shares the book's cover URL, intro, name and ids together with the current left page and
        // open time.
        DialogHelper.showShareDialog(BitmapUtil.getCoverUrl(
                viewerState.book.type,
                viewerState.book.companyIdentifier,
                viewerState.book.identifier,
                viewerState.book.cover,
                false
        ), viewerState.book.intro, viewerState.book.name, activity.getFragmentManager(),
                viewerState.book.id, viewerState.book.companyId, viewerState.leftPageNo, viewerState.openTime);
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The base class handles its own buttons first. Throttled clicks and base buttons stop
        // here, and the rest, such as the three music buttons, go to the activity's listener.
        if (ScreenUtils.isThrottled() || isBaseButton(v))
            return;
        mediaControlListener.onMediaControlButtonClicked(v);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check covers a save before the view exists; restoreState reads the stored angle
        // back.
        if (bgmBtn != null) {
            outState.putFloat(KEY_ANIM_ROTATION, bgmBtn.getRotation());
        }
    }
}
