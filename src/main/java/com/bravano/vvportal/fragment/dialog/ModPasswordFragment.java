/*
 * Password change shown as a dialog or an embedded page, as the nickname editor is. Save checks
 * the input locally, hashes the old and new passwords with CacheKeys.hash, and sends them with
 * NetworkApi.changePwd under requestTag. The server reply goes to RegisterWorker.
 * ModPasswordReceiver then handles the outcome broadcast: it re-enables save, and on status 1
 * shows the success toast, calls onUserInfoChanged and closes the page. The save button stays
 * disabled from submit until the callback's error path, an exception when starting the request, or
 * that broadcast re-enables it.
 */
package com.bravano.vvportal.fragment.dialog;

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
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.control.RegisterWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Password change under Edit Info: a page in the personal container on a phone, a dialog on a
 * pad. The old and the new password go to the server (72917); RegisterWorker parses the reply
 * under flag 44 and answers with register_modify_pass_success or _fail.
 */
public class ModPasswordFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * May be null; the page then still changes the password but does not close itself.
     */
    private ModPasswordListener listener;
    /**
     * Set in onContextAttached; the host must be a BaseActivity, which shows the toasts and
     * network errors.
     */
    private BaseActivity activity;
    private ModPasswordReceiver receiver;
    /**
     * The class name plus the current milliseconds; onDestroy uses it to cancel a pending change
     * request.
     */
    private String requestTag;

    private EditText oldPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    /**
     * Disabled while a request is pending; the receiver also uses it to tell whether the view
     * exists.
     */
    private View saveButton;

    public interface ModPasswordListener extends BackCallback {
        // 密码已修改
        void onUserInfoChanged();
    }

    public static ModPasswordFragment newInstance() {
        return new ModPasswordFragment();
    }

    public void setListener(ModPasswordListener listener) {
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
        receiver = new ModPasswordReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("register_modify_pass_success");
        // These actions carry no tag, so every registered instance receives them.
        filter.addAction("register_modify_pass_fail");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) DialogLayoutUtil.setupDialogWindow(getDialog(), false);
        View view = inflater.inflate(R.layout.fragment_mod_password, container, false);
        oldPasswordInput = (EditText) view.findViewById(R.id.et_mod_password_old);
        newPasswordInput = (EditText) view.findViewById(R.id.et_mod_password_new);
        confirmPasswordInput = (EditText) view.findViewById(R.id.et_mod_password_confirm);
        saveButton = view.findViewById(R.id.btn_mod_password_save);
        saveButton.setOnClickListener(this);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_mod_password)).setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {
            @Override
            public void onTitleBackClick() {
                hideKeyboard();
                if (listener != null) listener.onBack();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dialog layout applied once the dialog exists, with argument 1.
        if (getDialog() != null) DialogLayoutUtil.setDialogLayout(getDialog(), getResources(), 1);
    }

    @Override
    public void onDestroy() {
        // A pending change request is cancelled before the receiver is dropped.
        MyApplication.instance.cancelRequest(requestTag);
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void hideKeyboard() {
        if (getDialog() != null) ScreenUtils.hideKeyboardFromDialog(getDialog());
        else ScreenUtils.hideKeyboardFromActivity(getActivity());
    }

    /**
     * The account shown in Edit Info, by the same preference: account, then phone, then mail.
     */
    private String getAccount() {
        // With no push settings there is no account, and onClick shows the account toast.
        if (MyApplication.instance.pushSetting == null) return null;
        if (!TextUtils.isEmpty(MyApplication.instance.pushSetting.memberAccount)) {
            return MyApplication.instance.pushSetting.memberAccount;
        }
        if (!TextUtils.isEmpty(MyApplication.instance.pushSetting.memberMobile)) {
            return MyApplication.instance.pushSetting.memberMobile;
        }
        // For example, with an empty account field and a mobile number set, the mobile is
        // returned. The mail is the last resort, even if it is empty.
        return MyApplication.instance.pushSetting.memberMail;
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        // Passwords are not trimmed, so spaces count as characters.
        String oldPassword = oldPasswordInput.getText().toString();
        String password = newPasswordInput.getText().toString();
        String account = getAccount();

        // The same rules as the register page: 6-16 characters, typed twice alike.
        if (TextUtils.isEmpty(account)) {
            // The checks run in order and only the first failure shows a toast. For example, with
            // an account present and a new password that fails isValidPassword, only the sts_12016
            // toast appears.
            activity.showToast(R.string.sts_14019);
        } else if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password) || !PriceValidator.isValidPassword(password)) {
            activity.showToast(R.string.sts_12016);
        } else if (!password.equals(confirmPasswordInput.getText().toString())) {
            // The confirmation must exactly match the untrimmed new password.
            activity.showToast(R.string.sts_12015);
        } else if (!NetworkApi.isNetworkAvailable()) {
            // The network is checked only after the input passes every check.
            activity.showNetworkError();
        } else {
            hideKeyboard();
            // Both passwords are hashed here, so submit only ever receives the hashed values.
            submit(account, CacheKeys.hash(oldPassword), CacheKeys.hash(password));
        }
    }

    private void submit(String account, String oldPassword, String password) {
        // Prevents a second submission while the request is pending.
        saveButton.setClickable(false);
        try {
            NetworkApi.changePwd(requestTag, account, oldPassword, password, new ApiCallback() {
                @Override
                public void onError() {
                    // On a request error the button is enabled again and a network error is shown.
                    saveButton.setClickable(true);
                    activity.showNetworkError();
                }

                @Override
                public void onSuccess(String response) {
                    // The outcome is only known later, from the broadcast handled by
                    // ModPasswordReceiver.
                    RegisterWorker.submitAccountInfo(44, response);
                }
            });
        } catch (Exception e) {
            // If starting the request throws, the error is logged, the button is enabled again and
            // the failure toast is shown.
            ErrorLogger.log(e);
            saveButton.setClickable(true);
            activity.showToast(R.string.sts_15002);
        }
    }

    class ModPasswordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts once the activity is destroyed, or before onCreateView has set
            // saveButton, since the receiver is registered from onCreate.
            if (BroadcastUtil.isActivityDestroyed(activity) || saveButton == null) return;
            saveButton.setClickable(true);
            // Read as a Serializable and compared with Integer 1, so a missing or non-Integer
            // value counts as a failure.
            Object result = intent.getSerializableExtra("key_worker_data");
            if ("register_modify_pass_success".equals(intent.getAction()) && Integer.valueOf(1).equals(result)) {
                activity.showToast(R.string.sts_15001);
                if (listener != null) {
                    // The listener is told of the change before the page is closed; both steps are
                    // skipped when no listener is set.
                    listener.onUserInfoChanged();
                    listener.onBack();
                }
            } else {
                // Any other outcome, including the fail action, shows the same failure toast as an
                // exception in submit.
                activity.showToast(R.string.sts_15002);
            }
        }
    }
}
