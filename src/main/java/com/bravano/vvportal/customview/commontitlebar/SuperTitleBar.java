/*
 * Inflates one title bar layout and switches it between two modes by which listener is set. Each
 * setTitleClickListener overload stores its listener, clears the other one and shows the buttons
 * its mode uses, so only one listener is live at a time. onClick then routes each button to
 * whichever listener is set.
 */
package com.bravano.vvportal.customview.commontitlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;

/**
 * Title bar of the store pages: a title, a return button on the left and search and message buttons
 * on the right. The title can be given in XML as android:text. A tab bar (OnTitleClickListener)
 * shows messages and search; a detail page bar (TitleClickListener) shows return and search.
 */
public class SuperTitleBar extends RelativeLayout implements View.OnClickListener {

    private final TextView titleView;
    private final View returnButton;
    private final View messageButton;
    private final View searchButton;
    /**
     * Marks the message button; detail mode hides it along with that button.
     */
    private final View redDot;

    private OnTitleClickListener titleClickListener;
    private TitleClickListener clickListener;

    public SuperTitleBar(Context context) {
        this(context, null);
    }

    public SuperTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_super_title_bar, this, true);
        titleView = (TextView) findViewById(R.id.tv_stb_title);
        returnButton = findViewById(R.id.btn_stb_return);
        messageButton = findViewById(R.id.btn_stb_message);
        searchButton = findViewById(R.id.btn_stb_search);
        redDot = findViewById(R.id.iv_stb_red_dot);

        // Reads android:text from the XML attributes; without one getText gives null and the title
        // shows empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        titleView.setText(a.getText(0));
        a.recycle();
        // A background set in XML is kept; only a bar without one gets the store colour.
        if (getBackground() == null) setBackgroundResource(R.color.store_title_bar_bg);

        returnButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Tab mode: message button shown, return hidden. The red dot keeps whatever setRedDotVisible
     * last set.
     */
    public void setTitleClickListener(OnTitleClickListener listener) {
        titleClickListener = listener;
        clickListener = null;
        returnButton.setVisibility(View.GONE);
        messageButton.setVisibility(View.VISIBLE);
    }

    public void setTitleClickListener(TitleClickListener listener) {
        clickListener = listener;
        titleClickListener = null;
        returnButton.setVisibility(View.VISIBLE);
        messageButton.setVisibility(View.GONE);
        redDot.setVisibility(View.GONE);
    }

    /**
     * The dot on the message button: View.VISIBLE or View.GONE.
     */
    public void setRedDotVisible(int visibility) {
        redDot.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        if (v == returnButton) {
            // After either setter only one of the two listeners is non-null, so a click reaches at
            // most one callback; before any setter clicks do nothing.
            if (titleClickListener != null) titleClickListener.onReturnClick();
            if (clickListener != null) clickListener.onLeftClick();
        } else if (v == messageButton) {
            // The message button has no detail-mode callback, and it is hidden in that mode.
            if (titleClickListener != null) titleClickListener.onMessageClick();
        } else if (v == searchButton) {
            if (titleClickListener != null) titleClickListener.onSearchClick();
            if (clickListener != null) clickListener.onRightClick();
        }
    }
}
