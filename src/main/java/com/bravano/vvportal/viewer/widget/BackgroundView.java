/*
 * Builds the cover page in code, with no layout file. A full-size image is cropped to fill the
 * frame, and a dimmed strip of two stacked titles is pinned over its lower edge. Callers set the
 * picture and the titles, then show or hide the whole page.
 */
package com.bravano.vvportal.viewer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;

/**
 * The cover page of the multimedia player: the course cover with the playing lesson's title and
 * the next lesson's title over its bottom edge.
 */
public class BackgroundView extends FrameLayout {

    private final ImageView coverView;
    private final TextView currentView;
    private final TextView nextView;

    public BackgroundView(Context context) {
        this(context, null);
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        // CENTER_CROP scales the cover until it fills the frame on both axes and cuts off the
        // overflow, so the image never shows empty bands.
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(LinearLayout.VERTICAL);
        // ARGB 0x99000000 is black at alpha 0x99 (153 of 255, about 60%), which dims the cover
        // enough for the white title to stay readable.
        titles.setBackgroundColor(0x99000000);
        int padding = getResources().getDimensionPixelSize(R.dimen.background_view_padding);
        titles.setPadding(padding, padding, padding, padding);
        currentView = new TextView(context);
        currentView.setTextColor(0xFFFFFFFF);
        currentView.setTextSize(16);
        nextView = new TextView(context);
        nextView.setTextColor(0xFFBDBDBD);
        nextView.setTextSize(13);
        titles.addView(currentView);
        titles.addView(nextView);
        // The strip is added after the image, so it draws on top. Gravity.BOTTOM in the
        // FrameLayout params keeps it on the lower edge, however tall the two titles make it.
        addView(titles, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setImage(Bitmap bitmap) {
        coverView.setImageBitmap(bitmap);
    }

    public void setImageResource(int resId) {
        coverView.setImageResource(resId);
    }

    /**
     * A null next title means the playing lesson is the last one.
     */
    public void setInfo(int bookId, String currentTitle, String nextTitle) {
        PriceValidator.setTextOrEmpty(currentView, currentTitle);
        // With a next title, that title is formatted into one string resource; with null, a fixed
        // resource text stands in the second line instead.
        if (nextTitle != null) {
            nextView.setText(getResources().getString(R.string.sts_17008, nextTitle));
        } else {
            nextView.setText(R.string.sts_17005);
        }
    }

    public void showBackground() {
        setVisibility(VISIBLE);
    }

    public void hideBackground() {
        // INVISIBLE, not GONE, so the page keeps its size and position in the layout while hidden.
        setVisibility(INVISIBLE);
    }
}
