package com.bravano.vvportal.viewer.course;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;

import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;

import java.io.File;
import java.io.IOException;

/**
 * Base of the course players, LessonAudioPlayService and MultimediaService: one MediaPlayer plays
 * the lessons of a course, each from its downloaded file when there is one, else from the file
 * server, and the play position is reported every half second while it plays. L is what the
 * player screen is told.
 */
public abstract class BaseLessonPlayService<L> extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    protected final Handler handler = new Handler();
    protected MediaPlayer player;
    protected L listener;

    protected final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                reportProgress();
                handler.postDelayed(this, 500);
            }
        }
    };

    public abstract boolean isPlaying();

    /**
     * Keeps the play position and tells it to the listener.
     */
    protected abstract void reportProgress();

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        player.release();
        listener = null;
    }

    /**
     * Lesson no (1-based) of the course, or null.
     */
    protected static Lesson getLesson(Course course, int no) {
        return CourseViewHelper.getLesson(course, no - 1);
    }

    /**
     * Resets the player to the lesson's file; prepareAsync follows.
     */
    protected void setLessonSource(Course course, Lesson lesson) throws IOException {
        player.reset();
        File file = CacheFileUtil.getHashedFile(course.id, lesson.url);
        if (file.exists()) {
            player.setDataSource(file.getAbsolutePath());
        } else {
            player.setDataSource(DownloadUtils.getFilePath(lesson.url));
        }
    }

    /**
     * Starts the progress reports anew.
     */
    protected void startProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }
}
