/*
 * Shows one LinkItem in an inflated bar and reports taps on the whole bar to a NewsExpandListener.
 * showLinkItem binds the item and makes the bar visible; updateLinkItem only rebinds and leaves
 * visibility as it is. The title goes through PriceValidator.setTextOrEmpty, the caption and date
 * through BookSetUiHelper.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.export.BookSetUiHelper;

/**
 * Bar under a service page that shows the news item the page came from: its title, caption and
 * time. A tap on it goes to the listener.
 */
public class NewsExpand extends LinearLayout implements View.OnClickListener {

    public interface NewsExpandListener {
        void onNewsExpand(NewsExpand expand);
    }

    private final TextView titleView;
    private final TextView captionView;
    private final TextView dateView;
    private NewsExpandListener listener;

    public NewsExpand(Context context) {
        this(context, null);
    }

    public NewsExpand(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_news_expand, this, true);
        titleView = (TextView) findViewById(R.id.tv_news_expand_title);
        captionView = (TextView) findViewById(R.id.tv_news_expand_caption);
        dateView = (TextView) findViewById(R.id.tv_news_expand_date);
        // The bar is its own click listener, so a tap anywhere on it reaches onClick; with no
        // listener set the tap is dropped.
        setOnClickListener(this);
    }

    public void setNewsExpandListener(NewsExpandListener listener) {
        this.listener = listener;
    }

    public void showLinkItem(LinkItem item) {
        updateLinkItem(item);
        setVisibility(View.VISIBLE);
    }

    /**
     * item must not be null, since its title field is read directly.
     */
    public void updateLinkItem(LinkItem item) {
        PriceValidator.setTextOrEmpty(titleView, item.title);
        BookSetUiHelper.bindCaption(item, captionView);
        BookSetUiHelper.setDateText(item, dateView);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Passes this bar, so one listener can tell which bar was tapped.
            listener.onNewsExpand(this);
        }
    }
}
