package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;

/**
 * A node of a multimedia course's folder tree (course_menu row): a folder, or a file that stands
 * for a lesson.
 */
public class CourseFolder implements Serializable {
    private static final long serialVersionUID = 1L;

    public int courseId;
    public int parentId;
    public int id;
    public String name;
    /** 0, 1 or 2. */
    public int level;
    public int order;
    public int type;
    public int lessonId;
    /** 1-based number of the lesson a file stands for. */
    public int lessonNo;

    public CourseFolder(int courseId, int parentId, int id, String name, int level, int order, int type,
                        int lessonId, int lessonNo) {
        this.courseId = courseId;
        this.parentId = parentId;
        this.id = id;
        this.name = name;
        this.level = level;
        this.order = order;
        this.type = type;
        this.lessonId = lessonId;
        this.lessonNo = lessonNo;
    }
}
