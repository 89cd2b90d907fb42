package com.bravano.vvportal.viewer.pdf.data.model;

public class LessonTask implements java.io.Serializable {
    public LessonTask(Object... args) {
    }
}
