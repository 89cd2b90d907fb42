/*
 * Shows the provinces from a string array resource in a RecyclerView. Tapping a row only copies
 * its name into the province text, and tapping the title reports that text to
 * EditInfoInputListener and closes the dialog. The starting province comes from saved state after
 * recreation, or otherwise from pushSetting.province read as a 1-based index, and the list is
 * scrolled near it once laid out.
 */
package com.bravano.vvportal.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.EditInfoInputListener;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.ProvinceAdapter;
import com.bravano.vvportal.holder.ProvinceHolder;

/**
 * Acts as the title's click listener and as the row selection listener passed to ProvinceAdapter.
 */
public class ProvincePickerDialog extends BaseDialogFragment implements View.OnClickListener, ProvinceHolder.ProvinceSelectListener {

    private TextView titleView;
    private TextView provinceView;
    private RecyclerView recyclerView;

    private Activity activity;
    private EditInfoInputListener callback;

    /**
     * Reloaded from resources each time setupList runs.
     */
    private String[] provinces;

    public static ProvincePickerDialog newInstance() {
        return new ProvincePickerDialog();
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = getActivity();
    }

    public void setCallback(EditInfoInputListener callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_province_picker, container, false);

        bindViews(view);
        setupList(savedInstanceState);
        bindClicks();

        // Consumes every touch on the root so touches do not pass through the dialog.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutUtil.setBottomDialogLayout(getDialog(), getResources());
    }

    /**
     * The shown text is saved under "data" so that setupList restores it after recreation instead
     * of the stored setting.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String province = provinceView.getText().toString();
        outState.putString("data", province);
    }

    /**
     * Only the title has this listener; it reports whatever text is shown, even if no row was
     * picked.
     */
    @Override
    public void onClick(View view) {
        if (ScreenUtils.isThrottled()) return;
        callback.onProvinceSelected(provinceView.getText().toString());
        dismissAllowingStateLoss();
    }

    @Override
    public void onProvinceSelected(String province) {
        PriceValidator.setTextOrEmpty(provinceView, province);
    }

    /**
     * With pushSetting.province 3 the default is provinces[2], while 0 or a value past the array
     * length gives none. The scroll is posted so it runs after the list is laid out. The loop does
     * not stop at a match, so for a duplicate name the last match wins, and each match scrolls to
     * its index plus 1.
     */
    private void setupList(Bundle savedInstanceState) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        provinces = getResources().getStringArray(R.array.province);
        ProvinceAdapter adapter = new ProvinceAdapter(activity, provinces, this);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);

        String defaultProvince = null;
        if (savedInstanceState != null) {
            defaultProvince = savedInstanceState.getString("data");
        } else {
            if (MyApplication.instance.pushSetting.province - 1 >= 0 && MyApplication.instance.pushSetting.province - 1 < provinces.length) {
                defaultProvince = provinces[MyApplication.instance.pushSetting.province - 1];
            }
        }

        // A null or empty default leaves the province text as it was inflated.
        if (!TextUtils.isEmpty(defaultProvince)) {
            PriceValidator.setTextOrEmpty(provinceView, defaultProvince);
        }

        final String finalDefaultProvince = defaultProvince;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < provinces.length; i++) {
                    if (provinces[i].equals(finalDefaultProvince)) {
                        recyclerView.scrollToPosition(i + 1);
                    }
                }
            }
        };
        recyclerView.post(task);
    }

    private void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.tv_province_picker_title);
        provinceView = (TextView) rootView.findViewById(R.id.tv_province_picker_province);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_province_picker);
    }

    private void bindClicks() {
        titleView.setOnClickListener(this);
    }
}
