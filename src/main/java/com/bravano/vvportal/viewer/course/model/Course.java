package com.bravano.vvportal.viewer.course.model;

public class Course implements java.io.Serializable {
    public Course(Object... args) {
    }
}
