package com.bravano.vvportal.viewer.video;

public class Subtitle implements java.io.Serializable {
    public Subtitle(Object... args) {
    }
}
