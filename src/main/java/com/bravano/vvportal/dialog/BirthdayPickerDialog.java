package com.bravano.vvportal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.EditInfoInputListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * Bottom dialog with a date picker, opened at the stored birthday (today when none). OK hands the
 * date as yyyy-MM-dd to the listener's onNicknameConfirm, which sends it as the birthday.
 */
public class BirthdayPickerDialog extends BaseDialogFragment implements View.OnClickListener {

    private EditInfoInputListener listener;
    private DatePicker datePicker;

    public static BirthdayPickerDialog newInstance() {
        return new BirthdayPickerDialog();
    }

    public void setListener(EditInfoInputListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_birthday_picker, container, false);
        datePicker = (DatePicker) view.findViewById(R.id.dp_birthday_picker);
        view.findViewById(R.id.tv_birthday_picker_ok).setOnClickListener(this);
        view.findViewById(R.id.tv_birthday_picker_cancel).setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        datePicker.setMaxDate(calendar.getTimeInMillis());
        // The picker keeps its own date across recreation; only a new dialog starts from the
        // stored birthday (epoch milliseconds, 0 when unset).
        if (savedInstanceState == null && MyApplication.instance.pushSetting != null
                && MyApplication.instance.pushSetting.birthday != 0L) {
            calendar.setTimeInMillis(MyApplication.instance.pushSetting.birthday);
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutUtil.setBottomDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        if (v.getId() == R.id.tv_birthday_picker_ok && listener != null) {
            // DatePicker months are 0-based.
            String birthday = String.format(Locale.CHINA, "%04d-%02d-%02d",
                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
            listener.onNicknameConfirm(birthday);
        }
        dismissAllowingStateLoss();
    }
}
