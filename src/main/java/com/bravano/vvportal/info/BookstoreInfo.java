package com.bravano.vvportal.info;

/**
 * Holder for the book store's page state that ShelfDataFragment keeps across screens; it carries no data yet.
 */
public class BookstoreInfo {
}
