package com.bravano.vvportal.fragment;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.DialogCallback;
import com.bravano.vvportal.callback.LoginRequestListener;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.control.AccountTaskHelper;
import com.bravano.vvportal.control.AccountWorker;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.control.LoginHelper;
import com.bravano.vvportal.dialog.AlertDialogFragment;
import com.bravano.vvportal.fragment.dialog.ModNickNameFragment;
import com.bravano.vvportal.fragment.dialog.ModPasswordFragment;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.logs.ErrorLogger;

import java.text.DecimalFormat;

public class PersonalFragment extends BaseFragment implements View.OnClickListener, SettingFragment.SettingCallback, ModNickNameFragment.ModNickNameListener, ModPasswordFragment.ModPasswordListener, EditInfoFragment.EditInfoCallback, BackCallback, LoginRequestListener {
    public static final int IDENTITY_STUDENT = 2;

    public final static int FRAGMENT_PURCHASE           = 0;
    public final static int FRAGMENT_MESSAGE            = 1;
    public final static int FRAGMENT_SETTING            = 2;
    public final static int FRAGMENT_EDIT_INFO          = 3;
    public final static int FRAGMENT_AGREEMENT          = 4;
    public final static int FRAGMENT_ABOUT_US           = 5;
    public final static int FRAGMENT_SERVICE            = 6;
    public final static int FRAGMENT_ACTIVATE           = 7;
    public final static int FRAGMENT_MOD_NICK_NAME      = 8;
    public final static int FRAGMENT_MOD_PASSWORD       = 9;

    /**
     * Holds one of the FRAGMENT_ values, or Integer.MIN_VALUE when no child page is open. The
     * FRAGMENT_ values must stay distinct from each other and from that sentinel.
     */
    public int currentFragment;
    private HostActivity host;
    private FragmentManager fragmentManager;
    private View purchaseButton, messageButton, settingButton, activateButton, serviceButton;
    private TextView accountText;
    private NetworkImageView userHeadView;
    private ImageView headCamIcon, headBgImage;
    private View messageRedDot;
    private Handler handler;
    private PersonalReceiver userReceiver;
    private ClearCacheCallback clearCacheCallback;
    private String uniqueTag;

    private boolean loginRequired;
    private boolean needRefresh;

    class PersonalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the host has gone; they are ignored then because most
            // actions touch the host.
            if (BroadcastUtil.isActivityDestroyed(host)) return;

            String action = intent.getAction();
            if(action != null) {
                switch (action) {
                    case "personal_user_info_success":
                        refreshUserInfo();
                        break;
                    // Registered but deliberately left without handling.
                    case "personal_user_info_fail":
                        break;
                    case "personal_message_personal_success":
                        refreshMessageBadge();
                        break;
                    case "personal_message_personal_fail":
                        break;
                    case "login_success":
                        resetAfterLogin();
                        break;
                    case "decrease_msg_count":
                        decreaseMessageCount();
                        break;
                    case "get_msg_count":
                        refreshMessageBadge();
                        break;
                    // Resets the page stack and logs out before the host clears user data and
                    // shows the kick dialog.
                    case "been_kick":
                        logoutAndReset();
                        host.clearUserData();
                        host.showKickDialog();
                        break;
                    case "personal_switch_to_purchase":
                        onSwitchToPurchase(intent);
                        break;
                }
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentFragment = savedInstanceState.getInt("KEY_CUR_FRAGMENT");
        }
    }

    private void bindViews(View view) {
        userHeadView = (NetworkImageView) view.findViewById(R.id.iv_personal_user_head);
        headCamIcon= (ImageView) view.findViewById(R.id.iv_personal_user_head_cam);
        headBgImage= (ImageView) view.findViewById(R.id.iv_user_header_bg);
        accountText = (TextView) view.findViewById(R.id.tv_personal_account);
        settingButton = view.findViewById(R.id.btn_personal_setting);
        activateButton = view.findViewById(R.id.btn_personal_activate);
        serviceButton = view.findViewById(R.id.btn_personal_service);
        messageButton = view.findViewById(R.id.btn_personal_message);
        purchaseButton = view.findViewById(R.id.btn_personal_purchase);
        messageRedDot = view.findViewById(R.id.iv_per_msg_red_dot);
    }

    private void setupViews() {
        userHeadView.setDefaultImageResId(R.mipmap.ic_member_head_def);
        userHeadView.setErrorImageResId(R.mipmap.ic_member_head_def);
        refreshUserInfo();
        if (DisplayUtil.isPad()) headBgImage.setImageResource(R.mipmap.bg_personal_pad);
        else headBgImage.setImageResource(R.mipmap.bg_personal_phone);
    }

    /**
     * The student identity shows placeholder text and marks that a tap on the account should ask
     * for login. Other identities show their account name.
     */
    private void updateAccountName() {
        if (MyApplication.instance.pushSetting != null) {
            if (MyApplication.instance.pushSetting.userType == IDENTITY_STUDENT) {
                PriceValidator.setTextOrEmpty(accountText, getString(R.string.sts_12013));

                loginRequired = true;
            } else {
                PriceValidator.setTextOrEmpty(accountText, MyApplication.instance.pushSetting.memberNickname);

                loginRequired = false;
            }
        }
    }

    private void refreshUserInfo() {
        updateAccountName();
        updateHeadImage();
    }

    private void updateHeadImage() {
        if (MyApplication.instance.pushSetting != null) {
            // An empty URL loads no remote image, so the default head set in setupViews is shown.
            // There is no camera hint for the student identity.
            if (MyApplication.instance.pushSetting.userType == IDENTITY_STUDENT) {
                userHeadView.setImageUrl("", MyApplication.instance.imageLoader);
                headCamIcon.setVisibility(View.GONE);
            } else  {
                String headUrl = BitmapUtil.getCoverUrl();
                userHeadView.setImageUrl(headUrl, MyApplication.instance.imageLoader);
                // Without a stored head image, the camera icon is shown over the default head.
                if(TextUtils.isEmpty(MyApplication.instance.pushSetting.memberLogoUrl)) {
                    headCamIcon.setVisibility(View.VISIBLE);
                } else {
                    headCamIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindClickListeners() {
        settingButton.setOnClickListener(this);
        purchaseButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        activateButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
        userHeadView.setOnClickListener(this);
        accountText.setOnClickListener(this);
    }

    private void reattachFragments() {
        bindFragmentListeners();
        refreshToolbar();
    }

    /**
     * Restored child fragments come back without their callbacks. They are rewired by tag, so
     * these tags must match the ones passed to FragmentNavigator and to the clear-cache dialog.
     */
    private void bindFragmentListeners() {
        IndependentMessageFragment messageFragment = (IndependentMessageFragment) fragmentManager.findFragmentByTag("FRAG_MESSAGE");
        if(messageFragment != null) messageFragment.setCallback(this);

        PurchaseFragment purchaseFragment = (PurchaseFragment) fragmentManager.findFragmentByTag("FRAG_PURCHASE");
        if(purchaseFragment != null) purchaseFragment.setCallback(this);

        IndependentActivateFragment activateFragment = (IndependentActivateFragment) fragmentManager.findFragmentByTag("FRAG_ACTIVATE");
        if(activateFragment != null) activateFragment.setCallback(this);

        ServiceFragment serviceFragment = (ServiceFragment) fragmentManager.findFragmentByTag("FRAG_SERVICE");
        if(serviceFragment != null) serviceFragment.setRefreshListener(this);

        AgreementFragment agreementFragment = (AgreementFragment) fragmentManager.findFragmentByTag("FRAG_AGREEMENT");
        if (agreementFragment != null) agreementFragment.setCallback(this);

        AboutUsFragment aboutUsFragment = (AboutUsFragment) fragmentManager.findFragmentByTag("FRAG_ABOUT_US");
        if (aboutUsFragment != null) aboutUsFragment.setCallback(this);

        SettingFragment settingFragment = (SettingFragment) fragmentManager.findFragmentByTag("FRAG_SETTING");
        if (settingFragment != null) {
            settingFragment.setCallback(this);
            settingFragment.setBackCallback(this);
        }

        AlertDialogFragment clearCacheDialog = (AlertDialogFragment) fragmentManager.findFragmentByTag("FRAG_CLEAR_CACHE");
        if (clearCacheDialog != null) clearCacheDialog.setListener(clearCacheCallback);

        EditInfoFragment editInfoFragment = findEditInfoFragment();
        if (editInfoFragment != null) {
            editInfoFragment.setCallback(this);
            editInfoFragment.setTitleBarListener(this);
        }

        ModPasswordFragment modPasswordFragment = (ModPasswordFragment)fragmentManager.findFragmentByTag("FRAG_MOD_PASSWORD");
        if (modPasswordFragment != null) modPasswordFragment.setListener(this);

        ModNickNameFragment modNickNameFragment = (ModNickNameFragment)fragmentManager.findFragmentByTag("FRAG_MOD_NICK_NAME");
        if (modNickNameFragment != null) modNickNameFragment.setListener(this);
    }

    /**
     * Uses the restored currentFragment, so after recreation the toolbar matches the page left
     * open.
     */
    private void refreshToolbar() {
        if (currentFragment == Integer.MIN_VALUE) hideToolbar();
        else showToolbar();
    }

    //显示Toolbar
    private void showToolbar() {
        BookSetUiHelper.refreshIfBookSet(host);
    }

    //隐藏Toolbar
    private void hideToolbar() {
        BookSetUiHelper.reloadIfBookSet(host);
    }

    private void resetAfterLogin() {
        resetToHome();
    }

    /**
     * The stack is reset before logout. The tab switch only happens when LoginHelper reports state
     * two or three afterwards.
     */
    private void logoutAndReset() {
        resetToHome();
        LoginHelper.logout();
        boolean needReload = LoginHelper.isStateTwo() || LoginHelper.isStateThree();
        if (needReload) host.switchTab(false);
    }

    /**
     * Clears child pages, hides the toolbar and marks no page current, then reloads the account
     * display and data.
     */
    private void resetToHome() {
        popAllFragments();
        hideToolbar();
        currentFragment = Integer.MIN_VALUE;
        refreshUserInfo();
        refreshAll();
    }

    /**
     * Pops one entry, then posts itself again so the next check of getBackStackEntryCount sees the
     * completed pop. With 3 entries: pop and post, pop and post, then the last pop at count 1 ends
     * the chain.
     */
    private void popAllFragments() {
        // Covers a count of 0 as well, where the pop has nothing to remove and no further pass is
        // posted.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            fragmentManager.popBackStack();
        } else {
            fragmentManager.popBackStack();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    popAllFragments();
                }
            });
        }
    }

    /**
     * Returns to the parent page. Agreement and About Us sit under Settings, and nickname and
     * password sit under Edit Info, so the toolbar stays. Any other page goes back to the root,
     * where the toolbar is hidden.
     */
    private void popFragmentAndRestore() {
        fragmentManager.popBackStack();
        if (currentFragment == FRAGMENT_AGREEMENT || currentFragment == FRAGMENT_ABOUT_US) {
            showToolbar();
            currentFragment = FRAGMENT_SETTING;
        } else if (currentFragment == FRAGMENT_MOD_NICK_NAME || currentFragment == FRAGMENT_MOD_PASSWORD) {
            showToolbar();
            currentFragment = FRAGMENT_EDIT_INFO;
        } else {
            hideToolbar();
            currentFragment = Integer.MIN_VALUE;
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        this.host = (HostActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The time suffix makes the tag unique to this instance. onDestroy can then cancel only
        // the requests it started.
        uniqueTag = getClass().getSimpleName() + System.currentTimeMillis();
        fragmentManager = getChildFragmentManager();
        currentFragment = Integer.MIN_VALUE;
        handler = new Handler();
        clearCacheCallback = new ClearCacheCallback();
        // Runs after the MIN_VALUE default so a saved page index overrides it.
        restoreState(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so broadcasts are received across view
        // recreation as long as the fragment exists.
        registerUserReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        bindViews(view);
        setupViews();
        bindClickListeners();
        reattachFragments();
        //Book set mode
        if (host instanceof BookSetActivity) refreshAll();
        // Consumes every touch so it does not fall through to views beneath this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers with the host once the activity exists, so the host can reach this fragment.
        host.setPersonalFragment(this);
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that ScreenUtils throttles.
        if (ScreenUtils.isThrottled()) {
            return;
        }

        // Each page opens only when it is not already current, so repeated taps do not stack
        // duplicate copies.
        switch (v.getId()) {
            case R.id.btn_personal_purchase:
                if (currentFragment != FRAGMENT_PURCHASE) {
                    currentFragment = FRAGMENT_PURCHASE;
                    showPurchaseFragment(false);
                }
                break;
            case R.id.btn_personal_message:
                if (currentFragment != FRAGMENT_MESSAGE) {
                    currentFragment = FRAGMENT_MESSAGE;
                    showMessageFragment(false);
                }
                break;
            case R.id.btn_personal_setting:
                if (currentFragment != FRAGMENT_SETTING) {
                    currentFragment = FRAGMENT_SETTING;
                    showSettingFragment();
                }
                break;
            case R.id.btn_personal_activate:
                if (currentFragment != FRAGMENT_ACTIVATE) {
                    currentFragment = FRAGMENT_ACTIVATE;
                    showActivateFragment();
                }
                break;
            // Users of the student identity go to login instead of Edit Info. The break inside the
            // branch skips the rest of the case.
            case R.id.iv_personal_user_head:
                if (MyApplication.instance.pushSetting != null) {
                    if(MyApplication.instance.pushSetting.userType == IDENTITY_STUDENT) {
                        onAccountClicked();
                        break;
                    }
                    if (currentFragment != FRAGMENT_EDIT_INFO) {
                        currentFragment = FRAGMENT_EDIT_INFO;
                        showEditInfoFragment();
                        updateHeadImage();
                    }
                }
                break;
            case R.id.btn_personal_service:
                if (currentFragment != FRAGMENT_SERVICE) {
                    currentFragment = FRAGMENT_SERVICE;
                    showServiceFragment();
                }
                break;
            case R.id.tv_personal_account:
                onAccountClicked();
                break;
            default: break;
        }
    }

    private void onAccountClicked() {
        // loginRequired is only set from pushSetting, so it stays false while pushSetting is null
        // and a tap does nothing.
        if (loginRequired) host.showLoginDialog();
    }

    private void showPurchaseFragment(boolean isBackToPurchase) {
        FragmentNavigator.showPurchaseFragment(fragmentManager, "FRAG_PURCHASE", isBackToPurchase, this);
        showToolbar();
    }

    private void showMessageFragment(boolean isBackToMessageFragment) {
        FragmentNavigator.showIndependentMessageFragment(fragmentManager, "FRAG_MESSAGE", isBackToMessageFragment, this);
        showToolbar();
    }

    private void showSettingFragment() {
        FragmentNavigator.showSettingFragment(fragmentManager, "FRAG_SETTING", this, this);
        showToolbar();
    }

    private void showActivateFragment() {
        FragmentNavigator.showIndependentActivateFragment(fragmentManager, "FRAG_ACTIVATE", this);
        showToolbar();
    }

    private void showServiceFragment() {
        FragmentNavigator.showServiceFragment(fragmentManager, "FRAG_SERVICE", this);
        showToolbar();
    }

    private void showEditInfoFragment() {
        FragmentNavigator.showEditInfoFragment(fragmentManager, "FRAG_EDIT_INFO", this, this);
        showToolbar();
    }

    @Override
    public void editNickName() {
        showModNickNameFragment();
        // The state is set after the page is shown. It records which parent popFragmentAndRestore
        // should return to.
        currentFragment = FRAGMENT_MOD_NICK_NAME;
    }

    @Override
    public void modifyPassword() {
        showModPasswordFragment();
        currentFragment = FRAGMENT_MOD_PASSWORD;
    }

    private void showAgreementFragment() {
        FragmentNavigator.showAgreementFragment(fragmentManager, "FRAG_AGREEMENT", this);
        showToolbar();
    }

    private void showAboutUsFragment() {
        FragmentNavigator.showAboutUsFragment(fragmentManager, "FRAG_ABOUT_US", this);
        showToolbar();
    }

    private void showModPasswordFragment() {
        FragmentNavigator.showModPasswordFragment(fragmentManager, "FRAG_MOD_PASSWORD", this);
        showToolbar();
    }

    private void showModNickNameFragment() {
        FragmentNavigator.showModNickNameFragment(fragmentManager, "FRAG_MOD_NICK_NAME", this);
        showToolbar();
    }

    private void showClearCacheDialog() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance("FRAG_CLEAR_CACHE", getString(R.string.sts_15016), getString(R.string.sts_15017), getString(R.string.sts_14028), getString(R.string.sts_14027), true, true);
        dialog.show(fragmentManager, "FRAG_CLEAR_CACHE");
        // The listener is set on this instance directly. bindFragmentListeners sets it again if
        // the dialog is restored after recreation.
        dialog.setListener(clearCacheCallback);
    }

    private void registerUserReceiver() {
        userReceiver = new PersonalReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("personal_user_info_success");
        intentFilter.addAction("personal_user_info_fail");
        intentFilter.addAction("personal_message_personal_fail");
        intentFilter.addAction("personal_message_personal_success");
        intentFilter.addAction("login_success");
        intentFilter.addAction("decrease_msg_count");
        intentFilter.addAction("get_msg_count");
        intentFilter.addAction("been_kick");
        intentFilter.addAction("personal_switch_to_purchase");
        BroadcastUtil.registerReceiver(userReceiver, intentFilter);
    }

    /**
     * The dot's tag holds the unread count as a string. A tag of "3" shows 2, and "1" hides the
     * dot. An empty or unparsable tag counts as 0 and also hides it.
     */
    private synchronized void decreaseMessageCount() {
        String tag = (String) messageRedDot.getTag();
        if (!TextUtils.isEmpty(tag)) {
            int count = 0;
            try {
                count = Integer.parseInt(tag);
            } catch (NumberFormatException e) {
                ErrorLogger.logException(e);
            }
            if (count != 0) {
                if (count - 1 != 0) showMessageDot(--count);
                else hideMessageDot();
            } else {
                hideMessageDot();
            }
        } else {
            hideMessageDot();
        }
    }

    private void hideMessageDot() {
        if (messageRedDot != null) {
            messageRedDot.setVisibility(View.GONE);
            // Keeps the tag at "0" so a later decreaseMessageCount sees a parsable zero rather
            // than a stale count.
            messageRedDot.setTag("0");
        }
        // The host is told even when the dot view does not exist yet, so its own badge still
        // matches.
        host.updateMessageDot(0);
    }

    public void setMessageCount(int unreadMessage) {
        if (unreadMessage == 0) {
            hideMessageDot();
        } else {
            showMessageDot(unreadMessage);
        }
    }

    private void showMessageDot(int count) {
        if (messageRedDot != null) {
            messageRedDot.setVisibility(View.VISIBLE);
            messageRedDot.setTag(String.valueOf(count));
        }
        host.updateMessageDot(count);
    }

    private void onSwitchToPurchase(Intent intent) {
        showPurchaseTab();
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.cancelRequest(uniqueTag);
        // Drops any popAllFragments passes still queued so none run against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        BroadcastUtil.unregisterReceiver(userReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the open page so restoreState and refreshToolbar can rebuild it after recreation.
        outState.putInt("KEY_CUR_FRAGMENT", currentFragment);
    }

    @Override
    public void onAgreementRequested() {
        showAgreementFragment();
        currentFragment = FRAGMENT_AGREEMENT;
    }

    @Override
    public void onUserInfoChanged() {
        needRefresh = true;
        host.notifyPersonalChanged();
    }

    @Override
    public void onAboutUsRequested() {
        showAboutUsFragment();
        currentFragment = FRAGMENT_ABOUT_US;
    }

    @Override
    public void onClearCacheRequested() {
        showClearCacheDialog();
    }

    @Override
    public void onLogoutRequested() {
        logoutAndReset();
    }

    @Override
    public void onAccountTaskRequested(String tag) {
        // Offline, only the personal page is refreshed and the account task is not started.
        if (NetworkApi.isNetworkAvailable()) {
            AccountTaskHelper.editInfoAsync(3, tag);
        } else {
            host.refreshPersonal();
        }
    }

    @Override
    public void onBack() {
        popFragmentAndRestore();
    }

    public EditInfoFragment findEditInfoFragment() {
        return (EditInfoFragment) fragmentManager.findFragmentByTag("FRAG_EDIT_INFO");
    }

    @Override
    public void onHeadImageSaved() {
        updateHeadImage();
    }

    @Override
    public void onNicknameSaved() {
        // The page is popped first, then the header name is reloaded to show the new nickname.
        popFragmentAndRestore();
        updateAccountName();
    }

    class ClearCacheCallback extends DialogCallback {

        @Override
        public void onPositiveClick(String fragTag, View viewById) {
            // The callback is shared, so only the clear-cache dialog's tag triggers a clear.
            if (fragTag.equals("FRAG_CLEAR_CACHE")) {
                // Shows 0.00M straight away, before the books are refreshed.
                onCacheSizeComputed(0);
                BookManager.getInstance().refreshBooks();
                host.refreshAfterCacheClear();
            }
        }
    }

    /**
     * Converts bytes to megabytes with two decimals, e.g. 1572864 becomes "1.50M". Nothing is
     * shown unless the Settings page is present.
     */
    public void onCacheSizeComputed(long cacheSize) {
        SettingFragment settingFragment = (SettingFragment)fragmentManager.findFragmentByTag("FRAG_SETTING");
        if (settingFragment != null) {
            DecimalFormat df = new DecimalFormat("0.00");
            double temp = ((double) cacheSize) / 1024 / 1024;
            settingFragment.setCacheSize(df.format(temp) + "M");
        }
    }

    public void onServiceBack() {
        popFragmentAndRestore();
    }

    public void onActivateBack() {
        popFragmentAndRestore();
    }

    public void onPurchaseBack() {
        popFragmentAndRestore();
    }

    /**
     * Clears the whole child stack before showing Purchase. The flag passed in marks this as a
     * return to Purchase rather than a first open.
     */
    @Override
    public void showPurchaseTab() {
        if (currentFragment != FRAGMENT_PURCHASE) {
            currentFragment = FRAGMENT_PURCHASE;
            popAllFragments();
            showPurchaseFragment(true);
        }
    }

    @Override
    public void showMessageTab() {
        if (currentFragment != FRAGMENT_MESSAGE) {
            currentFragment = FRAGMENT_MESSAGE;
            popAllFragments();
            showMessageFragment(true);
        }
    }

    /**
     * Messages are refetched subject to the request interval. Then account data, any open Edit
     * Info page, the header and the toolbar are refreshed.
     */
    @Override
    public void onRefreshRequested() {
        refreshMessages(true);
        refreshAll();
        refreshEditInfoIfNeeded();
        refreshUserInfo();
        refreshToolbar();
        // needRefresh is only set by onUserInfoChanged; when set, the host is told again after
        // this refresh.
        if (needRefresh) host.notifyPersonalChanged();
    }

    @Override
    public void onNeedLogin() {
        host.showLoginPage();
    }

    public void refreshAll() {
        loadUserInfo(true, false);
        refreshMessageBadge();
    }

    private void refreshEditInfoIfNeeded() {
        if (currentFragment == FRAGMENT_EDIT_INFO) {
            EditInfoFragment fragment = findEditInfoFragment();
            if (fragment != null) fragment.uploadHeadImage();
        }
    }

    public void refreshMessageBadge() {
        if (MyApplication.instance.pushSetting != null) host.refreshBookshelf();
    }

    /**
     * needLog and isUserAction are passed through to AccountWorker; no request is made while
     * pushSetting is null.
     */
    private void loadUserInfo(boolean needLog, boolean isUserAction) {
        if (MyApplication.instance.pushSetting != null) {
            final int accountId = MyApplication.instance.pushSetting.memberId;
            final int accountType = MyApplication.instance.pushSetting.userType;
            AccountWorker.guardedDownload(needLog, accountId, uniqueTag, new AccountWorker.ResultCallback() {
                @Override
                public void onError() {
                    host.refreshPersonal();
                }

                @Override
                public void onSuccess(String loginToken) {
                    AccountWorker.queryMessages(loginToken, 83, isUserAction, accountId, accountType);
                }
            });
        }
    }

    // Runs the request on the app executor; when checkInterval is set it only runs if NetworkApi allows it
    private void refreshMessages(final boolean checkInterval) {
        // Skipped for the student identity and while offline; in those cases nothing is requested.
        if (MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType != IDENTITY_STUDENT && NetworkApi.isNetworkAvailable()) {
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When checkInterval is set, NetworkApi decides whether enough time has
                        // passed for request type 3.
                        if (!checkInterval || NetworkApi.isCacheExpired(3)) {
                            NetworkApi.requestPersonalMessage(uniqueTag, new ApiCallback() {
                                @Override
                                public void onError() {
                                    host.refreshPersonal();
                                }

                                @Override
                                public void onSuccess(String response) {
                                    AccountWorker.submitPersonalInfo(80, response);
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            });
        }
    }

    /**
     * 返回true时，没有可以弹出的子页面
     */
    public boolean handleBackPressed() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return true;
        } else {//FragCount >= 1
            popFragmentAndRestore();
            return false;
        }
    }

    public void notifyEditInfoFragment(){
        EditInfoFragment fragment = findEditInfoFragment();
        if(fragment != null) fragment.requestCameraPermission();
    }

    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }
}
