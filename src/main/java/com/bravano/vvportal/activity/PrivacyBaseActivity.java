package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.dialog.AlertDialogFragment;
import com.bravano.vvportal.export.AppInit;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Start screen with the privacy statement. startTime is when the screen first opened. Once the
 * screen is created (and storage is there), the app's start runs through AppInit: the device is
 * registered with the portal (or its identity checked), the member is loaded or a guest member
 * fetched, and the app info refreshed. Then, or as soon as a step fails, navigateNext decides
 * whether the privacy dialog is shown or the app goes on; the dialog's buttons end in
 * onAgreeClicked or onRefuseClicked.
 */
public abstract class PrivacyBaseActivity extends BaseActivity {

    private static final String TAG_PRIVACY = "ALERT_PRIVACY";

    /** Suffix of the AppInit broadcasts meant for this screen, and the source type they carry. */
    private static final String INIT_ACTION = "_privacy";
    private static final int INIT_SOURCE = 1;

    protected long startTime;

    private PrivacyListener privacyListener;

    private InitReceiver initReceiver;

    private boolean navigated;

    public abstract void navigateNext();

    public abstract void onAgreeClicked();

    public abstract void onRefuseClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = savedInstanceState == null ? System.currentTimeMillis() : savedInstanceState.getLong("KEY_START_TIME");

        privacyListener = new PrivacyListener();

        // A dialog restored after recreation gets its listener back.
        AlertDialogFragment dialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_PRIVACY);
        if (dialog != null) {
            dialog.setListener(privacyListener);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Without storage the screen only shows its storage alert; a restored privacy dialog
        // waits for its answer.
        if (CacheFileUtil.isSdCardMounted() && getFragmentManager().findFragmentByTag(TAG_PRIVACY) == null) {
            registerInitReceiver();
            startInit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("KEY_START_TIME", startTime);
    }

    @Override
    protected void onDestroy() {
        if (initReceiver != null) {
            BroadcastUtil.unregisterReceiver(initReceiver);
        }
        super.onDestroy();
    }

    /**
     * The device token that the portal registers the device under.
     */
    private String getDeviceToken() {
        String token = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return token == null ? "" : token;
    }

    /**
     * Checks the kept identity; an unknown one is verified by the server, which answers with a
     * token broadcast.
     */
    private void startInit() {
        final String token = getDeviceToken();
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppInit.initMember(token, INIT_SOURCE, startTime, INIT_ACTION)) {
                        loadMember();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    finishInit();
                }
            }
        });
    }

    /**
     * Takes the kept member; without one a guest member is fetched, answered by a member
     * broadcast.
     */
    private void loadMember() {
        final String token = getDeviceToken();
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AppInit.initCached(token, INIT_SOURCE, INIT_ACTION)) {
                        AppInit.getAppInfo(token, INIT_SOURCE, INIT_ACTION);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    finishInit();
                }
            }
        });
    }

    private void finishInit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!navigated && !isFinishing()) {
                    navigated = true;
                    navigateNext();
                }
            }
        });
    }

    private void registerInitReceiver() {
        initReceiver = new InitReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("app_init_token_success" + INIT_ACTION);
        filter.addAction("app_init_member_success" + INIT_ACTION);
        filter.addAction("app_init_server_fail" + INIT_ACTION);
        filter.addAction("app_init_net_fail" + INIT_ACTION);
        filter.addAction("app_get_app_info_success" + INIT_ACTION);
        filter.addAction("app_get_app_info_fail" + INIT_ACTION);
        BroadcastUtil.registerReceiver(initReceiver, filter);
    }

    class InitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (action.equals("app_init_token_success" + INIT_ACTION)) {
                loadMember();
            } else if (action.equals("app_init_member_success" + INIT_ACTION)) {
                AppInit.getAppInfo(getDeviceToken(), INIT_SOURCE, INIT_ACTION);
            } else {
                // App info done or refused, or a step failed: the app goes on with what it has.
                finishInit();
            }
        }
    }

    /**
     * @param showRefuse whether the dialog offers the refuse button beside agree
     */
    protected void showPrivacyDialog(boolean showRefuse) {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(TAG_PRIVACY) != null) return;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(TAG_PRIVACY,
                getString(R.string.shell_privacy_title),
                getString(R.string.shell_privacy_message),
                getString(R.string.shell_privacy_agree),
                showRefuse ? getString(R.string.shell_privacy_refuse) : null,
                false,
                false);
        dialog.setListener(privacyListener);
        dialog.show(fm, TAG_PRIVACY);
    }

    protected void hidePrivacyDialog() {
        AlertDialogFragment dialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_PRIVACY);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    class PrivacyListener implements AlertDialogFragment.AlertDialogListener {
        @Override
        public void onPositiveClick(String tag, View v) {
            onAgreeClicked();
        }

        @Override
        public void onNegativeClick(String tag, View v) {
            onRefuseClicked();
        }

        @Override
        public void onMidClick(String tag, View v) {
        }
    }
}
