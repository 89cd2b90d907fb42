package com.bravano.vvportal.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bravano.vvportal.MyApplication;

/**
 * Looks up a blurred copy kept in memoryCache under its ".blur" key, off the UI thread, and hands
 * the result (null when none is kept) to the callback with the image url and the key.
 */
public class BlurCacheTask extends AsyncTask<Void, Void, Bitmap> {

    private final String url;
    private final String key;
    private final Callback callback;

    public BlurCacheTask(String url, String key, Callback callback) {
        this.url = url;
        this.key = key;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return MyApplication.instance.memoryCache.getBitmap(key);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        callback.onLoaded(bitmap, url, key);
    }

    public interface Callback {
        void onLoaded(Bitmap bitmap, String url, String key);
    }
}
