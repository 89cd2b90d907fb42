/*
 * Draws a rounded bar: onDraw paints the full-width track with bgPaint, then repaints the same
 * rectangle cut to the progress share with progressPaint. setProgress clamps its value and
 * redraws, and the colour setters redraw too.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar showing a download's progress from 0 to 100 over a background track.
 */
public class BookDownloadProgressBar extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public BookDownloadProgressBar(Context context) {
        this(context, null);
    }

    public BookDownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.DKGRAY);
    }

    public void setBgProgressColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /**
     * The progress shown before any download update arrives.
     */
    public void setDefProgress(int progress) {
        setProgress(progress);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so -5 shows as 0 and 150 as a full bar, which keeps the
        // filled part inside the track in onDraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives fully rounded ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        // Reuses rect with only its right edge moved: at width 300 and progress 40 the fill ends
        // at 120. Float division keeps small steps visible.
        rect.right = getWidth() * progress / 100f;
        canvas.drawRoundRect(rect, radius, radius, progressPaint);
    }
}
