/*
 * Shows a two-choice menu dialog that slides in from the start edge and reports which choice was
 * tapped. onCreateView inflates the layout, binds the two buttons and routes their clicks to
 * onClick, and onStart then sizes the window. setListener has to be called before either button is
 * tapped, because onClick invokes the listener directly.
 */
package com.bravano.vvportal.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.display.DisplayUtil;

public class BookSetMenuFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Receives the chosen option; set through setListener and called from onClick just before the
     * dialog dismisses itself.
     */
    private BookSetMenuListener listener;

    public static BookSetMenuFragment newInstance() {
        return new BookSetMenuFragment();
    }

    private View primaryButton;
    private View personalButton;

    public interface BookSetMenuListener {
        void onPrimarySelected();
        void onPersonalSelected();
    }

    private void bindViews(View v) {
        personalButton = v.findViewById(R.id.btn_book_set_menu_personal);
        primaryButton = v.findViewById(R.id.btn_book_set_menu_primary);
    }

    private void bindClickListeners() {
        personalButton.setOnClickListener(this);
        primaryButton.setOnClickListener(this);
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    /**
     * Runs from onStart, when the dialog's window exists, so the layout set here applies to the
     * shown window. Height is the full display height. Width is 70 percent of the display width on
     * phones, e.g. 1080 px gives (int) 756.0 = 756. On tablets it is a fixed dimension resource.
     */
    private void adjustWindow() {
        DisplayMetrics displayMetrics = DisplayUtil.getDisplayMetrics2();
        Resources res = getResources();

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.l_playlist);
            window.setGravity(Gravity.START);
            int windowHeight = displayMetrics.heightPixels;
            int windowWidth;
            if (!DisplayUtil.isPad()) {
                windowWidth = (int) (displayMetrics.widthPixels * 0.7);
            } else {
                windowWidth = (int) res.getDimension(R.dimen.window_book_set_menu_width);
            }
            window.setLayout(windowWidth, windowHeight);
        }
    }

    public void setListener(BookSetMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Drops taps that ScreenUtils reports as throttled, so a quick double tap does not fire
        // the listener twice.
        if (ScreenUtils.isThrottled()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_book_set_menu_primary: {
                listener.onPrimarySelected();
                // Dismissing with state loss allowed avoids the exception a plain dismiss throws
                // once the host has saved its state.
                dismissAllowingStateLoss();
                break;
            }
            case R.id.btn_book_set_menu_personal: {
                listener.onPersonalSelected();
                dismissAllowingStateLoss();
                break;
            }
			default:
				break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 修改window
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View v = inflater.inflate(R.layout.fragment_book_set_menu, container, false);
        bindViews(v);
        bindClickListeners();
        // Consuming every touch on the root view keeps touches from reaching the views beneath the
        // dialog.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        adjustWindow();
    }
}
