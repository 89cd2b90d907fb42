/*
 * Runs the first registration step: the user enters an account, asks for a verification code, then
 * submits that code. Each click is validated on the UI thread, the network call runs on the
 * application's networkExecutor, and a successful response is handed to a RegisterWorker method
 * with a flag of 40, 41 or 45. The inner receiver reacts to "register_one_success" and
 * "register_one_fail" broadcasts keyed by those same flag values, and from them either updates the
 * buttons and alerts or notifies the RegisterOneListener. stepType, read from the arguments,
 * selects the texts and which request the submit button sends. The handler, the hide tasks, the
 * receiver and the countdown are created in onCreate and released in onDestroy.
 */
package com.bravano.vvportal.dialog;

import cz.msebera.android.httpclient.Header;

import android.animation.Animator;
import android.animation.ValueAnimator;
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
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.control.RegisterWorker;
import com.bravano.vvportal.control.ThirdLoginWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.logs.ErrorLogger;

public class RegisterOneFragment extends BaseFragment implements
        ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener,
        View.OnClickListener, PopupFragmentTitle.PopupFragmentTitleListener {
    /**
     * Bundle key for stepType; the force flag is stored under the literal "isForce".
     */
    private static final String KEY_REGISTER_TYPE = "type";

    /**
     * Every use calls this directly: clicks, title back, background touches and broadcast results.
     * It must therefore be set before the view takes input or a result arrives.
     */
    private RegisterOneListener listener;
    private Handler handler;
    private BaseActivity activity;
    private RegisterOneReceiver receiver;
    private EditText accountInput;
    private EditText codeInput;
    private TextView loginButton;
    private TextView getCodeButton;
    /**
     * Counts from 0 to 60 over 60 seconds once a code request succeeds. While it runs, the code
     * button shows the remaining seconds and stays unclickable.
     */
    private ValueAnimator countdownAnimator;
    private View dismissButton;
    private PopupFragmentTitle titleBar;
    private View accountAlertIcon;
    private TextView accountAlertText;
    private View codeAlertIcon;
    private TextView codeAlertText;
    /**
     * Selects titles, texts and requests: 1, 2 or 3. It stays 0 when the arguments are missing or
     * lack the key, and setupTitle then changes nothing.
     */
    private int stepType;
    /**
     * Written by the verify-code success callback and read back by the receiver's flag 41 branch
     * to pass to onCodeSent.
     */
    private String pendingAccount;
    /**
     * Text appended to the seconds on the code button; it is loaded once in onCreate.
     */
    private String unitSuffix;
    /**
     * Class simple name followed by the creation time in milliseconds. It is given to requestCode
     * and verifyCode and cancelled in onDestroy.
     */
    private String requestTag;
    /**
     * Last animated value shown. onAnimationUpdate skips frames whose integer value has not
     * changed since the last text update.
     */
    private int lastTick;
    /**
     * When true, the dismiss button is hidden and never gets a click listener.
     */
    private boolean forced;

    /**
     * Each task hides one alert pair after alert_dismiss_time. The show methods remove any pending
     * copy first.
     */
    private Runnable hideCodeAlertTask;
    private Runnable hideAccountAlertTask;

    /**
     * Type and force flag travel in the arguments so that onCreate reads them back, including when
     * the system recreates the fragment.
     */
    public static RegisterOneFragment newInstance(int type, boolean isForce) {
        RegisterOneFragment frag = new RegisterOneFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REGISTER_TYPE, type);
        args.putBoolean("isForce", isForce);
        frag.setArguments(args);
        return frag;
    }

    /**
     * 绑定页面视图控件引用
     * 从Fragment布局中查找找到各个按钮、输入框、提示图标等控件，
     * 以便后续使用。
     * */
    private void bindViews(View view) {
        dismissButton = view.findViewById(R.id.btn_register_one_dismiss_dialog);
        getCodeButton = view.findViewById(R.id.tv_register_get_code);
        loginButton = view.findViewById(R.id.btn_register_register);
        accountInput = view.findViewById(R.id.et_register_account);
        codeInput = view.findViewById(R.id.et_register_code);
        accountAlertIcon = view.findViewById(R.id.ic_register_one_account_alert);
        codeAlertIcon = view.findViewById(R.id.ic_register_one_code_alert);
        accountAlertText = view.findViewById(R.id.tv_register_one_account_alert);
        codeAlertText = view.findViewById(R.id.tv_register_one_code_alert);
        titleBar = view.findViewById(R.id.pft_register_one);
    }

    @Override
    protected void onContextAttached(Context context) {
        // Casts without a check, so the host activity must be a BaseActivity or a
        // ClassCastException is thrown.
        activity = (BaseActivity) getActivity();
    }

    public void setListener(RegisterOneListener listener) {
        this.listener = listener;
    }

    /**
     * 处理标题栏返回按钮点击事件
     * 当用户点击标题栏的返回按钮时触发，
     * 通知监听器执行返回操作，传入当前注册流程的类型。
     * */
    @Override
    public void onTitleBackClick() {
        listener.onBack(stepType);
    }

    /**
     * 处理倒计时动画取消事件
     * 当验证码倒计时动画被取消时触发，
     * 调用方法重置获取验证码按钮的状态和文字。
     * */
    @Override
    public void onAnimationCancel(Animator animation) {
        resetGetCodeButton();
    }

    /**
     * 处理倒计时动画结束事件
     * 当验证码倒计时动画正常结束时触发，
     * 调用方法重置获取验证码按钮的状态和文字，恢复为可点击状态。
     * */
    @Override
    public void onAnimationEnd(Animator animation) {
        resetGetCodeButton();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * 处理倒计时动画开始事件
     * 当验证码倒计时动画开始时触发，设置按钮文本为"60"加单位后缀，
     * 并将按钮背景色更改为倒计时专用颜色。
     * */
    @Override
    public void onAnimationStart(Animator animation) {
        // On the first run the opening update has value 0, which equals lastTick's initial 0 and
        // is skipped. This "60" text therefore stays until the value reaches 1.
        PriceValidator.setTextOrEmpty(getCodeButton, 60 + unitSuffix);
        getCodeButton.setBackgroundColor(getResources().getColor(R.color.bg_confirm_code_timing));
    }

    /**
     * 处理倒计时动画更新事件
     * 当动画每帧更新时触发， 动态更新按钮上的剩余秒数显示，
     * 并在个位数时补零显示（如显示"09"而非"9"）。
     * */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // ofInt(0, 60) yields whole numbers, so many frames share one value; the check below keeps
        // one text update per change.
        Integer value = (Integer) animation.getAnimatedValue();

        if (lastTick == value) {
            return;
        }

        // Example: value 51 gives 9 seconds, shown as "09" plus the suffix; value 45 gives "15"
        // plus the suffix.
        int second = 60 - value;

        if (second < 10) {
            PriceValidator.setTextOrEmpty(getCodeButton, "0" + second + unitSuffix);
        } else {
            PriceValidator.setTextOrEmpty(getCodeButton, second + unitSuffix);
        }

        lastTick = value;
    }

    /**
     * 处理视图点击事件
     * 当用户点击界面按钮时触发，
     * 根据不同的视图ID执行相应的操作。
     * */
    @Override
    public void onClick(View v) {
        // Drops clicks that ScreenUtils treats as too quick after an earlier one.
        if (ScreenUtils.isThrottled()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_register_one_dismiss_dialog:
                listener.onDismiss(stepType);
                break;
            case R.id.tv_register_get_code:
                validateAccountAndGetCode(accountInput.getText().toString());
                break;
            case R.id.btn_register_register:
                validateAndRegister(accountInput.getText().toString(), codeInput.getText().toString());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestTag = this.getClass().getSimpleName() + System.currentTimeMillis();
        unitSuffix = getResources().getString(R.string.sts_12017);
        handler = new Handler();

        Bundle bundle = getArguments();

        if (bundle != null) {
            stepType = bundle.getInt(KEY_REGISTER_TYPE);
            forced = bundle.getBoolean("isForce");
        } else {
            // Without arguments, stepType and forced keep their defaults of 0 and false.
            onArgumentsMissing();
        }

        // Registered here rather than in onCreateView, so results still arrive while the view is
        // rebuilt; it is unregistered only in onDestroy.
        registerResultReceiver();

        initCountdown();

        hideCodeAlertTask = new Runnable() {
            @Override
            public void run() {
                codeAlertIcon.setVisibility(View.GONE);
                codeAlertText.setVisibility(View.GONE);
            }
        };

        hideAccountAlertTask = new Runnable() {
            @Override
            public void run() {
                accountAlertIcon.setVisibility(View.GONE);
                accountAlertText.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_one, container, false);
        bindViews(view);
        bindListeners();
        setupTitle();
        // Returning true consumes touches on the blank area, so they do not reach views behind the
        // dialog, and each touch hides the keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.hideKeyboard();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Clears pending alert-hide tasks so they do not run after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);
        // Cancelling a running animator calls onAnimationCancel and then onAnimationEnd, and each
        // of them resets the code button.
        countdownAnimator.cancel();
        cancelPendingRequests();
        super.onDestroy();
    }

    /**
     * 初始化倒计时动画
     * 创建一个从0到60的整数动画，
     * 时长60秒（60000毫秒），用于验证码发送后的倒计时功能。
     * */
    private void initCountdown() {
        // With the linear interpolator the value rises by about one per second across the 60000 ms
        // duration.
        countdownAnimator = ValueAnimator.ofInt(0, 60);
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.addListener(this);
        countdownAnimator.setDuration(60000);
        countdownAnimator.addUpdateListener(this);
    }

    /**
     * 绑定各个控件的点击和监听事件
     * 将页面上各个交互元素的事件处理器绑定到当前Fragment实例，
     * 确保用户操作能够被正确响应。
     * */
    private void bindListeners() {
        getCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        titleBar.setPTFLis(this);
        // findViewById returns null when the layout has no dismiss button, so both the listener
        // and the hiding are skipped.
        if (dismissButton != null) {
            if (!forced) dismissButton.setOnClickListener(this);
            else dismissButton.setVisibility(View.GONE);
        }
        setButtonsClickable(true);
    }

    /**
     * 处理无效参数调用
     * 当Fragment的参数未正确传入时触发，
     * 通过BaseActivity显示错误提示信息，并通知监听器关闭当前页面。
     * */
    private void onArgumentsMissing() {
        activity.showToast(R.string.sts_14019);
        listener.onDismiss(stepType);
    }

    /**
     * 根据注册类型设置Fragment标题和按钮文本
     * 根据当前注册流程的类型（1、2或3），
     * 动态设置标题栏文本、按钮文本和输入框的提示文本，
     * 确保界面内容与当前流程匹配。
     * */
    private void setupTitle() {
        // Any other stepType leaves the layout's default title, button text and hint.
        if (stepType == 1) {
            titleBar.setTitle(R.string.sts_12044);
        } else if (stepType == 2) {
            titleBar.setTitle(R.string.sts_12043);
            PriceValidator.setTextOrEmpty(loginButton, getResources().getString(R.string.sts_12033));
        } else if (stepType == 3) {
            titleBar.setTitle(R.string.sts_12029);
            PriceValidator.setTextOrEmpty(loginButton, getResources().getString(R.string.sts_12012));
            accountInput.setHint(R.string.sts_12027);
        }
    }

    /**
     * 批量设置获取验证码和注册按钮的可点击状态
     * 同时控制获取验证码按钮和注册按钮的可点击属性，
     * 用于在请求过程中禁用按钮或请求完成后重新启用按钮。
     * */
    private void setButtonsClickable(boolean clickable) {
        getCodeButton.setClickable(clickable);
        loginButton.setClickable(clickable);
    }

    /**
     * 注册验证码结果广播接收器
     * 创建并注册广播接收器来监听验证码相关操作的结果（成功或失败），
     * 以便及时更新UI和执行后续操作。
     * */
    private void registerResultReceiver() {
        receiver = new RegisterOneReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("register_one_success");
        filter.addAction("register_one_fail");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    /**
     * 处理获取验证码的流程
     * 依次验证账号非空、格式有效，
     * 全部通过后向服务器发送验证码获取请求。
     * */
    private void validateAccountAndGetCode(String account) {
        // Checks run in order and stop at the first failure, so an empty account never reaches the
        // format check.
        if (TextUtils.isEmpty(account)) {
            showEmptyAccountAlert();
        } else if (!PriceValidator.isValidAccount(account)) {
            showInvalidAccountAlert();
        } else {
            sendGetCodeRequest(account);
        }
    }

    private void showEmptyAccountAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12023));
        scheduleHideAccountAlert();
    }

    /**
     * 显示无效账号提示
     * 当用户输入的账号格式无效时，
     * 显示错误提示图标和文字，一段时间后自动隐藏。
     * */
    private void showInvalidAccountAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12024));
        scheduleHideAccountAlert();
    }

    /**
     * 向服务器发送获取验证码的网络请求
     * 根据当前注册步骤类型决定请求的操作类型：
     * 类型1传1，类型3传3，其余传2。
     * */
    private void sendGetCodeRequest(String account) {
        if (NetworkApi.isNetworkAvailable()) {
            // Only the code button is disabled here. It is enabled again by the error callback,
            // the catch below, a flag 40 broadcast, or the end of the countdown.
            getCodeButton.setClickable(false);
            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int operateType;
                        // Maps stepType to the request's operation type: 1 to 1, 3 to 3, and
                        // anything else, such as 2 or 0, to 2.
                        if (stepType == 1) {
                            operateType = 1;
                        } else if (stepType == 3) {
                            operateType = 3;
                        } else {
                            operateType = 2;
                        }
                        NetworkApi.requestCode(requestTag, account, operateType, new ApiCallback() {
                            @Override
                            public void onError() {
                                activity.hideLoading();
                                resetGetCodeButton();
                            }

                            @Override
                            public void onSuccess(String callbackData) {
                                // Flag 40 is the value the receiver's first branch matches for
                                // get-code results.
                                RegisterWorker.checkNumberAvailable(40, callbackData);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                        activity.hideLoading();
                        // The catch runs on the executor thread, so the button reset is posted
                        // back to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetGetCodeButton();
                            }
                        });
                    }
                }
            });
        } else {
            // Without a network, the code button is left as it was and only a toast is shown.
            activity.hideLoading();
            activity.showToast(R.string.sts_14022);
        }
    }

    /**
     * 处理注册请求的流程
     * 依次验证账号非空、格式有效、验证码非空，
     * 然后根据当前步骤调用不同的请求方法。
     * */
    private void validateAndRegister(String account, String code) {
        if (TextUtils.isEmpty(account)) {
            showEmptyAccountAlert();
        } else if (!PriceValidator.isValidAccount(account)) {
            showInvalidAccountAlert();
        } else if (TextUtils.isEmpty(code)) {
            showCodeEmptyAlert();
        } else if (stepType == 3) {
            sendRegisterRequest(code, account);
        } else {
            sendCheckCodeRequest(account, code);
        }
    }

    /**
     * 显示通用的账号提示信息
     * 在账号提示栏显示指定的提示文本。
     * */
    private void showAccountAlert(String text) {
        // Removing a pending hide keeps a timer from an earlier alert from hiding this new one
        // early; the callers then post a fresh hide.
        handler.removeCallbacks(hideAccountAlertTask);
        accountAlertIcon.setVisibility(View.VISIBLE);
        accountAlertText.setVisibility(View.VISIBLE);
        PriceValidator.setTextOrEmpty(accountAlertText, text);
    }

    private void showCodeAlert(String text) {
        handler.removeCallbacks(hideCodeAlertTask);
        codeAlertIcon.setVisibility(View.VISIBLE);
        codeAlertText.setVisibility(View.VISIBLE);
        PriceValidator.setTextOrEmpty(codeAlertText, text);
    }

    private void showCodeEmptyAlert() {
        showCodeAlert(getResources().getString(R.string.sts_12022));
        scheduleHideCodeAlert();
    }

    private void showAccountExistAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12040));
        scheduleHideAccountAlert();
    }

    private void scheduleHideCodeAlert() {
        Resources resources = getResources();
        // postDelayed takes milliseconds, so alert_dismiss_time is read as a delay in
        // milliseconds.
        handler.postDelayed(hideCodeAlertTask,
                resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void scheduleHideAccountAlert() {
        Resources resources = getResources();
        handler.postDelayed(hideAccountAlertTask,
                resources.getInteger(R.integer.alert_dismiss_time));
    }

    private void cancelPendingRequests() {
        // Only step 3 sends the ThirdLoginWorker broadcast when the fragment is destroyed; other
        // steps do nothing here.
        if (stepType != 3) return;
        ThirdLoginWorker.broadcastLoginButtonEnable();
    }

    /**
     * 重置获取验证码按钮为初始状态
     * 恢复按钮文本，
     * 背景色恢复为默认颜色，
     * 设置为可点击状态。
     * */
    private void resetGetCodeButton() {
        // Shared by the get-code error paths, the flag 40 broadcasts and the end or cancel of the
        // countdown.
        getCodeButton.setClickable(true);
        PriceValidator.setTextOrEmpty(getCodeButton, getResources().getString(R.string.sts_12010));
        getCodeButton.setBackgroundColor(getResources().getColor(R.color.bg_confirm_code));
    }

    /**
     * 使注册按钮可点击
     * 恢复注册按钮的可点击状态，
     * 用于请求完成后重新启用按钮。
     * */
    private void enableRegisterButton() {
        loginButton.setClickable(true);
    }

    /**
     * 向服务器提交验证码和账号
     * 请求在网络线程异步执行，
     * 成功结果交给RegisterWorker处理并广播。
     * */
    private void sendRegisterRequest(String code, String account) {
        if (NetworkApi.isNetworkAvailable()) {
            // Stays disabled on a flag 45 success, when listener.onSuccess takes over; failures
            // enable it again. Unlike the other two requests, this call is not given requestTag.
            loginButton.setClickable(false);

            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkApi.setPassword(code, account, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                // Flag 45 is the value the receiver matches for password
                                // submission results.
                                RegisterWorker.submitPassword(45, response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                                activity.hideLoading();
                                enableRegisterButton();
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                        activity.hideLoading();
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
            // Without a network this path only hides loading and shows no message.
            activity.hideLoading();
        }
    }

    /**
     * 处理校验结果的错误码
     * 1105错误在验证码提示栏显示提示，
     * 其他错误显示通用错误提示。
     * */
    private void handleError(int resp) {
        // Code 1105 shows its text under the code field with an auto-hide. Every other code shows
        // the generic failure toast.
        if (resp == 1105) {
            showCodeAlert(getResources().getString(R.string.sts_12039));
            scheduleHideCodeAlert();
        } else {
            activity.showToast(R.string.sts_12019);
        }
    }

    /**
     * 处理获取验证码失败的错误码
     * 1104、1103在账号提示栏显示对应提示，
     * 其他错误显示通用错误提示。
     * */
    private void handleRegisterError(int serverCode) {
        // A broadcast without data yields -1, which takes the generic toast branch.
        if (serverCode == 1104) {
            showAccountLimitAlert();
        } else if (serverCode == 1103) {
            showAccountExistAlert();
        } else {
            activity.showToast(R.string.sts_12011);
        }
    }

    private void showAccountLimitAlert() {
        showAccountAlert(getResources().getString(R.string.sts_12042));
        scheduleHideAccountAlert();
    }

    /**
     * 向服务器校验账号和验证码
     * 请求在网络线程异步执行，
     * 成功时记录账号，并将结果交给RegisterWorker处理并广播。
     * */
    private void sendCheckCodeRequest(String key, String verifyCode) {
        if (NetworkApi.isNetworkAvailable()) {
            // The register button stays disabled until a failure or error re-enables it; on a flag
            // 41 success the listener moves the flow on.
            loginButton.setClickable(false);

            MyApplication.instance.networkExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkApi.verifyCode(requestTag, key, verifyCode, new ApiCallback() {
                            @Override
                            public void onError() {
                                activity.hideLoading();
                                enableRegisterButton();
                            }

                            @Override
                            public void onSuccess(String callbackData) {
                                // Stored before handing the response to RegisterWorker, so the
                                // value is already set when the flag 41 result is handled.
                                pendingAccount = key;
                                RegisterWorker.checkCodeValid(41, callbackData);
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                        activity.hideLoading();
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
            activity.hideLoading();
        }
    }

    /**
     * Each callback that has a type receives stepType, so the host can tell which flow the step
     * belongs to.
     */
    public interface RegisterOneListener {
        void onCodeSent(String account, int type);

        void onBack(int type);

        void onDismiss(int type);

        void hideKeyboard();

        void onSuccess(int type);
    }

    /**
     * 验证码操作结果广播接收器
     * 监听验证码相关操作的结果广播，
     * 根据操作类型（发送/校验）和结果（成功/失败）执行相应的UI更新和业务逻辑处理。
     * */
    class RegisterOneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the host activity is destroyed are ignored.
            if (BroadcastUtil.isActivityDestroyed(activity)) return;
            String action = intent.getAction();
            // A missing flag reads as -1, matches no branch, and the broadcast is ignored.
            int flag = intent.getIntExtra("key_worker_flag", -1);
            if (action.equals("register_one_success")) {
                if (flag == 40) {
                    int code = intent.getIntExtra("key_worker_data", -1);
                    // Only 1 counts as success; any other value, including -1 for missing data, is
                    // an error. For example, 1103 shows the account-exists alert and resets the
                    // button.
                    if (code != 1) {
                        handleRegisterError(code);
                        resetGetCodeButton();
                        return;
                    }
                    // The code button stays disabled during the countdown and is enabled again
                    // only at the end or on cancel.
                    countdownAnimator.start();
                    getCodeButton.setClickable(false);
                } else if (flag == 41) {
                    int resp = intent.getIntExtra("key_worker_data", -1);
                    if (resp != 1) {
                        handleError(resp);
                        enableRegisterButton();
                        return;
                    }
                    listener.onCodeSent(pendingAccount, stepType);
                } else if (flag == 45) {
                    int resp = intent.getIntExtra("key_worker_data", -1);
                    if (resp != 1) {
                        handleError(resp);
                        enableRegisterButton();
                    } else {
                        listener.onSuccess(stepType);
                    }
                }
            } else if (action.equals("register_one_fail")) {
                // A fail broadcast only restores the matching button and shows no message.
                if (flag == 40) {
                    resetGetCodeButton();
                } else if (flag == 41) {
                    enableRegisterButton();
                } else if (flag == 45) {
                    enableRegisterButton();
                }
            }
        }
    }
}
