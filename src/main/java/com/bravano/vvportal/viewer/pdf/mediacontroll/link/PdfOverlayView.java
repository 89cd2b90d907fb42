package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;

/**
 * An overlay over one media area of a PDF page. BookActivity places it in a FrameLayout above the
 * page and drives its media through these calls.
 */
public abstract class PdfOverlayView extends RelativeLayout implements View.OnClickListener {

    protected MediaItem mediaItem;

    public PdfOverlayView(Context context) {
        super(context);
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /** Takes the item, the reader and its state; isSecondPage is the right page of a spread. */
    public abstract void bind(MediaItem item, BookActivity activity, BookState book, boolean isSecondPage);

    /** Whether the screen point lies inside the overlay. */
    public abstract boolean containsPoint(float x, float y);

    /** Places the overlay over its area for the current page rect and zoom. */
    public abstract void updateLayout();

    public abstract void stopHint();

    public abstract void replayHint();

    public abstract void releaseMedia();

    public abstract void pauseMedia();

    public abstract void suspendMedia();

    public abstract void resumeMedia();

    public abstract void stopMedia();

    /** A file of the media has been downloaded. */
    public abstract void onResourceReady(int mediaId, int seq);

    /** Takes back the video view after the full-screen player. */
    public abstract void attachVideoView(int playState, int position, boolean showControls);
}
