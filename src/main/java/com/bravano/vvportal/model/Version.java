package com.bravano.vvportal.model;

public class Version implements java.io.Serializable {
    public Version(Object... args) {
    }
}
