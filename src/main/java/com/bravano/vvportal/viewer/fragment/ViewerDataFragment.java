package com.bravano.vvportal.viewer.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.bravano.vvportal.download.AudioDownloadTask;
import com.bravano.vvportal.viewer.lrc.LrcLoader;
import com.bravano.vvportal.viewer.pdf.PageLoadTask;
import com.bravano.vvportal.viewer.video.VideoInfoTask;
import com.bravano.vvportal.viewer.video.VideoLoadTask;

/**
 * Headless fragment that keeps a viewer's running tasks and its blurred cover across activity
 * recreation: it is retained, and the new activity finds it again by tag and takes the tasks back.
 */
public class ViewerDataFragment extends Fragment {

    private VideoInfoTask videoInfoTask;
    private PageLoadTask pdfTask;
    private LrcLoader lrcLoader;
    private AudioDownloadTask downloadTask;
    private VideoLoadTask videoLoadTask;
    private Bitmap coverBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public VideoInfoTask getVideoInfoTask() {
        return videoInfoTask;
    }

    public void setVideoInfoTask(VideoInfoTask videoInfoTask) {
        this.videoInfoTask = videoInfoTask;
    }

    public PageLoadTask getPdfTask() {
        return pdfTask;
    }

    public void setPdfTask(PageLoadTask pdfTask) {
        this.pdfTask = pdfTask;
    }

    public LrcLoader getLrcLoader() {
        return lrcLoader;
    }

    public void setLrcLoader(LrcLoader lrcLoader) {
        this.lrcLoader = lrcLoader;
    }

    /**
     * The download of a lesson's lyric or subtitle file.
     */
    public AudioDownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(AudioDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    /**
     * The parse of a subtitle file.
     */
    public VideoLoadTask getVideoLoadTask() {
        return videoLoadTask;
    }

    public void setVideoLoadTask(VideoLoadTask videoLoadTask) {
        this.videoLoadTask = videoLoadTask;
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }
}
