package com.bravano.vvportal.viewer.course.state;

public class MediaState implements java.io.Serializable {
    public MediaState(Object... args) {
    }
}
