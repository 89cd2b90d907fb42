package com.bravano.vvportal.statistic.record;

public class AddToShelfRecord implements java.io.Serializable {
    public AddToShelfRecord(Object... args) {
    }
}
