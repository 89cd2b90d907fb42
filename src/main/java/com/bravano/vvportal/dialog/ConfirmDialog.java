/*
 * Builds a two-button login prompt from the alert layout. newInstance stores the two flags as
 * arguments, onCreateView picks the message from them and reveals the buttons and divider, and
 * onClick closes the dialog before telling the listener which button was pressed.
 */
package com.bravano.vvportal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;

/**
 * Asks a guest to log in before buying or activating an item (isBuyActivate), or before renewing
 * one whose time ran out (isBuyDelay). Shown as "FRAG_LOGIN_DIALOG", which a finished login
 * dismisses. Uses the alert layout, with a log-in and a cancel button.
 */
public class ConfirmDialog extends BaseDialogFragment implements View.OnClickListener {

    private ConfirmDialogListener listener;

    public interface ConfirmDialogListener {
        // 去登录
        void onConfirm();

        // 取消
        void onCancel();
    }

    public static ConfirmDialog newInstance(boolean isBuyActivate, boolean isBuyDelay) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBuyActivate", isBuyActivate);
        bundle.putBoolean("isBuyDelay", isBuyDelay);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_alert, container, false);
        Bundle args = getArguments();
        // The renew message needs isBuyDelay true and isBuyActivate false; any other mix, or
        // missing arguments, falls back to the buy message, so (true, true) shows the buy text.
        boolean isBuyDelay = args != null && !args.getBoolean("isBuyActivate") && args.getBoolean("isBuyDelay");

        PriceValidator.setTextOrEmpty((TextView) view.findViewById(R.id.tv_alert_dialog_message),
                getString(isBuyDelay ? R.string.account_login_to_renew : R.string.account_login_to_buy));
        TextView posButton = (TextView) view.findViewById(R.id.alert_dialog_btn_pos);
        TextView negButton = (TextView) view.findViewById(R.id.alert_dialog_btn_neg);
        posButton.setText(R.string.sts_12006);
        negButton.setText(R.string.sts_14027);
        // Both buttons, the divider and the bar between them are made visible so the alert layout
        // offers two choices.
        posButton.setVisibility(View.VISIBLE);
        negButton.setVisibility(View.VISIBLE);
        view.findViewById(R.id.alert_dialog_btn_divider).setVisibility(View.VISIBLE);
        view.findViewById(R.id.alert_dialog_bl).setVisibility(View.VISIBLE);
        posButton.setOnClickListener(this);
        negButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutUtil.setAlertDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        // When ScreenUtils.isThrottled() reports true the tap does nothing at all, dismissal
        // included.
        if (ScreenUtils.isThrottled()) return;
        // The dialog closes whether or not a listener is set; the allowing-state-loss variant does
        // not throw when the activity's state was already saved.
        dismissAllowingStateLoss();
        if (listener == null) return;
        // Any view other than the positive button counts as cancel; only the negative button is
        // wired besides it.
        if (v.getId() == R.id.alert_dialog_btn_pos) listener.onConfirm();
        else listener.onCancel();
    }
}
