/*
 * Shows short, centered toasts that use custom inflated layouts instead of the default toast view.
 * One method shows only text; the other also shows a success or failure icon.
 */
package com.bravano.vvportal.export;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecnup.aAyu8S3.R;

/**
 * Custom toast view helpers.
 */
public final class ToastHelper {

    /**
     * Custom toast with text only (no icon).
     */
    public static void showPlainToast(Context context, String text) {
        Toast toast = new Toast(context);

        // The layout is inflated with no parent, so the toast receives the bare view and uses it
        // as its content.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast_no_img, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_toast);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);

        textView.setText(text);
        // show() must come after setView; a Toast created with new Toast has no view of its own
        // until one is set.
        toast.show();
    }

    /**
     * Custom toast with icon (success / fail variants for pay result).
     */
    public static void showPayToast(Context context, String text, boolean successPayToast) {
        Toast toast = new Toast(context);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_toast);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_toast);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);

        textView.setText(text);
        // The flag selects between two icons only; the text is set the same way in both cases.
        if (successPayToast) {
            imageView.setImageResource(R.mipmap.ic_pay_toast_success);
        } else {
            imageView.setImageResource(R.mipmap.ic_pay_toast_fail);
        }
        toast.show();
    }
}
