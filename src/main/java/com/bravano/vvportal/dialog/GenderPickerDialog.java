/*
 * Shows a bottom dialog with two gender choices and a cancel entry. onCreateView prepares the
 * window and sends all three views to onClick, onStart lays the dialog out at the bottom, and
 * onClick closes it and hands the label text of the chosen view to the EditInfoInputListener.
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
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.EditInfoInputListener;

/**
 * Bottom dialog with the two gender words (sts_15010, sts_15013); the word picked goes to
 * onGenderSelected, which maps it to the code sent to the server.
 */
public class GenderPickerDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Set by the host after newInstance and kept only in this instance, so a dialog the system
     * recreates has none until setListener runs again; clicks then only close it.
     */
    private EditInfoInputListener listener;

    public static GenderPickerDialog newInstance() {
        return new GenderPickerDialog();
    }

    public void setListener(EditInfoInputListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_gender_picker, container, false);
        view.findViewById(R.id.tv_gender_picker_male).setOnClickListener(this);
        view.findViewById(R.id.tv_gender_picker_female).setOnClickListener(this);
        view.findViewById(R.id.tv_gender_picker_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, when the dialog is about to show, so the bottom placement covers the
        // shown window.
        DialogLayoutUtil.setBottomDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        // Every click that isn't throttled closes the dialog first, also the cancel view and a
        // click with no listener set.
        dismissAllowingStateLoss();
        if (listener != null && v.getId() != R.id.tv_gender_picker_cancel) {
            // The male and female views must be TextViews, because their displayed text is what
            // the listener receives.
            listener.onGenderSelected(((TextView) v).getText().toString());
        }
    }
}
