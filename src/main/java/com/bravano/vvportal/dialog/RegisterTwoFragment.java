/*
 * Runs the second step of a sign-up or password flow: the user types a password twice, it is
 * checked, hashed with CacheKeys.hash and sent on the application's networkExecutor. With type 1
 * it goes through NetworkApi.regist, and a successful reply is passed to
 * LoginHelper.loginWithAccount. Any other type uses NetworkApi.changePwd, then
 * RegisterWorker.submitAccountInfo with worker key 43. Results come back as broadcasts to
 * RegisterResultReceiver, which reports success to the RegisterTwoListener or shows an error toast
 * and re-enables the button. The receiver is registered in onCreate and removed in onDestroy,
 * along with pending handler work and the requests tagged with requestTag.
 */
package com.bravano.vvportal.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ecnup.app.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.LoginHelper;
import com.bravano.vvportal.control.RegisterWorker;

public class RegisterTwoFragment extends BaseFragment implements View.OnClickListener, PopupFragmentTitle.PopupFragmentTitleListener {
    private View alertIcon;
    private TextView alertText;
    private BaseActivity activity;
    /**
     * Posts the delayed hide of the inline alert; its pending work is cleared in showAlert and in
     * onDestroy.
     */
    private Handler handler;

    /**
     * Built in onCreate from the class name and the current time. It is passed with each request
     * and used to cancel them in onDestroy.
     */
    private String requestTag;
    private EditText passwordInput, confirmPasswordInput;
    private TextView registerButton;
    private PopupFragmentTitle titleBar;
    private View dismissButton;

    private RegisterResultReceiver receiver;
    private RegisterTwoListener listener;

    /**
     * sessionKey and sessionValue hold the account and the hashed password for the login that
     * follows a successful type 1 request; resetPendingState sets both to empty strings.
     */
    private String account, sessionValue, sessionKey;
    /**
     * forceRegister hides the dismiss button so this step cannot be closed. type 1 selects the
     * regist path, and any other value selects the changePwd path.
     */
    private boolean forceRegister;
    private int type;

    /**
     * The keys must match those read in onCreate.
     */
    public static RegisterTwoFragment newInstance(String account, int type, boolean isForce) {
        RegisterTwoFragment fragment = new RegisterTwoFragment();

        Bundle b = new Bundle();
        b.putString("account", account);
        b.putInt("type", type);
        b.putBoolean("isForce", isForce);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Maps a worker result code to a toast. Example: 1120 shows sts_12015, while 1124 and any
     * unknown code both show sts_12053.
     */
    private void showRegisterError(int errorCode) {
        if (errorCode == 1104) {
            activity.showToast(R.string.sts_12042);
        } else if (errorCode == 1120) {
            activity.showToast(R.string.sts_12015);
        } else if (errorCode == 1107) {
            activity.showToast(R.string.sts_12016);
        } else if (errorCode == 1124) {
            activity.showToast(R.string.sts_12053);
        } else {
            activity.showToast(R.string.sts_12053);
        }
    }

    private void bindViews(View rootView) {
        dismissButton = rootView.findViewById(R.id.btn_register_two_dismiss_dialog);

        alertIcon = rootView.findViewById(R.id.ic_register_two_alert);
        alertText = (TextView) rootView.findViewById(R.id.tv_register_two_alert);

        passwordInput = (EditText) rootView.findViewById(R.id.et_register_password);
        confirmPasswordInput = (EditText) rootView.findViewById(R.id.et_register_confirm_password);
        registerButton = (TextView) rootView.findViewById(R.id.btn_register_register_two);
        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_register_two);
    }

    private void showAlert(String alert) {
        // Pending callbacks are removed first, so a hide timer left by an earlier alert cannot
        // hide this new one early.
        handler.removeCallbacksAndMessages(null);
        alertIcon.setVisibility(View.VISIBLE);
        alertText.setVisibility(View.VISIBLE);
        PriceValidator.setTextOrEmpty(alertText, alert);
    }

    private void submitRegisterTwo(final String password, final String account) {
        // When offline, only the loading indicator is dismissed; the button was never disabled, so
        // it stays clickable.
        if (NetworkApi.isNetworkAvailable()) {
            // Stays disabled until an error or a result broadcast re-enables it, so the request
            // cannot be sent twice.
            registerButton.setClickable(false);
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkApi.changePwd(requestTag, account, password, new ApiCallback() {
                            @Override
                            public void onError() {
                                activity.dismissLoading();
                                enableRegisterButton();
                            }

                            @Override
                            public void onSuccess(String message) {
                                // 43 is the worker key that RegisterResultReceiver checks before
                                // it reads a result.
                                RegisterWorker.submitAccountInfo(43, message);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        activity.dismissLoading();
                        // The button is re-enabled on the UI thread, because this catch runs on
                        // the executor thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableRegisterButton();
                            }
                        });
                    }
                }
            });

        } else {
            activity.dismissLoading();
        }
    }

    private void onAccountMissing() {
        activity.showToast(R.string.sts_14019);
        listener.onDismissRequested();
    }

    /**
     * Uses the same mapping as showRegisterError for 1104, 1120 and 1107, but any other code shows
     * sts_12046.
     */
    private void showLoginError(int responseStatus) {
        if (responseStatus == 1104) {
            activity.showToast(R.string.sts_12042);
        } else if (responseStatus == 1120) {
            activity.showToast(R.string.sts_12015);
        } else if (responseStatus == 1107) {
            activity.showToast(R.string.sts_12016);
        } else {
            activity.showToast(R.string.sts_12046);
        }
    }

    /**
     * Keeps the already encrypted password and the account in sessionValue/sessionKey, so the
     * onSuccess callback can pass them to LoginHelper.loginWithAccount. When offline they are
     * cleared instead.
     */
    private void submitPasswordUpdate(final String password, final String account) {
        if (NetworkApi.isNetworkAvailable()) {
            registerButton.setClickable(false);
            this.sessionValue = password;
            this.sessionKey = account;
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkApi.regist(requestTag, sessionKey, password, new ApiCallback() {

                            @Override
                            public void onError() {
                                activity.dismissLoading();
                                enableRegisterButton();
                            }

                            @Override
                            public void onSuccess(String message) {
                                // sessionKey and sessionValue are read from the fields when the
                                // reply arrives, so they must still hold the values stored above.
                                LoginHelper.loginWithAccount(message, sessionKey, sessionValue);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        activity.dismissLoading();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableRegisterButton();
                            }
                        });
                    }
                }
            });
        } else {
            activity.dismissLoading();
            resetPendingState();
        }
    }

    private void updateTitle() {
        // Type 1 changes only the title; other types also replace the button text.
        if (type == 1) {
            titleBar.setTitle(R.string.sts_12044);
        } else {
            titleBar.setTitle(R.string.sts_12043);
            PriceValidator.setTextOrEmpty(registerButton, getResources().getString(R.string.sts_14033));
        }
    }

    private void bindListeners() {
        registerButton.setOnClickListener(this);
        titleBar.setPTFLis(this);

        // The layout may have no dismiss button, hence the null check. When the step is forced,
        // the button is hidden and gets no listener.
        if (dismissButton != null) {
            if (forceRegister) {
                dismissButton.setVisibility(View.GONE);
            } else {
                dismissButton.setOnClickListener(this);
            }
        }


        // Made clickable each time the view is built.
        registerButton.setClickable(true);

    }

    /**
     * The delay comes from R.integer.alert_dismiss_time and is taken in milliseconds by
     * postDelayed.
     */
    private void hideAlertDelayed() {
        Resources res = getResources();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertIcon.setVisibility(View.GONE);
                alertText.setVisibility(View.GONE);
            }
        }, res.getInteger(R.integer.alert_dismiss_time));
    }

    /**
     * The checks run in order and stop at the first failure: missing account, empty or invalid
     * password, then confirmation mismatch. Only after all of them pass is the hashed password
     * sent. Example: a valid password whose confirmation differs by one character shows sts_12015
     * and sends nothing. The comparison uses the plain texts, before hashing.
     */
    private void onRegisterClicked() {
        String password = passwordInput.getText().toString(),
                confirmPassword = confirmPasswordInput.getText().toString();

        if (TextUtils.isEmpty(account)) {
            onAccountMissing();
        } else if (TextUtils.isEmpty(password) || !PriceValidator.isValidPassword(password)) {
            showPasswordInvalid();
        } else if (!confirmPassword.equals(password)) {
            showPasswordMismatch();
        } else if (type == 1) {
            submitPasswordUpdate(CacheKeys.hash(password), account);
        } else {
            submitRegisterTwo(CacheKeys.hash(password), account);
        }
    }

    /**
     * Called in onCreate and again when submitPasswordUpdate finds no network.
     */
    private void resetPendingState() {
        sessionValue = "";
        sessionKey = "";
    }

    private void enableRegisterButton() {
        registerButton.setClickable(true);
    }

    private void showPasswordMismatch() {
        showAlert(getResources().getString(R.string.sts_12015));
        hideAlertDelayed();
    }

    private void showPasswordInvalid() {
        showAlert(getResources().getString(R.string.sts_12016));
        hideAlertDelayed();
    }

    /**
     * A non-static inner class, so it reads the fragment's activity, type and listener directly.
     */
    class RegisterResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (!BroadcastUtil.isActivityDestroyed(activity)) {
                String action = intent.getAction();
                int workerKey = intent.getIntExtra("key_worker_flag", -1);
                if (action.equals("register_two_success")) {
                    // Only results from worker key 43, the key submitRegisterTwo uses, are
                    // handled. Result 1 means success; any other value is treated as an error code
                    // for showRegisterError.
                    if (workerKey == 43) {
                        int result = intent.getIntExtra("key_worker_data", -1);
                        if (result == 1) {
                            listener.onRegisterSucceeded(type);
                        } else {
                            showRegisterError(result);
                            enableRegisterButton();
                        }
                    }

                } else if (action.equals("register_two_fail")) {
                    enableRegisterButton();
                } else if (action.equals("login_worker_success")) {
                    int result = intent.getIntExtra("key_worker_data", -1);
                    // A login result of 1 needs nothing here; any other value is shown as an error
                    // and the button is re-enabled.
                    if (result != 1) {
                        showLoginError(result);
                        enableRegisterButton();
                    }
                }
            }
        }
    }

    private void registerResultReceiver() {
        receiver = new RegisterResultReceiver();
        // onReceive can see only the three actions listed here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("register_two_success");
        filter.addAction("register_two_fail");
        filter.addAction("login_worker_success");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    protected void onContextAttached(Context context) {
        // The host must be a BaseActivity, since the cast throws otherwise; all toasts and loading
        // calls go through it.
        activity = (BaseActivity) getActivity();
    }

    /**
     * Must be set before onCreate, because the missing-argument path there calls
     * listener.onDismissRequested.
     */
    public void setListener(RegisterTwoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTitleBackClick() {
        listener.onBackRequested();
    }

    public interface RegisterTwoListener {
        void onDismissRequested();

        void onBackRequested();

        void onRegisterSucceeded(int type);

        void onBlankAreaTouched();
    }

    @Override
    public void onClick(View v) {
        // Clicks that ScreenUtils.isThrottled rejects are dropped.
        if (!ScreenUtils.isThrottled()) {
            switch (v.getId()) {
                case R.id.btn_register_two_dismiss_dialog:
                    listener.onDismissRequested();
                    break;
                case R.id.btn_register_register_two:
                    onRegisterClicked();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = this.getClass().getSimpleName() + System.currentTimeMillis();

        handler = new Handler();
        registerResultReceiver();

        resetPendingState();

        Bundle b = getArguments();
        if (b != null) {
            account = b.getString("account");
            type = b.getInt("type");
            forceRegister = b.getBoolean("isForce");
        } else {
            onAccountMissing();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_register_two, container, false);
        bindViews(rootView);
        bindListeners();
        updateTitle();

        // consume touches on the background and let the listener react to them
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.onBlankAreaTouched();
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the pending hide so it cannot touch views after destruction, then cancels this
        // fragment's requests and unregisters the receiver.
        handler.removeCallbacksAndMessages(null);
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
