/*
 * Shows the screen that follows a successful registration, with a login button and an optional
 * close control. stepType from the arguments picks the title, result text and button text. The
 * force flag decides whether the screen can be dismissed. Clicks, title back and background
 * touches are all passed to the RegisterResultListener, which must be set before the view is used.
 */
package com.bravano.vvportal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.customview.PopupFragmentTitle;

public class RegisterResultFragment extends BaseFragment implements View.OnClickListener, PopupFragmentTitle.PopupFragmentTitleListener {
    /**
     * Bundle key for stepType; the force flag uses the literal "isForce".
     */
    private static final String KEY_REGISTER_TYPE = "type";

    private RegisterResultListener listener;
    private BaseActivity activity;
    private View dismissButton;
    private TextView loginButton;
    private PopupFragmentTitle titleBar;
    private TextView resultText;
    private int stepType;
    /**
     * When true, neither the dismiss button nor the title close button is shown.
     */
    private boolean forced;

    public static RegisterResultFragment newInstance(int type, boolean isForce) {
        RegisterResultFragment frag = new RegisterResultFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REGISTER_TYPE, type);
        args.putBoolean("isForce", isForce);
        frag.setArguments(args);
        return frag;
    }

    /**
     * 绑定页面上的视图控件引用
     * 从Fragment布局中查找并持有登录按钮、结果文本等控件的引用，
     * 以便后续进行初始化和事件处理。
     * */
    private void bindViews(View view) {
        dismissButton = view.findViewById(R.id.btn_register_result_dismiss_dialog);
        loginButton = view.findViewById(R.id.btn_register_lgoin);
        resultText = view.findViewById(R.id.tv_register_result_result);
        titleBar = view.findViewById(R.id.pft_register_result);
    }

    @Override
    protected void onContextAttached(Context context) {
        // Unchecked cast, so the host must be a BaseActivity.
        activity = (BaseActivity) getActivity();
    }

    public void setListener(RegisterResultListener listener) {
        this.listener = listener;
    }

    /**
     * 处理标题栏返回按钮点击事件
     * 当用户在标题栏点击返回按钮时调用，
     * 通知父Fragment或Activity处理返回逻辑。
     * */
    @Override
    public void onTitleBackClick() {
        listener.onBack();
    }

    /**
     * 处理视图点击事件
     * 根据不同的视图ID执行对应的操作：
     * 点击弹窗关闭按钮时触发返回操作，
     * 点击登录按钮时触发登录操作。
     * */
    @Override
    public void onClick(View v) {
        // The dismiss button and the title back button both end in onBack.
        if (ScreenUtils.isThrottled()) return;
        switch (v.getId()) {
            case R.id.btn_register_result_dismiss_dialog:
                listener.onBack();
                break;
            case R.id.btn_register_lgoin:
                listener.onLogin();
                break;
        }
    }

    /**
     * 初始化Fragment的参数
     * 从传入的Bundle中读取注册类型和是否强制参数，
     * 如果参数缺失则调用错误处理方法。
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            stepType = bundle.getInt(KEY_REGISTER_TYPE);
            forced = bundle.getBoolean("isForce");
        } else {
            // With no arguments, stepType stays 0 and setupViews takes the non-1 branch.
            onArgumentsMissing();
        }
    }

    /**
     * 创建Fragment的视图并初始化UI
     * 加载布局XML文件，并依次执行控件绑定、
     * 事件监听设置和界面内容初始化，
     * 最后返回创建好的视图用于显示。
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_register_result, container, false);
        bindViews(view);
        bindListeners();
        setupViews();

        // Consumes touches on the blank area and hides the keyboard on each one.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listener.hideKeyboard();
                return true;
            }
        });
        return view;
    }

    /**
     * 设置标题文本和结果提示
     * 根据当前注册步骤类型（1或其他）
     * 设置标题栏文本、结果提示文字和登录按钮文字，
     * 以适配不同的注册流程场景。
     * */
    private void setupViews() {
        // Any value other than 1, including 0, takes the second branch, and only that branch
        // replaces the login button text.
        if (stepType == 1) {
            titleBar.setTitle(R.string.sts_12044);
            PriceValidator.setTextOrEmpty(resultText, getResources().getString(R.string.sts_12045));
        } else {
            titleBar.setTitle(R.string.sts_12043);
            PriceValidator.setTextOrEmpty(resultText, getResources().getString(R.string.sts_12052));
            PriceValidator.setTextOrEmpty(loginButton, getResources().getString(R.string.sts_14028));
        }
    }

    /**
     * 处理参数缺失的异常情况
     * 当Fragment创建时未能从参数中获取到注册类型信息时调用，
     * 显示错误提示并通知监听器执行回退操作，
     * 避免因缺少关键参数导致功能异常。
     * */
    private void onArgumentsMissing() {
        activity.showToast(R.string.sts_14019);
        listener.onBack();
    }

    /**
     * 绑定视图事件监听器
     * 为页面上的可交互控件设置点击事件监听，
     * 包括关闭按钮和登录按钮，
     * 当用户点击这些按钮时会触发相应的回调。
     * */
    private void bindListeners() {
        loginButton.setOnClickListener(this);
        titleBar.setPTFLis(this);
        // If forced, no close control is shown. Otherwise, a layout dismiss button is used when
        // present and the title close button when it is not.
        if (forced) {
            if (dismissButton != null) dismissButton.setVisibility(View.GONE);
            titleBar.hideCloseButton();
        } else {
            if (dismissButton != null) {
                dismissButton.setOnClickListener(this);
                titleBar.hideCloseButton();
            } else {
                titleBar.showCloseButton();
            }
        }

    }

    /**
     * Callbacks carry no type, unlike RegisterOneListener.
     */
    public interface RegisterResultListener {
        void onBack();

        void onLogin();

        void hideKeyboard();
    }
}
