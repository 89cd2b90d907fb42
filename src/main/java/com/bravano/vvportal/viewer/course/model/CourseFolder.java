package com.bravano.vvportal.viewer.course.model;

public class CourseFolder implements java.io.Serializable {
    public CourseFolder(Object... args) {
    }
}
