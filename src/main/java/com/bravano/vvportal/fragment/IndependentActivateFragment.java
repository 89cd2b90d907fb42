package com.bravano.vvportal.fragment;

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
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.alipay.AlipayHelper;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.AccountWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * Activation page (the personal centre's activate button, or a store page's): the typed code goes
 * to the server (72928). An activated code makes the item a purchase of the member, so the
 * purchases are fetched again and shown, where the item's download puts it on the shelf.
 */
public class IndependentActivateFragment extends PopupPageFragment implements View.OnClickListener {

    private HostActivity activity;
    private ActivateReceiver receiver;

    private EditText codeInput;
    private View submitButton;

    /**
     * independent is true when a store page opens this page on its own rather than the personal
     * centre; the page works the same.
     */
    public static IndependentActivateFragment newInstance(boolean independent) {
        IndependentActivateFragment fragment = new IndependentActivateFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("independent", independent);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (HostActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new ActivateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("activate_success");
        filter.addAction("activate_fail");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_independent_activate, container, false);
        codeInput = (EditText) view.findViewById(R.id.et_activate_code);
        submitButton = view.findViewById(R.id.btn_activate_submit);
        submitButton.setOnClickListener(this);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_activate)).setPTFLis(this);
        return view;
    }

    @Override
    public void onTitleBackClick() {
        ScreenUtils.hideKeyboardFromActivity(activity);
        super.onTitleBackClick();
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled() || MyApplication.instance.pushSetting == null) return;
        String code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            codeInput.setError(getString(R.string.account_activate_hint));
        } else if (!NetworkApi.isNetworkAvailable()) {
            activity.showNetworkError();
        } else {
            ScreenUtils.hideKeyboardFromActivity(activity);
            submitButton.setClickable(false);
            // The item is unknown until the server has the code, so no id, type or company goes
            // with it (-1 keeps AccountWorker from adding a shelf row itself).
            AccountWorker.activateAccount(code, MyApplication.instance.pushSetting.memberId, -1, -1, -1, "", "", null);
        }
    }

    class ActivateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(activity) || submitButton == null) return;
            submitButton.setClickable(true);
            if ("activate_success".equals(intent.getAction())) {
                codeInput.setText("");
                activity.showToast(R.string.account_activate_success);
                if (MyApplication.instance.pushSetting != null) {
                    AlipayHelper.syncPendingOrders(MyApplication.instance.pushSetting.memberId);
                }
                // The purchases show the new item; its download puts it on the shelf.
                BroadcastUtil.sendSwitchToPurchase(getArguments() != null && getArguments().getBoolean("independent"));
            } else {
                activity.showToast(R.string.account_activate_fail);
            }
        }
    }
}
