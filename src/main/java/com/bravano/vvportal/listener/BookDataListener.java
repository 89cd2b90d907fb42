package com.bravano.vvportal.listener;

import com.bravano.vvportal.viewer.course.model.Lesson;

/**
 * What a course player does when a row of its playlist (PlaylistDialogFragment, PlaylistFragment,
 * MultimediaPlaylistLessonHolder) is tapped.
 */
public interface BookDataListener {

    /**
     * Play the lesson.
     */
    void onLessonSelect(Lesson lesson);

    /**
     * A lesson row was tapped, after onLessonSelect when the lesson was not the selected one. A
     * player whose playlist covers its pages closes it here.
     */
    default void onLessonClick() {
    }

    /**
     * Download the lesson.
     */
    void onDownloadClick(Lesson lesson);

    /**
     * Stop the lesson's running download.
     */
    void onDownloadingClick(Lesson lesson);

    /**
     * A lesson past the trial of a paid book: buy it.
     */
    void onLockedClick();

    /**
     * A lesson past the trial of a book that is free after login: log in.
     */
    void onTryReadLockedClick();
}
