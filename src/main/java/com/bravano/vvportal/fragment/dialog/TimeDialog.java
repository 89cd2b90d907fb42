/*
 * Shows a DatePicker on a page built from fragment_time and reports the chosen date when the
 * confirm button is clicked. onCreateView must run before any click, since it sets the datePicker
 * field that onClick reads. A click is ignored while ScreenUtils reports throttling. Otherwise the
 * date is formatted and handed to the TimeListener given to setCallback, and the picker then
 * closes through onTitleBackClick.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.customview.PopupFragmentTitle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date: a page on a phone, a dialog on a pad (FragmentNavigator.showTimeDialog). The date
 * confirmed goes to the TimeListener as yyyy-MM-dd and the picker closes.
 */
public class TimeDialog extends BaseDialogFragment implements View.OnClickListener, PopupFragmentTitle.PopupFragmentTitleListener {

    public interface TimeListener {
        void onTimeSelected(String date);
    }

    private TimeListener callback;
    private DatePicker datePicker;

    public static TimeDialog newInstance() {
        return new TimeDialog();
    }

    public void setCallback(TimeListener callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_time, container, false);
        PopupFragmentTitle.setupPage(root, R.id.pft_time, this);
        datePicker = (DatePicker) root.findViewById(R.id.dp_time);
        root.findViewById(R.id.btn_time_confirm).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        if (callback != null) {
            Calendar calendar = Calendar.getInstance();
            // DatePicker and Calendar both count months from 0, so the month passes through
            // unchanged; the time of day stays at the moment getInstance was called.
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            // The pattern comes from a string resource and is applied with the device's default
            // locale.
            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.sts_19032), Locale.getDefault());
            callback.onTimeSelected(format.format(calendar.getTime()));
        }
        // Closes even when no listener was set, so the picked date is then simply dropped.
        onTitleBackClick();
    }

    @Override
    public void onTitleBackClick() {
        // As a dialog it is dismissed allowing state loss, so a click after the state was saved
        // does not throw; as a page it is popped off the back stack.
        if (getShowsDialog()) {
            dismissAllowingStateLoss();
        } else {
            getFragmentManager().popBackStack();
        }
    }
}
