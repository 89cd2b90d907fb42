/*
 * Decodes one encrypted page on whatever thread runs it, through BitmapUtil.decodeEncryptedPage. A
 * non-null result is stored in the app cache under cacheKey, then the bitmap and target ImageView
 * go to the callback.
 */
package com.bravano.vvportal.viewer.pdf.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;

/**
 * 普通加密图片的解码 task
 */
public class BitmapLoadTask implements Runnable {

    private ImageView imageView;
    private String filePath, decryptKey;
    private int width, height;
    private int pageIndex;

    /**
     * Used both as the app cache key and in the callback, so the receiver can match the result to
     * its request.
     */
    private final String cacheKey;
    private BitmapLoadCallback callback;

    public BitmapLoadTask(BitmapLoadCallback callback, String filePath, int pageIndex, ImageView imageView, int width, int height, String decryptKey, String cacheKey) {
        this.filePath = filePath;
        this.pageIndex = pageIndex;
        this.callback = callback;
        this.imageView = imageView;
        this.width = width;
        this.height = height;
        this.decryptKey = decryptKey;
        this.cacheKey = cacheKey;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            // The decode holds the BitmapUtil class lock, so several tasks decode one after
            // another.
            bitmap = BitmapUtil.decodeEncryptedPage(filePath, decryptKey, width, height);
            if (bitmap != null) {
                MyApplication.instance.appCache.putBitmap(cacheKey, bitmap);
            }
            // Interruption only suppresses the callback; the bitmap is already cached. A null
            // bitmap is still delivered so the callback can handle a failed load.
            if (!Thread.currentThread().isInterrupted() && callback != null ) {
                callback.onBitmapLoaded(cacheKey, bitmap, imageView);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Invoked on the thread that ran the task, so any ImageView update must be moved to the UI
     * thread by the implementation.
     */
    public interface BitmapLoadCallback {
        void onBitmapLoaded(String cacheKey, Bitmap bitmap, ImageView imageView);
    }
}
