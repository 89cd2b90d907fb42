/*
 * Settings page whose rows are forwarded to a SettingCallback. Each time it starts, it measures
 * the cache in the background and reports the raw byte count through onCacheSizeComputed.
 * setCacheSize takes back a formatted string for display. Log out is handled here: the button is
 * disabled, the request is sent under requestTag, and the server's answer goes to
 * AccountTaskHelper.logoutAsync. The button is re-enabled by the callback's error path, by an
 * exception when starting the request, or by the outcome broadcast that LogoutReceiver handles.
 * requestTag lets onDestroy cancel a logout still in flight.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.control.AccountTaskHelper;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.export.StatFileHelper;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Settings page of the personal centre: the cache size with its clear row, the agreement, about
 * us, and log out (shown only to a signed-in member). Each row is handed to the SettingCallback;
 * log out first tells the server (72929), whose answer AccountTaskHelper.logoutAsync turns into
 * the guest member and setting_logout_success.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * May be null; every use checks it, and onClick ignores all taps, log out included, while it
     * is unset.
     */
    private SettingCallback callback;
    private BackCallback backCallback;

    /**
     * Cleared in onDestroyView, so a setCacheSize call after the view is gone does nothing.
     */
    private TextView cacheSizeText;
    /**
     * At most one measurement runs from this fragment: onStart cancels the previous task before
     * starting a new one.
     */
    private CacheSizeTask cacheSizeTask;

    private BaseActivity activity;
    private LogoutReceiver receiver;
    private String requestTag;
    private View logoutButton;

    /**
     * The fragment only raises these events; the work for each row is done by the implementer.
     * onCacheSizeComputed receives bytes, not text.
     */
    public interface SettingCallback {
        // 用户协议
        void onAgreementRequested();

        // 关于我们
        void onAboutUsRequested();

        // 清除缓存
        void onClearCacheRequested();

        // 退出登录
        void onLogoutRequested();

        // 缓存大小（字节）计算完成
        void onCacheSizeComputed(long cacheSize);
    }

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    public void setCallback(SettingCallback callback) {
        this.callback = callback;
    }

    public void setBackCallback(BackCallback backCallback) {
        this.backCallback = backCallback;
    }

    /**
     * Shows the formatted cache size, e.g. "1.50M"; does nothing before the view exists.
     */
    public void setCacheSize(String cacheSize) {
        if (cacheSizeText != null) {
            PriceValidator.setTextOrEmpty(cacheSizeText, cacheSize);
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host activity must be a BaseActivity; it is used for the network error and the
        // toasts.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The class name plus the current milliseconds tags this instance's network requests, so
        // onDestroy can cancel them.
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        receiver = new LogoutReceiver();
        IntentFilter filter = new IntentFilter();
        // These actions carry no tag, so every registered instance receives them.
        filter.addAction("setting_logout_success");
        filter.addAction("setting_logout_fail");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // A pending logout request is cancelled before the receiver is dropped.
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        cacheSizeText = (TextView) view.findViewById(R.id.tv_setting_cache_size);
        view.findViewById(R.id.rl_setting_clear_cache).setOnClickListener(this);
        view.findViewById(R.id.rl_setting_agreement).setOnClickListener(this);
        view.findViewById(R.id.rl_setting_about_us).setOnClickListener(this);

        logoutButton = view.findViewById(R.id.btn_setting_logout);
        // User type 2 is the guest, who has nothing to log out of.
        if (MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType != 2) {
            logoutButton.setOnClickListener(this);
        } else {
            // When there are no push settings, or the user is a guest, the button is hidden and
            // never gets a click listener.
            logoutButton.setVisibility(View.GONE);
        }

        ((PopupFragmentTitle) view.findViewById(R.id.pft_setting)).setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {
            @Override
            public void onTitleBackClick() {
                // Back is only reported when a BackCallback has been set.
                if (backCallback != null) backCallback.onBack();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Measured each time the page shows, so a size changed by reading or downloading is
        // current.
        if (cacheSizeTask != null) cacheSizeTask.cancel(true);
        cacheSizeTask = new CacheSizeTask();
        // Runs on the application's cachedExecutor rather than on AsyncTask's default executor.
        cacheSizeTask.executeOnExecutor(MyApplication.instance.cachedExecutor);
    }

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask does not run onPostExecute, so no size is reported once the view
        // is gone.
        if (cacheSizeTask != null) cacheSizeTask.cancel(true);
        cacheSizeText = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Throttled taps are dropped before the row is looked up.
        if (ScreenUtils.isThrottled() || callback == null) return;
        switch (v.getId()) {
            case R.id.rl_setting_clear_cache:
                callback.onClearCacheRequested();
                break;
            case R.id.rl_setting_agreement:
                callback.onAgreementRequested();
                break;
            case R.id.rl_setting_about_us:
                callback.onAboutUsRequested();
                break;
            case R.id.btn_setting_logout:
                // Only log out is handled here; the callback hears of it after the server confirms
                // it, through LogoutReceiver.
                logout();
                break;
            default:
                break;
        }
    }

    private void logout() {
        // With no network or no push settings, a network error is shown and the button is left as
        // it was.
        if (!NetworkApi.isNetworkAvailable() || MyApplication.instance.pushSetting == null) {
            activity.showNetworkError();
            return;
        }
        // Disabled so repeated taps cannot send a second request while one is pending.
        logoutButton.setClickable(false);
        try {
            NetworkApi.logout(requestTag, MyApplication.instance.pushSetting.memberId, new ApiCallback() {
                @Override
                public void onError() {
                    logoutButton.setClickable(true);
                    activity.showNetworkError();
                }

                @Override
                public void onSuccess(String response) {
                    // Success only hands the response on; the button stays disabled until
                    // LogoutReceiver handles the outcome broadcast.
                    AccountTaskHelper.logoutAsync(response);
                }
            });
        } catch (Exception e) {
            ErrorLogger.log(e);
            // If starting the request throws, the error is logged and the button is enabled again,
            // with no message shown.
            logoutButton.setClickable(true);
        }
    }

    /**
     * Status 1: the guest member is back, and the personal centre resets for it.
     */
    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts once the activity is destroyed.
            if (BroadcastUtil.isActivityDestroyed(activity)) return;
            if (logoutButton != null) logoutButton.setClickable(true);
            // Success needs both the success action and a status of 1. The default is 0, so a
            // success broadcast with no status shows the failure toast.
            if ("setting_logout_success".equals(intent.getAction()) && intent.getIntExtra("key_worker_data", 0) == 1) {
                if (callback != null) callback.onLogoutRequested();
            } else {
                activity.showToast(R.string.sts_12019);
            }
        }
    }

    /**
     * The cache is the downloaded book data and the image cache, summed off the main thread.
     */
    class CacheSizeTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            // The two directory sizes are added as longs and boxed into the task's result.
            return StatFileHelper.getDirectorySize(CacheFileUtil.getBookDir(), this)
                    + StatFileHelper.getDirectorySize(CacheFileUtil.getImageCacheDir(), this);
        }

        @Override
        protected void onPostExecute(Long size) {
            // Reports the byte count only if a callback is set; formatting it is left to the
            // callback.
            if (callback != null) callback.onCacheSizeComputed(size);
        }
    }
}
