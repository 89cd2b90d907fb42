package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.bravano.vvportal.listener.VideoSizeChangeListener;

/**
 * The video view of the players. It reports a tap on the video to its GestureListener and a change
 * of its own size, which moves the video on screen, to its VideoSizeChangeListener.
 */
public class FullScreenVideoView extends VideoView {

    private GestureListener gestureListener;
    private VideoSizeChangeListener videoSizeChangeListener;
    private final GestureDetector gestureDetector;

    public FullScreenVideoView(Context context) {
        this(context, null);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onTouchCenter();
                }
                return true;
            }
        });
    }

    public void setFSVVGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setVideoSizeChangeListener(VideoSizeChangeListener videoSizeChangeListener) {
        this.videoSizeChangeListener = videoSizeChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The player's own media controller is not used; a tap goes to the listener only.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (videoSizeChangeListener != null) {
            videoSizeChangeListener.onSubtitleSlide();
        }
    }

    /**
     * A tap on the video.
     */
    public interface GestureListener {
        void onTouchCenter();
    }
}
