package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

/**
 * Holds the media of an open PDF book: the video view that BookActivity hands to PDFVideoActivity
 * for full-screen play and back, and the player of the book's audio (background music and the
 * audio of page links). BookActivity binds it while the book is open; BookManager.closeBook stops
 * it.
 */
public class PDFMediaService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final MediaBinder binder = new MediaBinder();
    private final Handler handler = new Handler();
    private FullScreenVideoView videoView;
    private MediaPlayer player;
    private AudioListener audioListener;
    private boolean looping;
    private int startMs;
    private int endMs;

    private final Runnable segmentEnd = new Runnable() {
        @Override
        public void run() {
            // A segment that ends before the file does loops back to its start or completes.
            if (looping) {
                player.seekTo(startMs);
                handler.postDelayed(this, endMs - startMs);
            } else {
                onCompletion(player);
            }
        }
    };

    public class MediaBinder extends Binder {
        public PDFMediaService getService() {
            return PDFMediaService.this;
        }
    }

    /**
     * Told when the audio that plays ends or fails. A start that fails is not told: playAudio's
     * caller reads it from hasAudio().
     */
    public interface AudioListener {
        void onAudioCompleted();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopAudio();
        videoView = null;
        super.onDestroy();
    }

    public FullScreenVideoView getVideoView() {
        return videoView;
    }

    public void setVideoView(FullScreenVideoView videoView) {
        this.videoView = videoView;
    }

    public void setAudioListener(AudioListener audioListener) {
        this.audioListener = audioListener;
    }

    /**
     * Plays the decrypted audio file from startMs. An endMs above startMs ends the play there;
     * 0 plays to the end of the file. Any earlier audio is stopped first.
     */
    public void playAudio(String path, int startMs, int endMs, boolean looping) {
        stopAudio();
        this.startMs = startMs;
        this.endMs = endMs;
        this.looping = looping;
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(path);
            player.setLooping(looping && endMs <= startMs);
            player.prepare();
            player.seekTo(startMs);
            player.start();
            if (endMs > startMs) {
                handler.postDelayed(segmentEnd, endMs - startMs);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            stopAudio();
        }
    }

    public boolean isAudioPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean hasAudio() {
        return player != null;
    }

    public void pauseAudio() {
        handler.removeCallbacks(segmentEnd);
        if (isAudioPlaying()) {
            player.pause();
        }
    }

    public void resumeAudio() {
        if (player != null && !player.isPlaying()) {
            player.start();
            if (endMs > startMs) {
                handler.postDelayed(segmentEnd, Math.max(0, endMs - player.getCurrentPosition()));
            }
        }
    }

    public void stopAudio() {
        handler.removeCallbacks(segmentEnd);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not prepared yet
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopAudio();
        if (audioListener != null) {
            audioListener.onAudioCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onCompletion(mp);
        return true;
    }
}
