package com.bravano.vvportal.viewer.course.model;

public class Lesson implements java.io.Serializable {
    public Lesson(Object... args) {
    }
}
