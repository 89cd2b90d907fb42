package com.bravano.vvportal.exception;

/**
 * Thrown when the external storage that the app keeps its files on is not available.
 */
public class StorageException extends RuntimeException {

    public StorageException() {
        super("external storage is not available");
    }
}
