package com.bravano.vvportal.info;

/**
 * Holder for the purchase list's page state that ShelfDataFragment keeps across screens; it carries no data yet.
 */
public class PurchaseInfo {
}
