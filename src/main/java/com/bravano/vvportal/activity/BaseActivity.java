package com.bravano.vvportal.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.provider.Settings;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.DialogHelper;
import com.bravano.vvportal.dialog.PayDialog;
import com.bravano.vvportal.dialog.PayProgressDialog;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.ToastHelper;
import com.bravano.vvportal.viewer.activity.BaseViewerActivity;

/**
 * Base of the app's activities: messages, the loading spinner, the buy dialog, links, share, and
 * the screen orientation rules of ScreenUtils, applied each time the activity comes to the front.
 * The message and loading methods may be called from worker threads.
 */
public class BaseActivity extends Activity {

    private static final String TAG_LOADING = "FRAG_BASE_LOADING";
    private static final String TAG_PAY = "FRAG_PAY";

    @Override
    protected void onResume() {
        super.onResume();
        applyScreenRule();
    }

    /**
     * With the system's auto-rotate on, screens may turn (applyAutoRotateRule); with it off they
     * keep the portrait rules (applyPortraitRule).
     */
    protected void applyScreenRule() {
        boolean autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        if (autoRotate) {
            ScreenUtils.applyAutoRotateRule(this);
        } else {
            ScreenUtils.applyPortraitRule(this);
        }
    }

    /**
     * The book viewers (audio, video, multimedia courses and the readers) have their own rules.
     */
    public boolean isViewerActivity() {
        return this instanceof BaseViewerActivity;
    }

    public void showToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showPlainToast(BaseActivity.this, getString(resId));
            }
        });
    }

    public void showNetworkError() {
        showToast(R.string.shell_network_error);
    }

    /**
     * A request failed or could not be sent.
     */
    public void onRequestFailed() {
        showNetworkError();
    }

    /**
     * A toast with the success or failure icon.
     */
    public void showResultMessage(final boolean success, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showPayToast(BaseActivity.this, message, success);
            }
        });
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getFragmentManager();
                if (!isFinishing() && fm.findFragmentByTag(TAG_LOADING) == null) {
                    PayProgressDialog.newInstance().show(fm, TAG_LOADING);
                }
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayProgressDialog dialog = (PayProgressDialog) getFragmentManager().findFragmentByTag(TAG_LOADING);
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
    }

    public void dismissLoading() {
        hideLoading();
    }

    /**
     * Opens a web, phone, mail or SMS link outside the app.
     */
    public void openWebLink(String url, String title) {
        if (url == null || !BookSetUiHelper.openUrl(url, this)) {
            showToast(R.string.shell_link_error);
        }
    }

    /**
     * The title bar's return button does what the back key does.
     */
    public void goBack() {
        onBackPressed();
    }

    /**
     * Opens the buy dialog of a book (type 1) or a series (type 2).
     */
    public void showBookDetail(int itemId, int itemType, int bookType, String name, String companyIdentifier,
                               String identifier, int companyId, String cover) {
        String volleyTag = getClass().getSimpleName() + System.currentTimeMillis();
        DialogHelper.showBuyDialog(getFragmentManager(), volleyTag, "FRAG_PAY_PROGRESS", TAG_PAY, itemId, itemType,
                bookType, name, companyId, companyIdentifier, identifier, cover, new PayListener(), false);
    }

    /**
     * The buy dialog asks for a login first; screens that can log in show their login page.
     */
    public void showLoginDialog() {
    }

    /**
     * Shares a book's intro and cover to Weibo through ShareActivity.
     */
    public void shareToWeibo(String intro, String cover) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("KEY_INTRO", intro);
        intent.putExtra("KEY_COVER", cover);
        startActivity(intent);
    }

    /**
     * The dialog reports its outcome through broadcasts and its own messages; only the login
     * request needs the activity.
     */
    class PayListener implements PayDialog.PayDialogListener {
        @Override
        public void onPaySuccess() {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onLoginBuy(boolean fullScreen) {
            showLoginDialog();
        }
    }
}
