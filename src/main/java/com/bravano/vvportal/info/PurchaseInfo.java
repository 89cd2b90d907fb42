package com.bravano.vvportal.info;

public class PurchaseInfo implements java.io.Serializable {
    public PurchaseInfo(Object... args) {
    }
}
