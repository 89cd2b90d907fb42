package com.bravano.vvportal.viewer.course.model;

import java.io.Serializable;

/**
 * One lesson of a course (lesson_info row) with its download state and play position.
 */
public class Lesson implements Serializable {
    private static final long serialVersionUID = 1L;

    public int lessonId;
    public int courseId;
    /** 2 audio, 3 video. */
    public int mediaType;
    /** 1-based. */
    public int lessonNo;
    public String title;
    public String url;
    /** The lyric or subtitle file. */
    public String fileName;
    /** 1 when the lesson has a lyric or subtitle file. */
    public int type;
    /** Milliseconds. */
    public int duration;
    public long size;
    public int downloadProgress;
    /** Download state: 1 loading, 2 stopped, 3 done, 4 waiting, 5 error. */
    public int state;
    /** Last play position in milliseconds. */
    public int position;
    /** 1 for the lesson that is playing. */
    public int playSelected;
    public int width;
    public int height;

    public Lesson(int lessonId, int courseId, int mediaType, int lessonNo, String title, String url, String fileName,
                  int type, int duration, long size, int downloadProgress, int state, int position, int playSelected,
                  int width, int height) {
        this.lessonId = lessonId;
        this.courseId = courseId;
        this.mediaType = mediaType;
        this.lessonNo = lessonNo;
        this.title = title;
        this.url = url;
        this.fileName = fileName;
        this.type = type;
        this.duration = duration;
        this.size = size;
        this.downloadProgress = downloadProgress;
        this.state = state;
        this.position = position;
        this.playSelected = playSelected;
        this.width = width;
        this.height = height;
    }
}
