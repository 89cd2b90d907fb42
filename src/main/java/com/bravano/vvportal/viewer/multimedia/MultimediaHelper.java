package com.bravano.vvportal.viewer.multimedia;

import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;

/**
 * Small helpers of the multimedia player.
 */
public class MultimediaHelper {

    /**
     * The 1-based number of the course's lesson with the given lesson id, or -1 when the course
     * has none.
     */
    public static int getLessonIndex(Course course, int lessonId) {
        if (course != null && course.lessons != null) {
            for (Lesson lesson : course.lessons) {
                if (lesson.lessonId == lessonId) {
                    return lesson.lessonNo;
                }
            }
        }
        return -1;
    }

    public static void updateIndicator(int page, MultimediaCircleIndicator indicator) {
        indicator.setCurrentItem(page);
    }
}
