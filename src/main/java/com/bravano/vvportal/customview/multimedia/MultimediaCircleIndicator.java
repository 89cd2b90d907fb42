/*
 * Draws PAGE_COUNT dots centred in the view and fills the one at setCurrentItem's position with
 * white; any other position, such as -1 or 2, leaves every dot gray.
 */
package com.bravano.vvportal.customview.multimedia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the multimedia player's pager (its two pages), with the current
 * page's dot filled.
 */
public class MultimediaCircleIndicator extends View {

    private static final int PAGE_COUNT = 2;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int current;

    public MultimediaCircleIndicator(Context context) {
        this(context, null);
    }

    public MultimediaCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.GRAY);
        currentPaint.setColor(Color.WHITE);
    }

    public void setCurrentItem(int position) {
        current = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes follow the height: at height 40 the radius is 10 and centres are 30 apart, so in a
        // 100-wide view the dots sit at x 35 and 65.
        float radius = getHeight() / 4f;
        float gap = radius * 3;
        float start = (getWidth() - gap * (PAGE_COUNT - 1)) / 2f;
        for (int i = 0; i < PAGE_COUNT; i++) {
            canvas.drawCircle(start + i * gap, getHeight() / 2f, radius, i == current ? currentPaint : dotPaint);
        }
    }
}
