/*
 * Splash screen that checks storage, shows a welcome image and then leads to the main page,
 * sometimes by way of a privacy dialog. If the SD card is not mounted, it only shows an alert
 * whose confirm button exits the process. navigateNext chooses between the privacy dialog and a
 * delayed entry, based on user type and login state. Agreeing or refusing both record the forced
 * flag and enter the main page. enterAfterDelay keeps the splash visible for at least 2500 ms from
 * startTime, and isDestroyed stops a late delayed entry from launching anything.
 */
package com.bravano.vvportal.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.export.AppPrefs;
import com.bravano.vvportal.control.LoginHelper;
import com.bravano.vvportal.dialog.AlertDialogFragment;
import com.bravano.vvportal.callback.DialogCallback;

public class WelcomeActivity extends PrivacyBaseActivity {

    private Handler delayHandler;

    private SdCardAlertCallback alertListener;

    private boolean isDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertListener = new SdCardAlertCallback();

        // 判断sd卡状态
        if (!CacheFileUtil.isSdCardMounted()) {
            showSdCardAlert();
            // Returning here skips the layout, the image and delayHandler, so the alert is all
            // this screen shows.
            return;
        }

        delayHandler = new Handler();

        setContentView(R.layout.activity_welcome);

        ImageView image = (ImageView) findViewById(R.id.iv_wel);

        // Picks the landscape or portrait welcome picture to match the current orientation.
        if (DisplayUtil.isLandscape()) {
            image.setImageResource(R.mipmap.bg_welcome_land);
        } else {
            image.setImageResource(R.mipmap.bg_welcome);
        }

        initLaunchState(savedInstanceState);

        attachAlertListener();
    }

    class SdCardAlertCallback extends DialogCallback {
        @Override
        public void onPositiveClick(String tag, View view) {
            // Only the SD card alert's confirm button ends the process; other tags are ignored.
            if (tag.equals("ALERT_SD_CARD_ERROR")) {
                System.exit(0);
            }
        }
    }

    /**
     * 初始化启动时的状态
     */
    private void initLaunchState(Bundle savedInstanceState) {
        // A stored mobile network state of 0 is replaced by 2 only on a fresh launch, not on a
        // recreation.
        if (savedInstanceState == null && AppPrefs.getMobileNetworkState() == 0) {
            AppPrefs.setMobileNetworkState(2);
        }
    }

    /**
     * 重新绑定监听
     */
    private void attachAlertListener() {
        // After recreation the FragmentManager may restore the alert fragment, and this hands it
        // the new instance's callback.
        AlertDialogFragment fragment = (AlertDialogFragment) getFragmentManager().findFragmentByTag("ALERT_SD_CARD_ERROR");

        if (fragment != null) {
            fragment.setListener(alertListener);
        }
    }

    /**
     * 展示SD卡错误弹出框
     */
    private void showSdCardAlert() {
        FragmentManager fm = getFragmentManager();

        AlertDialogFragment dialogFragment = (AlertDialogFragment) fm.findFragmentByTag("ALERT_SD_CARD_ERROR");

        // Looking the fragment up by tag first avoids a second dialog when one is already showing.
        // The listener is set in both cases.
        if (dialogFragment == null) {
            Resources res = getResources();
            dialogFragment = AlertDialogFragment.newInstance("ALERT_SD_CARD_ERROR", null, res.getString(R.string.sts_14001), res.getString(R.string.sts_14020), null, false, false);
            dialogFragment.show(fm, "ALERT_SD_CARD_ERROR");
        }

        dialogFragment.setListener(alertListener);
    }


    /**
     * 等待一段时间
     */
    private void enterAfterDelay() {
        long now = System.currentTimeMillis();

        // Example: if 1000 ms have passed since startTime, entry is posted 1500 ms later; at 2500
        // ms or more it happens at once.
        if (now - startTime < 2500) {
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterMainPage();
                }
            }, 2500 - (now - startTime));

        } else {
            enterMainPage();
        }
    }

    @Override
    public void onAgreeClicked() {
        hidePrivacyDialog();

        enterMainPage();

        // With this flag set, a later launch in state one skips the privacy dialog.
        AppPrefs.setOpenTypeShowForce(true);
    }

    @Override
    public void onRefuseClicked() {
        AppPrefs.setOpenTypeShowForce(true);

        enterMainPage();
    }

    /**
     * 决定进入隐私声明还是进入首页
     */
    public void navigateNext() {
        // Only user type 2 can see the privacy dialog. For that type, isStateOther goes straight
        // on, state one shows the dialog until the forced flag is set, and any other state always
        // shows it.
        if (MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2) {
            if (LoginHelper.isStateOther()) {
                enterAfterDelay();
            } else if (LoginHelper.isStateOne()) {
                if (!AppPrefs.isOpenTypeShowForce()) {
                    showPrivacyDialog(true);
                } else {
                    enterAfterDelay();
                }
            } else {
                showPrivacyDialog(true);
            }
        } else {
            enterAfterDelay();
        }
    }

    /**
     * 进入首页
     */
    private void enterMainPage() {
        // The delayed runnable may fire after the activity is gone, and this guard stops it from
        // starting another screen.
        if (isDestroyed) return;

        Intent intent = new Intent();

        MyApplication.instance.redirectIntent(intent);

        Uri uri = getIntent().getData();

        // The URI that launched this screen is passed on, together with START_FROM_QR set to true.
        if (uri != null) {
            intent.setData(uri);

            intent.putExtra("START_FROM_QR", true);
        }

        startActivity(intent);

        // Finishing removes the splash, so pressing back on the main page does not return to it.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Once this is set, a pending delayed entry does nothing.
        isDestroyed = true;
    }
}
