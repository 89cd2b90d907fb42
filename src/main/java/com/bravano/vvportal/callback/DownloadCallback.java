package com.bravano.vvportal.callback;

/**
 * Result of a download of several files: onSuccess with their contents in the order they were asked
 * for, or onError when one of them could not be fetched.
 */
public interface DownloadCallback {

    void onError();

    void onSuccess(String[] data);
}
