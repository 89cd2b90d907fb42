package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;

/**
 * Title of a page that pops over the personal centre or a dialog: a back button, the title (given
 * in XML as android:text or by setTitle) and a close button. Both buttons leave the page.
 */
public class PopupFragmentTitle extends RelativeLayout implements View.OnClickListener {

    public interface PopupFragmentTitleListener {
        void onTitleBackClick();
    }

    private final TextView titleView;
    private final View closeButton;
    private PopupFragmentTitleListener listener;

    public PopupFragmentTitle(Context context) {
        this(context, null);
    }

    public PopupFragmentTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_popup_fragment_title, this, true);
        titleView = (TextView) findViewById(R.id.tv_pft_title);
        closeButton = findViewById(R.id.btn_pft_close);

        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        if (getBackground() == null) setBackgroundResource(R.color.store_title_bar_bg);

        findViewById(R.id.btn_pft_back).setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    public void setPTFLis(PopupFragmentTitleListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the title of a page (titleId, under root) its listener; root keeps every touch from
     * the page below.
     */
    public static void setupPage(View root, int titleId, PopupFragmentTitleListener listener) {
        ((PopupFragmentTitle) root.findViewById(titleId)).setPTFLis(listener);
        root.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTitleBackClick();
        }
    }
}
