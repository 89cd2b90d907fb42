package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;

/**
 * Header of a channel in a store list: the channel's name and its second name.
 */
public class ChannelTitleBar extends LinearLayout {

    private final TextView titleView;
    private final TextView subView;

    public ChannelTitleBar(Context context) {
        this(context, null);
    }

    public ChannelTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_channel_title_bar, this, true);
        titleView = (TextView) findViewById(R.id.tv_channel_title);
        subView = (TextView) findViewById(R.id.tv_channel_sub_title);
    }

    /**
     * A null label or sub hides its text. showBackground gives the bar its own background.
     */
    public void setTitle(String label, String sub, boolean showBackground) {
        bindText(titleView, label);
        bindText(subView, sub);
        if (showBackground) {
            setBackgroundResource(R.color.store_channel_title_bg);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void bindText(TextView view, String text) {
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
