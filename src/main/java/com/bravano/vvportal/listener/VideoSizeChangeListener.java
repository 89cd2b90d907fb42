package com.bravano.vvportal.listener;

/**
 * Told by FullScreenVideoView when the video moves on screen, so the subtitle line follows it.
 */
public interface VideoSizeChangeListener {

    /**
     * The video view changed its size or place.
     */
    void onSubtitleSlide();

    default void onVideoSizeChanged() {
    }

    default void onSurfaceDestroyed() {
    }
}
