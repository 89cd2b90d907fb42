/*
 * Shows a bare progress dialog: it sets up its window with the true flag (PayDialog passes false)
 * and inflates dialog_pay_progress, holding no state and no callbacks.
 */
package com.bravano.vvportal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;

public class PayProgressDialog extends BaseDialogFragment {

    public static PayProgressDialog newInstance() {
        return new PayProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        return inflater.inflate(R.layout.dialog_pay_progress, container, false);
    }

    /**
     * Left empty because nothing here needs the host context.
     */
    @Override
    protected void onContextAttached(Context context) {

    }

}
