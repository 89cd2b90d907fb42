/*
 * Shows the detail screen for one book. The book's ids come from the fragment arguments, and
 * loadDetail requests its data over the network. The parsed result comes back as a broadcast whose
 * action name carries volleyTag, and DetailReceiver hands it to handleWorkerData and
 * refreshDetail. Rendering fills in the cover, the blurred background, the price and the action
 * buttons, plus either the phone sections (intro, related-book pager, bookmarks, info texts) or,
 * on a pad, two tabs that host child fragments. The fields detail, priceType, buyStatus and isFree
 * are set during rendering and decide what later clicks do. onCreate registers the receiver before
 * any view exists, onCreateView binds views before setting listeners and loading, and onDestroy
 * cancels requests, pending runnables and the receiver.
 */
package com.bravano.vvportal.fragment;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.app.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.control.DialogHelper;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.adapter.pager.BookPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

public class BookDetailFragment extends BaseFragment implements View.OnClickListener {
    private TextView addCollectionButton;
    private TextView shiduButton;
    private NetworkImageView bookCover;
    private ImageView typeFlag;
    private TextView freeButton;

    private ImageView backButton;
    private View shareButton;
    private ImageView blurCover;

    private TextView nameText;
    private TextView titleText;
    private TextView authorText;
    private TextView buyCountText;
    private TextView originalPriceText;
    private TextView currentPriceText;

    private View crySection;

    /**
     * Set by renderShidu: true when the trial button is hidden. On a phone it decides which of
     * shiduButton and addCollectionButton buys the book and which adds it to the shelf.
     */
    private boolean isFree;
    private boolean needRefresh;

    private BookDetailFragment.DetailReceiver receiver;
    /**
     * Simple class name followed by the tag argument. Requests are tagged with it so onDestroy can
     * cancel them, and it is appended to the detail broadcast actions so this instance only
     * receives its own results. It is saved and restored so those action names stay the same after
     * recreation.
     */
    private String volleyTag;
    /**
     * The no-argument Handler binds to the looper of the thread that runs onCreate. It carries the
     * intro line check, the delayed pad refresh and the blur task start, and onDestroy clears all
     * of them.
     */
    private Handler handler;
    private TabClickListener tabListener;
    private ActionClickListener actionListener;

    /**
     * Result of BookSetUiHelper.getDisplayMode. The values 0, 1 and 2 choose the free button's
     * look in renderPrice and its action in onFreeClick; any other value gives neither.
     */
    private int priceType;
    /**
     * Result of BookSetUiHelper.resolveBookType. A cover tap with 2 calls buyBook, with 1 opens
     * the viewer, and with any other value goes to buyOrOpen.
     */
    private int buyStatus;

    // 更多书籍
    private View moreBookView;

    // 书籍标签位置
    private FlowLayout flowLayout;
    private View bookmarkBlView;
    private View bookmarkView;

    // 书籍简介，更多条目
    private RelativeLayout introLayout;
    private RelativeLayout moreLayout;
    private TextView introText;
    private ImageView moreTextButton;
    private TextView categoryText;
    private TextView publishRightText;

    // 书籍信息
    private TextView moreDetailText;
    private TextView validPeriodText;
    private TextView pageText;
    private TextView numText;
    private TextView sizeText;

    /**
     * Phone only. It becomes true once the user expands the intro, and it is saved so that
     * expandIntro does not cut the text back to three lines after a restore.
     */
    private boolean introRead;

    // tab
    private int curIndex;
    private ImageView moreTabIcon;
    private ImageView introTabIcon;
    private TextView moreTabText;
    private TextView introTabText;
    private View rightMoreBar;
    private View rightIntroBar;

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;

    private BookmarkCallback bookmarkCallback;
    private DetailIntroCallback detailCallback;
    private CategoryCallback categoryCallback;
    private BackCallback backCallback;

    private BookDetailIntroFragment introFragment;
    private BookDetailMoreFragment moreFragment;

    /**
     * -1 when the fragment has no arguments; onCreateView then loads nothing.
     */
    private int bookId;
    private String bookCompanyIdentifier;
    private String bookIdentifier;
    private int bookCompanyId;
    /**
     * Null until a load succeeds or a saved copy is restored. Click handlers and renderers read
     * detail.book directly.
     */
    private BookDetail detail;
    private View infoLayout;
    private View bottomLayout;
    private View bottomDivider;

    private BookStoreActivity activity;

    public BookDetailFragment() {

    }

    /**
     * The bundle keys written here are read back in onCreate. tag becomes part of volleyTag, so
     * two instances given different tags keep their requests and broadcasts apart.
     */
    public static BookDetailFragment newInstance(int bookId, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, long tag) {
        BookDetailFragment frag = new BookDetailFragment();

        Bundle args = new Bundle();

        args.putInt("id", bookId);
        args.putString("bookCompanyIdentifier", bookCompanyIdentifier);
        args.putString("bookIdentifier", bookIdentifier);
        args.putLong("tag", tag);
        args.putInt("bookCompanyId",bookCompanyId);

        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void onContextAttached(Context context) {
        // Casts the host directly, so this fragment can only be attached to a BookStoreActivity;
        // any other host throws ClassCastException.
        activity = (BookStoreActivity) getActivity();
    }

    /**
     * These callbacks are plain fields and are kept neither in the arguments nor in saved state,
     * so the host must supply them on every instance. onClick, the action listener and the child
     * fragments call them without null checks.
     */
    public void setCallbacks(BookmarkCallback bookmarkCallback, DetailIntroCallback detailCallback, CategoryCallback categoryCallback, BackCallback backCallback) {
        this.bookmarkCallback = bookmarkCallback;
        this.detailCallback = detailCallback;
        this.categoryCallback = categoryCallback;
        this.backCallback = backCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long tag;
        Bundle args = getArguments();
        // With no arguments the ids become -1 and the identifiers empty, and the tag falls back to
        // the current time.
        if (args != null) {
            bookId = args.getInt("id");
            bookCompanyId = args.getInt("bookCompanyId");
            bookCompanyIdentifier = args.getString("bookCompanyIdentifier");
            bookIdentifier = args.getString("bookIdentifier");
            tag = args.getLong("tag");
        } else {
            bookId = -1;
            bookIdentifier = bookCompanyIdentifier = "";
            bookCompanyId = -1;
            tag = System.currentTimeMillis();
        }
        // A first creation builds a new tag. A recreation reuses the saved one, so requests still
        // running under the old tag and the receiver's action names keep matching.
        if (savedInstanceState == null) {
            volleyTag = getClass().getSimpleName() + tag;
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }
        // registerReceiver, called at the end, builds action names from volleyTag, so it has to
        // run after volleyTag is assigned above.
        handler = new Handler() ;
        tabListener = new TabClickListener();
        actionListener = new ActionClickListener();
        // 注册广播
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View topLayout = inflater.inflate(R.layout.fragment_book_detail, container, false);
        // 绑定ui组件
        if(DisplayUtil.isPad()) {
            bindTabViews(topLayout);
            // 恢复状态
            restoreState(savedInstanceState);
        } else {
            bindViewsPhone(topLayout);
            // 恢复状态
            restoreState(savedInstanceState);
        }
        // The shared views are bound after the layout-specific ones and before setListeners,
        // because setListeners and setAllClickable touch them.
        bindViews(topLayout);
        // 设置监听
        setListeners();
        // 判断是否需要加载界面
        if(bookId != -1) {
            // On a first creation the detail is fetched. After recreation refreshDetail redraws
            // from the restored detail without a request, and shows the retry section if none was
            // saved.
            if (savedInstanceState == null) {
                loadDetail(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
            } else {
                refreshDetail();
            }
        }
        // Returning true consumes every touch that reaches the root, so touches that no child
        // handles stop here and do not pass to views behind this fragment.
        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return topLayout;
    }

    @Override
    public void onDestroy() {
        // All three cleanups are needed: pending responses, posted runnables and broadcasts would
        // otherwise reach views and an activity that are going away.
        MyApplication.instance.cancelRequest(volleyTag);
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreState, and volleyTag's key must match the
        // one read in onCreate.
        outState.putInt("KEY_CUR_INDEX", curIndex);
        outState.putBoolean("KEY_FLAG_INTRO_READ", introRead);
        outState.putSerializable("KEY_DETAIL_OBJ", detail);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    private void restoreState(Bundle savedInstanceState) {
        // A pad restores only the tab index, which defaults to 0. A phone restores only the
        // intro-expanded flag. Both restore the detail, which may be null if no load had finished.
        if(DisplayUtil.isPad()) {
            if (savedInstanceState != null) {
                curIndex = savedInstanceState.getInt("KEY_CUR_INDEX");
            } else {
                curIndex = 0;
            }
        } else {
            if(savedInstanceState != null)
                introRead = savedInstanceState.getBoolean("KEY_FLAG_INTRO_READ");
        }
        if (savedInstanceState != null)
            detail = (BookDetail) savedInstanceState.getSerializable("KEY_DETAIL_OBJ");
    }

    private void bindViews(View topLayout) {
        // 按钮
        backButton = (ImageView) topLayout.findViewById(R.id.btn_return_book_detail);
        // 背景模糊
        blurCover = (ImageView) topLayout.findViewById(R.id.blur_book_detail);
        // 基本信息
        nameText = (TextView) topLayout.findViewById(R.id.tv_book_detail_book_name);
        titleText = (TextView) topLayout.findViewById(R.id.tv_book_detail_title);
        authorText = (TextView) topLayout.findViewById(R.id.tv_book_detail_author);
        buyCountText = (TextView) topLayout.findViewById(R.id.tv_book_detail_buy_count);
        originalPriceText = (TextView) topLayout.findViewById(R.id.tv_book_detail_original_price);
        currentPriceText = (TextView) topLayout.findViewById(R.id.tv_book_detail_current_price);
        // 大按钮
        freeButton = (TextView) topLayout.findViewById(R.id.btn_book_detail_free);
        bookCover = (NetworkImageView) topLayout.findViewById(R.id.iv_book_detail_book);
        typeFlag = (ImageView) topLayout.findViewById(R.id.iv_book_type_flag);
        // 收藏加购
        addCollectionButton = (TextView) topLayout.findViewById(R.id.btn_book_detail_add_collection);
        shiduButton = (TextView) topLayout.findViewById(R.id.btn_book_detail_shidu);
        shareButton = topLayout.findViewById(R.id.btn_share_book_detail);
        crySection = topLayout.findViewById(R.id.rl_book_detail_cry);
        // The share button's visibility is left to BookSetUiHelper, but setListeners and
        // setAllClickable still use it.
        BookSetUiHelper.updateVisibility(shareButton);
    }

    /**
     * These fields stay null on a pad. The code that uses them runs only on phone branches:
     * renderPhoneDetail's else branch, and the check in setAllClickable.
     */
    private void bindViewsPhone(View topLayout) {
        // 向下按钮与箭头
        moreTextButton = (ImageView) topLayout.findViewById(R.id.btn_book_detail_more_text);
        // 简介文本
        introText = (TextView) topLayout.findViewById(R.id.tv_book_detail_intro_text);

        // 标签的FlowLayout
        flowLayout = (FlowLayout) topLayout.findViewById(R.id.book_detail_flow_layout);

        // viewpager
        viewPager = (ViewPager) topLayout.findViewById(R.id.pager_book_detail);
        pageIndicator = (CirclePageIndicator) topLayout.findViewById(R.id.book_detail_pager_indicator);

        // 相关条目
        publishRightText = (TextView) topLayout.findViewById(R.id.tv_book_detail_publish_right);
        categoryText = (TextView) topLayout.findViewById(R.id.tv_book_detail_book_category);

        // 书签标签与书签
        bookmarkView = topLayout.findViewById(R.id.tv_book_detail_bookmark);
        bookmarkBlView = topLayout.findViewById(R.id.book_detail_bl_bookmark);

        // 书籍信息
        moreDetailText = (TextView) topLayout.findViewById(R.id.tv_book_detail_more_detail);
        sizeText = (TextView) topLayout.findViewById(R.id.tv_book_detail_book_size);
        numText = (TextView) topLayout.findViewById(R.id.tv_book_detail_book_num);
        pageText = (TextView) topLayout.findViewById(R.id.tv_book_detail_book_page);
        validPeriodText = (TextView) topLayout.findViewById(R.id.tv_book_detail_book_valid_period);

        // 更多图书
        moreBookView = topLayout.findViewById(R.id.tv_book_detail_more_book);
        infoLayout = topLayout.findViewById(R.id.book_detal_ll1);
        bottomLayout = topLayout.findViewById(R.id.book_detail_bl3);
        bottomDivider = topLayout.findViewById(R.id.book_detail_bl4);
    }

    /**
     * These fields stay null on a phone. They are only used through setTabListeners and showTab,
     * which renderPhoneDetail calls on a pad.
     */
    private void bindTabViews(View topLayout){
        introLayout = (RelativeLayout) topLayout.findViewById(R.id.rl_book_detail_intro);
        moreLayout = (RelativeLayout) topLayout.findViewById(R.id.rl_book_detail_more);

        moreTabIcon = (ImageView) topLayout.findViewById(R.id.iv_book_detail_more);
        introTabIcon = (ImageView) topLayout.findViewById(R.id.iv_book_detail_intro);
        moreTabText = (TextView) topLayout.findViewById(R.id.tv_book_detail_more);
        introTabText = (TextView) topLayout.findViewById(R.id.tv_book_detail_intro);

        rightMoreBar = topLayout.findViewById(R.id.right_bl_book_detail_more);
        rightIntroBar = topLayout.findViewById(R.id.right_bl_book_detail_intro);
    }

    // 设置界面组件的监听
    private void setListeners() {
        // Every button here goes to this fragment's onClick, which tells them apart by view id.
        backButton.setOnClickListener(this);

        addCollectionButton.setOnClickListener(this);

        shiduButton.setOnClickListener(this);

        shareButton.setOnClickListener(this);

        freeButton.setOnClickListener(this);

        crySection.setOnClickListener(this);

        bookCover.setOnClickListener(this);

        // 设置通用的可否点击状态
        setAllClickable(true);
    }

    private void setTabListeners() {
        introLayout.setOnClickListener(tabListener);
        moreLayout.setOnClickListener(tabListener);
        // The intro tab starts highlighted to match curIndex 0 before updateTabs ever runs.
        introLayout.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.book_detail_intro_bg_selected));
    }

    private void setMoreListeners(){
        moreTextButton.setOnClickListener(actionListener);
        categoryText.setOnClickListener(actionListener);
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are dropped before any action is chosen.
        if(ScreenUtils.isThrottled()){
            return;
        }
        switch (v.getId()) {
            case R.id.btn_return_book_detail:
                backCallback.onBack();
                break;
            case R.id.btn_share_book_detail:
                // Share needs a loaded detail; before that the tap does nothing.
                if(detail != null){
                    String imagePath = BitmapUtil.getCoverUrl(detail.book.type, detail.book.companyIdentifier, detail.book.identifier, detail.book.cover, false);
                    DialogHelper.showShareDialog(imagePath, detail.book.intro, detail.book.name, getFragmentManager(), detail.book.id, detail.book.companyId, 0, 0L);
                }
                break;
            case R.id.rl_book_detail_cry:
                // The retry section hides itself and reloads only when the network is up.
                // Otherwise the activity shows its network error and the section stays visible.
                if (NetworkApi.isNetworkAvailable()) {
                    activity.showToast(R.string.sts_14036);
                    crySection.setVisibility(View.GONE);
                    loadDetail(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
                } else {
                    activity.showNetworkError();
                }
                break;
            case R.id.iv_book_detail_book:
                onCoverClick();
                break;
            case R.id.btn_book_detail_shidu:
                // The two buttons swap roles. On a phone with a trial (isFree false), this button
                // adds to the shelf. On a pad, or without a trial, it opens the book through
                // BookManager. Example: phone, priceType 2, trialPage 5, so isFree is false and
                // the tap calls addToShelf.
                if(!DisplayUtil.isPad() && !isFree) {
                    addToShelf();
                } else {
                    buyByRequest();
                }
                break;
            case R.id.btn_book_detail_add_collection:
                // This is the mirror of the case above: on a phone with a trial this button opens
                // the book through BookManager, and otherwise it adds the book to the shelf.
                if(!DisplayUtil.isPad() && !isFree){
                    buyByRequest();
                } else {
                    addToShelf();
                }
                break;
            case R.id.btn_book_detail_free:
                onFreeClick();
                break;
        }
    }

    /**
     * Pad tab switching between the two child fragments in the shared container. The curIndex
     * check makes a tap on the tab already selected do nothing.
     */
    class TabClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            if(ScreenUtils.isThrottled()){
                return;
            }
            FragmentManager fm = getChildFragmentManager();
            switch (v.getId()) {
                case R.id.rl_book_detail_intro:
                    if(curIndex != 0) {
                        // Each child is created and added on the first visit and only hidden or
                        // shown after that. Its callbacks are attached when it is created.
                        if (introFragment == null) {
                            introFragment = BookDetailIntroFragment.newInstance(detail);
                            introFragment.setListeners(detailCallback, bookmarkCallback);
                            FragmentNavigator.createAlphaTransaction(fm)
                                    .add(R.id.book_detail_fragment_frame_layout_container, introFragment, "frag_detail_intro")
                                    .commit();
                        } else {
                            FragmentNavigator.createAlphaTransaction(fm)
                                    .hide(moreFragment)
                                    .show(introFragment)
                                    .commit();
                        }
                        curIndex = 0;
                        updateTabs();
                    }
                    break;
                case R.id.rl_book_detail_more:
                    if(curIndex != 1) {
                        // When the more fragment is created, the intro fragment is hidden in the
                        // same transaction, so the two never show together.
                        if (moreFragment == null) {
                            moreFragment = BookDetailMoreFragment.newInstance(detail);
                            moreFragment.setListener(categoryCallback);
                            FragmentNavigator.createAlphaTransaction(fm)
                                    .hide(introFragment)
                                    .add(R.id.book_detail_fragment_frame_layout_container, moreFragment, "frag_detail_more")
                                    .commit();
                        } else {
                            FragmentNavigator.createAlphaTransaction(fm)
                                    .hide(introFragment)
                                    .show(moreFragment)
                                    .commit();
                        }
                        curIndex = 1;
                        updateTabs();
                    }
                    break;
            }
        }
    }

    /**
     * Phone-only actions. The expand button and the category text get this listener from
     * setMoreListeners, and the bookmark tags get it through bindBookMarks.
     */
    class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(ScreenUtils.isThrottled()){
                return;
            }
            switch (v.getId()) {
                case R.id.btn_book_detail_more_text: // 展开简介
                    introRead = true;
                    // Lifts the three-line limit that expandIntro set and removes the button, so
                    // the intro stays fully expanded.
                    introText.setMaxLines(Integer.MAX_VALUE);
                    moreTextButton.setVisibility(View.GONE);
                    break;
                case R.id.tv_book_detail_book_category: // 相关图书
                    // Reads detail without a check. setMoreListeners attaches this listener only
                    // after a detail has been rendered.
                    categoryCallback.onCategoryClick(detail.categoryId, "", 1, detail.categoryName,null);
                    break;
                case R.id.book_detail_book_mark: // 书签点击
                    if (NetworkApi.isNetworkAvailable()) {
                        // The tapped tag's own text is passed on as the name to show; empty text
                        // is ignored, and without a network an error is shown instead.
                        String text = ((TextView) v).getText().toString();
                        if (!TextUtils.isEmpty(text)) {
                            bookmarkCallback.showFragmentByName(text);
                        }
                    } else {
                        activity.showNetworkError();
                    }
                    break;
            }
        }
    }

    /**
     * After recreation the child FragmentManager already holds both children, so they are found by
     * tag rather than created twice, and the saved curIndex picks which one to show. On a first
     * load both are added in one transaction.
     */
    private void showTab(){
        FragmentManager fm = getChildFragmentManager();
        introFragment = (BookDetailIntroFragment) fm.findFragmentByTag("frag_detail_intro");
        moreFragment = (BookDetailMoreFragment) fm.findFragmentByTag("frag_detail_more");
        if(introFragment != null) {
            if (curIndex == 0) {
                FragmentNavigator.createAlphaTransaction(fm)
                        .hide(moreFragment)
                        .show(introFragment)
                        .commitAllowingStateLoss();
            } else {
                FragmentNavigator.createAlphaTransaction(fm)
                        .hide(introFragment)
                        .show(moreFragment)
                        .commitAllowingStateLoss();
            }
            updateTabs();
        } else {
            moreFragment = BookDetailMoreFragment.newInstance(detail);
            introFragment = BookDetailIntroFragment.newInstance(detail);
            FragmentNavigator.createAlphaTransaction(fm)
                    .add(R.id.book_detail_fragment_frame_layout_container, moreFragment, "frag_detail_more")
                    .add(R.id.book_detail_fragment_frame_layout_container, introFragment, "frag_detail_intro")
                    .commitAllowingStateLoss();
        }
        // Child fragments survive recreation, but their callbacks do not, so the callbacks are
        // attached again on every call.
        introFragment.setListeners(detailCallback, bookmarkCallback);
        moreFragment.setListener(categoryCallback);
    }

    /**
     * The selected tab gets the selected icon, text color and background. The side bar is shown
     * beside the tab that is not selected.
     */
    private void updateTabs(){
        Resources r = MyApplication.instance.getResources();
        if(curIndex == 0) {
            introTabIcon.setImageResource(R.mipmap.btn_intro_book_detail_selected);
            moreTabIcon.setImageResource(R.mipmap.btn_more_book_detail);
            introTabText.setTextColor(r.getColor(R.color.book_detail_intro_text_selected));
            moreTabText.setTextColor(r.getColor(R.color.book_detail_intro_text));
            introLayout.setBackgroundColor(r.getColor(R.color.book_detail_intro_bg_selected));
            moreLayout.setBackgroundColor(r.getColor(R.color.book_bg_detail_left_bar));
            rightIntroBar.setVisibility(View.GONE);
            rightMoreBar.setVisibility(View.VISIBLE);
        } else {
            introTabIcon.setImageResource(R.mipmap.btn_intro_book_detail);
            moreTabIcon.setImageResource(R.mipmap.btn_more_book_detail_selected);
            introTabText.setTextColor(r.getColor(R.color.book_detail_intro_text));
            moreTabText.setTextColor(r.getColor(R.color.book_detail_intro_text_selected));
            introLayout.setBackgroundColor(r.getColor(R.color.book_bg_detail_left_bar));
            moreLayout.setBackgroundColor(r.getColor(R.color.book_detail_intro_bg_selected));
            rightIntroBar.setVisibility(View.VISIBLE);
            rightMoreBar.setVisibility(View.GONE);
        }
    }

    private void onCoverClick() {
        // Example: buyStatus 2 calls buyBook, 1 opens the viewer, and 0 or any other value goes to
        // the purchase screen when online.
        if(buyStatus == 2) {
            buyBook();
        } else if(buyStatus == 1){
            openViewer();
        } else {
            buyOrOpen();
        }
    }

    /**
     * Opens the activity's purchase screen for the loaded book, passing 1 and the book's fields.
     * Without a network only the error is shown.
     */
    private void buyOrOpen() {
        if (NetworkApi.isNetworkAvailable()) {
            activity.showPurchase(detail.book.id, 1, detail.book.type, detail.book.name, detail.book.companyIdentifier, detail.book.identifier, detail.book.companyId, detail.book.cover);
        } else {
            activity.showNetworkError();
        }
    }

    private void onFreeClick() {
        // The action depends only on priceType: 1 opens the viewer, 0 calls buyBook, 2 goes to
        // buyOrOpen. Any other value does nothing.
        if(priceType == 1) {
            openViewer();
        } else if(priceType == 0){
            buyBook();
        } else if(priceType == 2){
            buyOrOpen();
        }
    }

    /**
     * Hands the book's ids and type to BookManager's default open, with the flag set to true.
     */
    private void buyBook() {
        BookManager.getInstance().openBookDefault(activity, detail.book.id, true, detail.book.companyId, detail.book.companyIdentifier, detail.book.identifier, detail.book.type);
    }

    private void buyByRequest(){
        BookManager.getInstance().openBookDefault(activity, detail.book.id, true, detail.book.companyId, detail.book.companyIdentifier, detail.book.identifier, detail.book.type);
    }

    private void openViewer(){
        // The id is stored on the application object before the activity is asked to start the
        // viewer.
        MyApplication.instance.pendingBookId = detail.book.id;
        activity.startViewer();
    }



    /**
     * Without pushSetting nothing is sent. The record goes out with flag 22 and is tagged with
     * volleyTag, so its result comes back as a detail_success or detail_fail broadcast.
     */
    private void addToShelf() {
        if (MyApplication.instance.pushSetting != null) {
            (!DisplayUtil.isPad() && !isFree ? shiduButton : addCollectionButton).setClickable(false);
            BookTaskHelper.addRecordAsync(volleyTag, 22, MyApplication.instance.pushSetting.memberId, bookId, 1, detail.book.companyId, detail.book.companyIdentifier, detail.book.identifier);
        }
    }

    /**
     * The two detail actions include volleyTag, so they are private to this instance. All the
     * other actions are shared and are filtered by book id where that matters.
     */
    private void registerReceiver() {
        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        // 详情
        filter.addAction("detail_success" + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        // 登录、注销
        filter.addAction("login_success");
        filter.addAction("logout_success");
        // 详情增删
        filter.addAction("book_detail_add_coll_success");
        filter.addAction("book_detail_del_coll_success");
        // 支付
        filter.addAction("book_pay_success");
        filter.addAction("pay_frag_get_book_success");
        filter.addAction("has_got_purchase");
        // 退出阅读器
        filter.addAction("quit_viewer");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        BroadcastUtil.unregisterReceiver(receiver);
    }

    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if(BroadcastUtil.isActivityDestroyed(activity)) {
                return;
            }
            String action = intent.getAction();
            // Flag 20 marks a detail fetch (see loadDetail), and flag 22 marks a shelf record (see
            // addToShelf).
            int flag = intent.getIntExtra("key_worker_flag",-1);
            if(action.equals("detail_success" + volleyTag)) {
                if(flag == 20) {
                    handleWorkerData(intent);
                } else if(flag == 22){
                    Resources r = MyApplication.instance.getResources();
                    activity.showToast(R.string.sts_11018);
                    // A successful shelf record sets collectState to 1, so the shelf button
                    // changes to its already-added text and is disabled.
                    setStatusAndRefresh(r, 1);
                }
            } else if(action.equals("detail_fail" + volleyTag)) {
                if(flag == 20) {
                    showCry();
                } else if(flag == 22){
                    activity.showToast(R.string.sts_11019);
                    (!DisplayUtil.isPad() && !isFree ? shiduButton : addCollectionButton).setClickable(true);
                }
            } else if(action.equals("login_success")){
                reloadDetail();
            } else if(action.equals("logout_success")){
                reloadDetail();
            } else if(action.equals("book_detail_add_coll_success")){
                int id = intent.getIntExtra("key_detail_item_id", -1);
                // The shelf change applies only when it is for the book shown here. A broadcast
                // without an id reads as -1.
                if(detail != null && id == detail.book.id) {
                    Resources r = getResources();
                    setStatusAndRefresh(r, 1);
                }
            } else if(action.equals("book_detail_del_coll_success")){
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if(detail != null && id == detail.book.id) {
                    Resources r = getResources();
                    setStatusAndRefresh(r, 0);
                }
            } else if(action.equals("book_pay_success")){
                onBookPaid(intent);
            } else if(action.equals("pay_frag_get_book_success")){
                onPayGot(intent);
            } else if(action.equals("has_got_purchase")){
                reloadDetail();
            } else if(action.equals("quit_viewer")) {
                onQuitViewer();
            }
        }
    }

    private void onQuitViewer(){
        reloadDetail();
    }

    private void onPayGot(Intent intent){
        // The local detail from the intent shadows the field, and it is compared with the id from
        // the arguments. With auto-open the screen reloads right away; otherwise needRefresh is
        // set.
        BookDetail detail = (BookDetail) intent.getSerializableExtra("key_worker_data");
        if(detail!=null && detail.book.id == bookId){
            boolean needAutoOpen = intent.getBooleanExtra("key_worker_data_2", false);
            if (needAutoOpen) {
                reloadDetail();
            }else{
                needRefresh = true;
            }
        }
    }

    private void onBookPaid(Intent intent){
        // The local bookId from the intent shadows the field, and it is matched against the loaded
        // book.
        int bookId = intent.getIntExtra("key_detail_item_id", -1);
        if(detail != null && bookId == detail.book.id) {
            markPaidLocal();
        }
    }

    private void markPaidLocal(){
        // Marks the book as paid and added in memory, then re-renders price and buttons without a
        // network request.
        detail.book.payStatus = 2;
        detail.collectState = 1;
        Resources r = MyApplication.instance.getResources();
        renderPrice(r);
    }

    private void reloadDetail() {
        loadDetail(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
    }

    private void setStatusAndRefresh(Resources r, int status) {
        // Only the two buttons are re-rendered. priceType and isFree keep the values from the last
        // renderPrice.
        detail.collectState = status;
        renderButtons(r);
    }

    private void loadCover(){
        // The returned cover URL is the base of the cache key loadBlur looks up.
        String urlCover = BookSetUiHelper.bindBookCover(detail, bookCover, getResources());
        // 设置类型角标
        BookSetUiHelper.setBookFlagIcon(typeFlag, detail.book.type);
        // 加载模糊背景
        loadBlur(urlCover);
    }

    /**
     * A two-step load. requestAsync fetches the book's JSON response, then fetchDetailAsync with
     * flag 20 parses it into the detail, which arrives as a "detail_success"/"detail_fail"
     * broadcast with volleyTag appended. Buttons stay disabled until refreshViews or showCry
     * enables them. Without pushSetting nothing is requested and nothing changes.
     */
    private void loadDetail(int companyId, String companyIdentifier, String identifier, int id) {
        if (MyApplication.instance.pushSetting != null) {
            int memberId = MyApplication.instance.pushSetting.memberId;
            if(NetworkApi.isNetworkAvailable()) {
                // 不可点击
                setAllClickable(false);
                BookTaskHelper.requestAsync(false, companyId, companyIdentifier, identifier, id, volleyTag, new ApiCallback() {
                    @Override
                    public void onError() {
                        showCry();
                    }

                    @Override
                    public void onSuccess(String response) {
                        // memberId was read from pushSetting when the request was made. The parsed
                        // detail comes back through DetailReceiver rather than through this
                        // callback.
                        BookTaskHelper.fetchDetailAsync(volleyTag, 20, response, memberId);
                    }
                });
            } else {
                showCry();
            }
        }
    }

    private void handleWorkerData(Intent intent){
        BookDetail detail = (BookDetail) intent.getSerializableExtra("key_worker_data");
        // Only status 1 replaces the stored detail, sends the has-got-detail broadcast and
        // redraws; any other status is ignored.
        if(detail.status==1) {
            this.detail = detail;
            BroadcastUtil.sendHasGetBookDetail();
            refreshDetail();
        }
    }

    private void refreshDetail(){
        // With no detail, which happens after a restore when none was saved, the retry section is
        // shown instead.
        if(detail == null) {
            showCry();
        } else {
            crySection.setVisibility(View.GONE);
            final Resources r = MyApplication.instance.getResources();
            renderPhoneDetail(r);
            // On a pad refreshViews waits 300 ms after the tab fragments have been added or shown.
            // The posted runnable is removed in onDestroy.
            if(DisplayUtil.isPad()){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews(r);
                    }
                }, 300);
            } else {
                refreshViews(r);
            }
        }
    }

    /**
     * Despite the name it serves both layouts: a pad gets the tab setup, a phone gets the intro,
     * related books, bookmarks, info texts and the expand and category listeners.
     */
    private void renderPhoneDetail(Resources r) {
        if(DisplayUtil.isPad()){
            setTabListeners();
            showTab();
        } else {
            renderInfo();
            // 相关资源
            BookSetUiHelper.setDownloadText(moreDetailText, detail, r);
            BookSetUiHelper.bindAllTexts(pageText, numText, sizeText, publishRightText, categoryText, validPeriodText, detail, r);
            // 展开简介
            expandIntro();
            setMoreListeners();
        }
    }

    private void refreshViews(Resources r) {
        // Enabling the buttons here ends the disabled state that loadDetail started.
        setAllClickable(true);
        // 封面
        loadCover();
        // 渲染价格
        renderPrice(r);
        // 书名、作者、标题
        PriceValidator.setTextOrEmpty(nameText, detail.book.name);
        PriceValidator.setTextOrEmpty(authorText, detail.book.author);
        BookSetUiHelper.clearText(titleText, detail, r);
    }

    private void expandIntro() {
        // Skipped once the user has expanded the intro, so a restored screen keeps the full text.
        if(!introRead) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // getLineCount is 0 until the text has been laid out, so the check re-posts
                    // itself until layout gives a count; a hidden (empty) intro is never laid out,
                    // so it is not waited for. Up to 3 lines are left as they are; more are cut to
                    // 3 and the expand button is shown.
                    int lc = introText.getLineCount();
                    if (lc > 3) {
                        introText.setMaxLines(3);
                        moreTextButton.setVisibility(View.VISIBLE);
                    } else if (lc == 0 && introText.getVisibility() == View.VISIBLE) {
                        handler.post(this);
                    }
                }
            });
        }
    }

    private void renderPrice(Resources r) {
        freeButton.setVisibility(View.VISIBLE);
        // priceType comes from chargeType and payStatus, and buyStatus from priceType and
        // trialPage. Both are set before renderButtons so the buttons use the new values.
        priceType = BookSetUiHelper.getDisplayMode(detail.book.chargeType, detail.book.payStatus);
        buyStatus = BookSetUiHelper.resolveBookType(priceType, detail.book.trialPage);
        renderButtons(r);
        // A priceType outside 0 to 2 leaves the free button's text and background as they were.
        if(priceType == 0) {
            renderFreeStatusZero(r);
        } else if(priceType == 1){
            renderFreeStatusOne(r);
        }else if(priceType == 2){
            renderFreeStatusTwo(r);
        }
        BookSetUiHelper.bindCountText(detail, priceType, r, buyCountText);
        BookSetUiHelper.bindPriceText(detail.book, r, originalPriceText, currentPriceText);
    }

    private void renderButtons(Resources r){
        // renderShidu must run first because it sets isFree, which renderAddCollection reads.
        renderShidu(r);
        renderAddCollection(r);
    }

    private void renderAddCollection(Resources r) {
        addCollectionButton.setVisibility(View.VISIBLE);
        // On a phone with a trial this button shows the purchase text in the buy color. Otherwise
        // it acts as the shelf button, and collectState decides its text.
        if(!DisplayUtil.isPad() && !isFree) {
            renderAddCollectionClickable(r);
        } else {
            setCollectText(addCollectionButton, r, false);
        }
    }

    private void renderAddCollectionClickable(Resources r){
        BookSetUiHelper.setPurchaseText(addCollectionButton, detail, r);
        addCollectionButton.setClickable(true);
        addCollectionButton.setTextColor(r.getColor(R.color.book_detail_add_bookshelf_text));
    }

    private void setCollectText(TextView button, Resources r, boolean isShiDuButton) {
        // collectState 1 gives the already-added text and a disabled button. Any other value gives
        // the add text and an enabled button.
        if (detail.collectState == 1) {
            setHasBoughtText(button, r, isShiDuButton);
        } else {
            setBuyText(button, r, isShiDuButton);
        }
    }

    private void setHasBoughtText(TextView button, Resources r, boolean isShiDuButton) {
        PriceValidator.setTextOrEmpty(button, r.getString(R.string.sts_11025));
        button.setClickable(false);
        button.setTextColor(r.getColor(R.color.book_detail_has_add_bookshelf_text));
    }

    private void setBuyText(TextView button, Resources r, boolean isShiDuButton) {
        PriceValidator.setTextOrEmpty(button, r.getString(R.string.sts_11011));
        button.setClickable(true);
        // isShiDuButton matters only for color: on a phone the add-collection button uses the
        // bookshelf color, and everything else is white.
        if(!DisplayUtil.isPad() && !isShiDuButton){
            button.setTextColor(r.getColor(R.color.book_detail_add_bookshelf_text));
        } else {
            button.setTextColor(r.getColor(R.color.white));
        }
    }

    private void renderShidu(Resources r) {
        // The trial button shows only for priceType 1 or 2 with a non-zero trialPage, and isFree
        // is set to the opposite. Example: priceType 0 with trialPage 10 hides it and sets isFree
        // to true.
        if(priceType == 2 && detail.book.trialPage != 0){
            shiduButton.setVisibility(View.VISIBLE);
            isFree = false;
        } else if(priceType == 1 && detail.book.trialPage != 0){
            shiduButton.setVisibility(View.VISIBLE);
            isFree = false;
        } else{
            shiduButton.setVisibility(View.GONE);
            isFree = true;
        }
        // On a pad, or without a trial, this button shows the purchase text in white. On a phone
        // with a trial it acts as the shelf button.
        if(DisplayUtil.isPad() || isFree){
            renderShiduFree(r);
        } else {
            setCollectText(shiduButton, r, true);
        }
    }

    private void renderShiduFree(Resources r){
        BookSetUiHelper.setPurchaseText(shiduButton, detail, r);
        shiduButton.setTextColor(r.getColor(R.color.white));
    }

    /**
     * priceType 0: free/pay background, with a label chosen by the book type.
     */
    private void renderFreeStatusZero(Resources r) {
        PriceValidator.setFreePayBackground(r, freeButton);
        BookSetUiHelper.setPriceLabel(freeButton, detail.book.type, r);
    }

    /**
     * priceType 1: the same free/pay background with a fixed string.
     */
    private void renderFreeStatusOne(Resources r) {
        PriceValidator.setFreePayBackground(r, freeButton);
        PriceValidator.setTextOrEmpty(freeButton, r.getString(R.string.sts_12006));
    }

    /**
     * priceType 2: the price background with its own fixed string.
     */
    private void renderFreeStatusTwo(Resources r) {
        PriceValidator.setPriceBackground(r, freeButton);
        PriceValidator.setTextOrEmpty(freeButton, r.getString(R.string.sts_13011));
    }

    private void loadBlur(String cover) {
        // The blurred image is cached under the hash of the cover URL plus a fixed suffix. A hit
        // is shown at once; a miss starts a CoverBlurTask.
        String key = cover + ".detailBlur";
        String hashedKey = CacheKeys.hash(key);
        Bitmap b = MyApplication.instance.appCache.getBitmap(hashedKey);
        if (b == null) {
            // The task is posted, not started inline, so it begins after the current message. The
            // posted runnable is dropped if onDestroy runs first.
            handler.post(new Runnable() {
                public void run() {
                    new CoverBlurTask().executeOnExecutor(MyApplication.instance.cachedExecutor, detail.book);
                }
            });
        } else {
            blurCover.setImageBitmap(b);
        }
    }

    /**
     * Runs on the application's cachedExecutor. The blur work happens off the main thread, and the
     * result is set on the main thread in onPostExecute.
     */
    class CoverBlurTask extends AsyncTask<Book,Integer,Bitmap> {
        @Override
        protected Bitmap doInBackground(Book... input) {
            return loadBlurBitmap(input);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBlur(result);
        }

        protected Bitmap loadBlurBitmap(Book[] input){
            Book book = input[0];
            Bitmap b = null;
            if (book != null) {
                String path = BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, false);
                // Blurs only a cover bitmap already in the app cache under its hashed URL. If it
                // is not there, null is returned and the background stays unchanged.
                Bitmap bm = MyApplication.instance.appCache.getBitmap(CacheKeys.hash(path));
                if (bm != null) {
                    b = BitmapUtil.blur(bm, 30, 4);
                    if(b != null) {
                        // The result is stored under the same suffix pattern loadBlur reads, so
                        // later visits skip the blur.
                        String key = path + ".detailBlur";
                        MyApplication.instance.appCache.putBitmap(CacheKeys.hash(key), b);
                    }
                }
            }
            return b;
        }

        protected void showBlur(Bitmap bitmap){
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                blurCover.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * categoryText exists only in the phone layout, so it is skipped on a pad.
     */
    private void setAllClickable(boolean b) {
        addCollectionButton.setClickable(b);
        shiduButton.setClickable(b);
        shareButton.setClickable(b);
        freeButton.setClickable(b);
        crySection.setClickable(b);
        if(!DisplayUtil.isPad()){
            categoryText.setClickable(b); // 手机，相关图书可点击
        }
    }

    private void showCry() {
        // crySection is among the views setAllClickable enables, so this also makes the retry tap
        // work after loadDetail disabled it.
        crySection.setVisibility(View.VISIBLE);
        setAllClickable(true);
    }

    private void renderInfo(){
        boolean noIntro = false;
        boolean noBook = false;
        // 引用简介
        if(TextUtils.isEmpty(detail.book.intro)) {
            introText.setVisibility(View.GONE);
            noIntro = true;
        } else {
            introText.setVisibility(View.VISIBLE);
            PriceValidator.setTextOrEmpty(introText, detail.book.intro);
        }
        // 更多书籍
        int size = detail.relatedBooks.size();
        if(size != 0) {
            moreBookView.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            int pageSize = 3;
            if(DisplayUtil.isPad()) {
                pageSize = 5;
            }
            // The pager splits the related books into pages of pageSize books and is built on the
            // child FragmentManager.
            BookPagerAdapter adapter = new BookPagerAdapter(getChildFragmentManager(), detail.relatedBooks, pageSize, detailCallback);
            viewPager.setAdapter(adapter);
            pageIndicator.setViewPager(viewPager);
            // A single indicator page is hidden: with page size 3, up to three related books fit on
            // one page and the dots are not shown.
            if(size <= pageSize){
                pageIndicator.setVisibility(View.GONE);
            } else {
                pageIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            moreBookView.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            noBook = true;
        }
        // bindBookMarks fills the tag layout and reports whether there were no bookmarks. The
        // bottom divider is hidden only when the intro, the related books and the bookmarks are
        // all absent.
        boolean noMark = BookTaskHelper.bindBookMarks(detail, activity, flowLayout, bookmarkBlView, bookmarkView, actionListener);
        if(noMark && noIntro && noBook) {
            bottomDivider.setVisibility(View.GONE);
        } else {
            bottomDivider.setVisibility(View.VISIBLE);
        }
    }
}
