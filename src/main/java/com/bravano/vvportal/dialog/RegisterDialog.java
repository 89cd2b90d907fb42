/*
 * Drives the login page. onClick validates the typed account and password, hashes the password and
 * sends it through login, or starts a QQ sign-in that ThirdLoginWorker turns into a server login.
 * Outcomes arrive as broadcasts, caught by LoginReceiver, which is registered in onCreate and
 * unregistered in onDestroy. loginSent tells whether an outcome belongs to a login sent from this
 * page. The kick dialog, found again by TAG_KICK, resends the login with the details it carries on
 * its positive button.
 */
package com.bravano.vvportal.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ApiRequestBuilder;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.DialogCallback;
import com.bravano.vvportal.control.LoginHelper;
import com.bravano.vvportal.control.ThirdLoginWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.DownloadItem;
import com.bravano.vvportal.logs.ErrorLogger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

/**
 * The login page, at the bottom of the login pages in rl_login_dialog_root: account and password
 * (72914), QQ (ThirdLoginWorker), and the links to register (type 1) and to reset the password
 * (type 2). A login answered with 1216 (signed in on another device) asks whether to take the
 * session over here, and then logs in again with the token the server sent (72920). A QQ user
 * without a phone binds one first (type 3). Every login, also the one that ends a registration,
 * comes back as login_worker_success or third_login_success.
 */
public class RegisterDialog extends BaseFragment implements View.OnClickListener {

    /**
     * Fragment tag of the kick dialog. It is used to show the dialog, to refuse a second one and
     * to reattach kickCallback to a copy still held by the fragment manager.
     */
    private static final String TAG_KICK = "ALERT_KICK_MEMBER";

    private RegisterDialogListener listener;
    private BaseActivity activity;
    private LoginReceiver receiver;
    /**
     * A single final instance, so the same callback can be given both to a new kick dialog and to
     * one found again in onCreateView.
     */
    private final KickCallback kickCallback = new KickCallback();
    /**
     * Class name plus creation time, so onDestroy cancels only the requests of this instance.
     */
    private String requestTag;

    private EditText accountInput;
    private EditText passwordInput;
    private View loginButton;
    private View qqButton;

    /** The QQ instance of the login in progress, and the account of the last third-party login. */
    private Tencent tencent;
    private String thirdAccount;
    /** True from sending a login of this page until its answer. */
    private boolean loginSent;

    public interface RegisterDialogListener {
        // 注册（1）或找回密码（2），绑定手机（3）
        void onRegisterRequested(int type);

        // 登录成功
        void onLoginSucceeded();
    }

    public static RegisterDialog newInstance() {
        return new RegisterDialog();
    }

    public void setListener(RegisterDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = getClass().getSimpleName() + System.currentTimeMillis();
        // Restored so that a kick broadcast arriving after recreation still has the QQ openid to
        // log in with.
        if (savedInstanceState != null) thirdAccount = savedInstanceState.getString("KEY_THIRD_ACCOUNT");
        // Registered here rather than in onCreateView, so outcomes are still handled while this
        // page's view is torn down on the back stack; onDestroy unregisters it.
        receiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("login_worker_success");
        filter.addAction("login_worker_fail");
        filter.addAction("third_login_success");
        filter.addAction("third_login_fail");
        filter.addAction("third_login_kick_member");
        filter.addAction("third_login_bind_pn");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_register, container, false);
        accountInput = (EditText) view.findViewById(R.id.et_login_account);
        passwordInput = (EditText) view.findViewById(R.id.et_login_password);
        loginButton = view.findViewById(R.id.btn_login_login);
        qqButton = view.findViewById(R.id.btn_login_qq);
        loginButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        view.findViewById(R.id.tv_login_register).setOnClickListener(this);
        view.findViewById(R.id.tv_login_reset_password).setOnClickListener(this);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_login)).setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {
            @Override
            public void onTitleBackClick() {
                // The back arrow on the title hides the keyboard and pops this page off the back
                // stack.
                ScreenUtils.hideKeyboardFromActivity(activity);
                getFragmentManager().popBackStack();
            }
        });

        // A kick dialog left in the fragment manager, for example after recreation, gets
        // kickCallback again so its positive button still leads to login.
        AlertDialogFragment kick = (AlertDialogFragment) getFragmentManager().findFragmentByTag(TAG_KICK);
        if (kick != null) kick.setListener(kickCallback);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_THIRD_ACCOUNT", thirdAccount);
    }

    @Override
    public void onDestroy() {
        // Cancels the requests sent under requestTag and stops listening for login broadcasts
        // before the fragment goes.
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // While throttled, or when no listener is set, every click is ignored, the login buttons
        // included.
        if (ScreenUtils.isThrottled() || listener == null) return;
        switch (v.getId()) {
            case R.id.btn_login_login:
                onLoginClicked();
                break;
            case R.id.btn_login_qq:
                onQqLoginClicked();
                break;
            case R.id.tv_login_register:
                // 1 and 2 are the page types of RegisterDialogListener: register and reset
                // password.
                listener.onRegisterRequested(1);
                break;
            case R.id.tv_login_reset_password:
                listener.onRegisterRequested(2);
                break;
            default:
                break;
        }
    }

    private void onLoginClicked() {
        // The account is trimmed but the password is not, so spaces in the password are kept and
        // checked as typed.
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // The checks run in order and stop at the first failure, each with its own toast: empty
        // account, invalid account, empty or invalid password, then no network.
        if (TextUtils.isEmpty(account)) {
            activity.showToast(R.string.sts_12023);
        } else if (!PriceValidator.isValidAccount(account)) {
            activity.showToast(R.string.sts_12024);
        } else if (TextUtils.isEmpty(password) || !PriceValidator.isValidPassword(password)) {
            activity.showToast(R.string.sts_12016);
        } else if (!NetworkApi.isNetworkAvailable()) {
            activity.showNetworkError();
        } else {
            ScreenUtils.hideKeyboardFromActivity(activity);
            // The password is sent as the register page stores it.
            String hashedPassword = CacheKeys.hash(password);
            try {
                login(ApiRequestBuilder.buildPasswordLoginRequest(account, hashedPassword), account, hashedPassword);
            } catch (Exception e) {
                ErrorLogger.log(e);
                activity.showToast(R.string.sts_12046);
            }
        }
    }

    /**
     * Sends the built login and hands the reply, with the params that decrypt it, to LoginHelper.
     * An empty password makes LoginHelper answer as a third-party login.
     */
    private void login(final HashMap<String, String> params, final String account, final String password) {
        // The buttons stay locked until onError runs or LoginReceiver gets an outcome. loginSent
        // lets the receiver tell this page's answers from others, such as the login that ends a
        // registration.
        setButtonsClickable(false);
        loginSent = true;
        NetworkApi.login(requestTag, params, new ApiCallback() {
            @Override
            public void onError() {
                // A network error never reaches LoginHelper, so no broadcast will follow; the page
                // unlocks itself here.
                setButtonsClickable(true);
                loginSent = false;
                activity.showNetworkError();
            }

            @Override
            public void onSuccess(String response) {
                // Nothing here unlocks the buttons or clears loginSent; the broadcast that this
                // login leads to does both in LoginReceiver.
                LoginHelper.loginWithParameters(params, response, account, password);
            }
        });
    }

    /**
     * QQ signs the user in, then ThirdLoginWorker takes the QQ profile to the server (72921).
     */
    private void onQqLoginClicked() {
        // Without a network nothing is locked and no QQ instance is created.
        if (!NetworkApi.isNetworkAvailable()) {
            activity.showNetworkError();
            return;
        }
        // The buttons stay locked until a broadcast arrives. QQ errors and cancels send a fail
        // broadcast, which unlocks them in the receiver.
        setButtonsClickable(false);
        // The QQ app id is not in the code.
        tencent = Tencent.createInstance("", MyApplication.instance);
        tencent.login(activity, "all", new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // The openid is kept as thirdAccount so that a later third_login_kick_member can
                // log the same QQ user in again.
                thirdAccount = tencent.getOpenId();
                ThirdLoginWorker.loginWithQq(tencent);
            }

            @Override
            public void onError(UiError error) {
                ThirdLoginWorker.broadcastLoginFail();
            }

            @Override
            public void onCancel() {
                ThirdLoginWorker.broadcastLoginFail();
            }
        });
    }

    private void setButtonsClickable(boolean clickable) {
        // The null checks cover a broadcast that arrives before onCreateView has run, since the
        // receiver lives from onCreate to onDestroy.
        if (loginButton != null) loginButton.setClickable(clickable);
        if (qqButton != null) qqButton.setClickable(clickable);
    }

    private void onLoginSucceeded() {
        // Broadcasts the success app-wide before telling the host.
        BroadcastUtil.sendLoginSuccess();
        if (listener != null) listener.onLoginSucceeded();
    }

    /**
     * Asks whether to take over the session that the account holds on another device; the login
     * details ride on the buttons as view tags.
     */
    private void showKickDialog(String account, String password, DownloadItem user) {
        // With no user data, or with a kick dialog already showing, the page shows the generic
        // failure toast instead of a second dialog.
        if (user == null || getFragmentManager().findFragmentByTag(TAG_KICK) != null) {
            activity.showToast(R.string.sts_12046);
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(TAG_KICK, null, getString(R.string.account_login_elsewhere),
                getString(R.string.sts_12006), getString(R.string.sts_14027), false, false);
        // The account passed in wins. When it is null or empty, for example a QQ openid that was
        // never set, the memberAccount from the user data is used instead.
        dialog.setLoginInfo(TextUtils.isEmpty(account) ? user.memberAccount : account, password, user.userType, user.memberLoginToken);
        dialog.setListener(kickCallback);
        dialog.show(getFragmentManager(), TAG_KICK);
    }

    class KickCallback extends DialogCallback {
        @Override
        public void onPositiveClick(String tag, View v) {
            // The details are read back from the button's tags rather than from this fragment's
            // fields, so a dialog restored after recreation can still log in.
            String account = (String) v.getTag(R.id.release_device_login_account);
            String password = (String) v.getTag(R.id.release_device_login_password);
            Integer userType = (Integer) v.getTag(R.id.release_device_user_type);
            String token = (String) v.getTag(R.id.release_device_login_token);
            try {
                // A missing user type falls back to 1. Sending through login sets loginSent again,
                // so a second 1216 or a failure is handled as this page's own.
                login(ApiRequestBuilder.buildLoginRequest(account, password, userType == null ? 1 : userType, token), account, password);
            } catch (Exception e) {
                ErrorLogger.log(e);
                activity.showToast(R.string.sts_12046);
            }
        }
    }

    class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is destroyed are dropped before any view
            // or toast is touched.
            if (BroadcastUtil.isActivityDestroyed(activity)) return;
            // Every outcome unlocks the buttons, whichever page sent the login.
            setButtonsClickable(true);
            switch (intent.getAction()) {
                case "login_worker_success":
                    // Also the login that ends a registration; RegisterTwoFragment shows the
                    // errors of that one itself.
                    int result = intent.getIntExtra("key_worker_data", -1);
                    // loginSent is read and cleared before branching, so a success counts from any
                    // sender, while 1216 and other results act only for this page's own login.
                    boolean ownLogin = loginSent;
                    loginSent = false;
                    // 1 is success. Example: a registration's login answered with 1216 leaves
                    // ownLogin false, so nothing is shown here.
                    if (result == 1) {
                        onLoginSucceeded();
                    } else if (ownLogin && result == 1216) {
                        showKickDialog(intent.getStringExtra("key_login_account"), intent.getStringExtra("key_login_pwd"),
                                MyApplication.instance.lastPush);
                    } else if (ownLogin) {
                        activity.showToast(R.string.sts_12046);
                    }
                    break;
                case "third_login_success":
                    loginSent = false;
                    onLoginSucceeded();
                    break;
                case "third_login_kick_member":
                    // A QQ user is found again by its QQ openid.
                    showKickDialog(thirdAccount, "", (DownloadItem) intent.getSerializableExtra("key_worker_data"));
                    break;
                case "third_login_bind_pn":
                    // Type 3 opens phone binding; the buttons were already unlocked above.
                    if (listener != null) listener.onRegisterRequested(3);
                    break;
                default:
                    // Only login_worker_fail and third_login_fail of the registered actions reach
                    // this branch.
                    loginSent = false;
                    activity.showToast(R.string.sts_12046);
                    break;
            }
        }
    }
}
