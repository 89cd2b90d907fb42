package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An audio, video or multimedia course (course_info row) with its lessons and, for a multimedia
 * course, its folder tree.
 */
public class Course implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    /** Book format: 2 audio, 3 video, 4 multimedia. */
    public int type;
    public String name;
    public String author;
    public String cover;
    public String url;
    public long size;
    /** Lessons that can be played without buying. */
    public int freePages;
    public int lessonCount;
    public long updateTime;
    public ArrayList<Lesson> lessons;
    public ArrayList<CourseFolder> items;
    /** The current lesson, 1-based (the last one read when loaded). */
    public int currentNo;

    public Course(int id, int type, String name, String author, String cover, String url, long size, int freePages,
                  int lessonCount, long updateTime, ArrayList<Lesson> lessons, ArrayList<CourseFolder> items,
                  int currentNo) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.author = author;
        this.cover = cover;
        this.url = url;
        this.size = size;
        this.freePages = freePages;
        this.lessonCount = lessonCount;
        this.updateTime = updateTime;
        this.lessons = lessons;
        this.items = items;
        this.currentNo = currentNo;
    }
}
