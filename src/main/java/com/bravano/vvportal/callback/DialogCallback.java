package com.bravano.vvportal.callback;

import android.view.View;

import com.bravano.vvportal.dialog.AlertDialogFragment;

/**
 * Alert listener for dialogs where only the positive button acts; the other buttons just close
 * the dialog.
 */
public abstract class DialogCallback implements AlertDialogFragment.AlertDialogListener {

    @Override
    public void onNegativeClick(String tag, View v) {
    }

    @Override
    public void onMidClick(String tag, View v) {
    }
}
