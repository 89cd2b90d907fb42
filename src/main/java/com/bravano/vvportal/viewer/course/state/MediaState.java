package com.bravano.vvportal.viewer.course.state;

import java.io.Serializable;

/**
 * What a course player may play, handed from ViewerLoadingActivity to the player.
 */
public class MediaState implements Serializable {
    private static final long serialVersionUID = 1L;

    /** True while only the free lessons may be played. */
    public boolean limitedPreview;
    /** Lessons that may be played. */
    public int playableCount;
    /** When the player was opened, in milliseconds. */
    public long openTime;
    public String companyIdentifier;
    /** Download every lesson of the course, not only the one asked for. */
    public boolean downloadAll;
}
