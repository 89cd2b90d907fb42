package com.bravano.vvportal.info;

/**
 * Holder for the recent-read list's page state that ShelfDataFragment keeps across screens; it carries no data yet.
 */
public class RecordInfo {
}
