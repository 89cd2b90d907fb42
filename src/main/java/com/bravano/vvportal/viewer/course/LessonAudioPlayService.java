package com.bravano.vvportal.viewer.course;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.course.state.MediaState;

import java.io.IOException;

/**
 * Plays the lessons of an audio course for ContentAudioActivity, which starts and binds it. A
 * lesson plays from its downloaded file when there is one, else from the file server. Only the
 * lessons 1..mediaState.playableCount are played (the trial lessons until the book is bought). At
 * the end of a lesson the repeat mode (MultimediaPrefs audio_repeat_mode, 2 = repeat the lesson)
 * decides whether it plays again or the next lesson follows.
 */
public class LessonAudioPlayService extends BaseLessonPlayService<LessonAudioPlayService.PlayListener> {

    private final LocalBinder binder = new LocalBinder();
    private Course course;
    private MediaState mediaState;

    /** The 1-based number of the lesson in the player, 0 for none. */
    private int lessonNo;
    private boolean prepared;
    private boolean playWhenPrepared;
    /** Where the lesson starts once prepared, in ms. */
    private int startPosition;
    /** The lesson in the player has played to its end. */
    private boolean completed;
    /** Loading or playing the lesson in the player failed. */
    private boolean failed;

    public class LocalBinder extends Binder {
        public LessonAudioPlayService getService() {
            return LessonAudioPlayService.this;
        }
    }

    /**
     * What the player screen is told. Calls come on the main thread.
     */
    public interface PlayListener {
        void onPlayStateChanged(boolean isPlaying);

        /**
         * The play position of the lesson at index position: offset is the played fraction.
         */
        void onPageScrollChanged(int position, float offset);

        /**
         * Another lesson (1-based number) is loaded into the player.
         */
        void onLessonIndexChanged(int index);

        /**
         * The lesson is ready to play: its lyrics can be shown.
         */
        void onLessonPrepared();

        /**
         * The play position of the lesson is to be kept.
         */
        void onLessonProgressUpdated(int index, int progress);

        /**
         * Playback is to move past the current lesson (it ended, or the next one was asked for
         * and may not be played).
         */
        void onLessonEnd();

        /**
         * The lesson asked for does not exist or may not be played.
         */
        void onNoLessonAvailable();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A player screen that comes back for the course already in the service (e.g. after a
     * rotation) keeps the lesson that plays.
     */
    public void setCourse(Course course, MediaState mediaState) {
        if (this.course != null && course != null && this.course.id == course.id && lessonNo > 0) {
            course.currentNo = lessonNo;
        } else {
            lessonNo = 0;
        }
        this.course = course;
        this.mediaState = mediaState;
    }

    public Course getCourse() {
        return course;
    }

    /**
     * A new listener is told the lesson and play state at once.
     */
    public void setListener(PlayListener listener) {
        this.listener = listener;
        if (listener != null && lessonNo > 0) {
            listener.onLessonIndexChanged(lessonNo);
            listener.onPlayStateChanged(isPlaying());
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * The play position in ms.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : startPosition;
    }

    /**
     * Plays lesson no: resumes it when it is the lesson in the player, else starts it where it was
     * left.
     */
    public void play(int no) {
        if (no == lessonNo && prepared) {
            start();
        } else if (no == lessonNo && !failed) {
            playWhenPrepared = true;
        } else {
            Lesson lesson = getLesson(course, no);
            load(no, lesson != null ? lesson.position : 0);
        }
    }

    /**
     * Plays lesson no from its start.
     */
    public void playLesson(int no) {
        load(no, 0);
    }

    public void pause() {
        playWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(progressUpdater);
            saveProgress();
            notifyPlayState();
        }
    }

    /**
     * Stops playback, e.g. before the buy dialog shows; play starts it again.
     */
    public void stop() {
        pause();
    }

    public void next() {
        int next = lessonNo + 1;
        if (isPlayable(next)) {
            playLesson(next);
        } else if (listener != null) {
            listener.onLessonEnd();
        }
    }

    public void previous() {
        int previous = lessonNo - 1;
        if (isPlayable(previous)) {
            playLesson(previous);
        } else if (listener != null) {
            listener.onNoLessonAvailable();
        }
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            reportProgress();
        } else {
            startPosition = position;
        }
    }

    /**
     * A position picked on the lyrics page.
     */
    public void setPosition(int position) {
        seekTo(position);
    }

    private boolean isPlayable(int no) {
        int playable = mediaState != null ? mediaState.playableCount : 0;
        return getLesson(course, no) != null && no <= playable;
    }

    private void load(int no, int position) {
        if (!isPlayable(no)) {
            if (listener != null) {
                listener.onNoLessonAvailable();
            }
            return;
        }
        handler.removeCallbacks(progressUpdater);
        saveProgress();

        Lesson lesson = getLesson(course, no);
        lessonNo = no;
        course.currentNo = no;
        prepared = false;
        completed = false;
        failed = false;
        playWhenPrepared = true;
        startPosition = position;
        if (listener != null) {
            listener.onLessonIndexChanged(no);
            listener.onPlayStateChanged(false);
        }
        try {
            setLessonSource(course, lesson);
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            ErrorLogger.log(e);
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void start() {
        completed = false;
        player.start();
        notifyPlayState();
        startProgressUpdates();
    }

    private void notifyPlayState() {
        if (listener != null) {
            listener.onPlayStateChanged(isPlaying());
        }
    }

    @Override
    protected void reportProgress() {
        Lesson lesson = getLesson(course, lessonNo);
        if (lesson == null || !prepared) return;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        lesson.position = position;
        if (listener != null) {
            listener.onPageScrollChanged(lessonNo - 1, duration > 0 ? position / (float) duration : 0);
        }
    }

    private void saveProgress() {
        Lesson lesson = getLesson(course, lessonNo);
        if (lesson != null && prepared && !completed) {
            lesson.position = player.getCurrentPosition();
            if (listener != null) {
                listener.onLessonProgressUpdated(lessonNo, lesson.position);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        Lesson lesson = getLesson(course, lessonNo);
        int duration = mp.getDuration();
        if (lesson != null && duration > 0) {
            lesson.duration = duration;
        }
        if (startPosition > 0 && startPosition < duration) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (listener != null) {
            listener.onLessonPrepared();
        }
        if (playWhenPrepared) {
            start();
        } else {
            reportProgress();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressUpdater);
        completed = true;
        Lesson lesson = getLesson(course, lessonNo);
        if (lesson != null) {
            // A finished lesson starts from the beginning next time.
            lesson.position = 0;
            if (listener != null) {
                listener.onLessonProgressUpdated(lessonNo, 0);
                listener.onPageScrollChanged(lessonNo - 1, 1);
            }
        }
        if (MultimediaPrefs.getAudioRepeatMode() == 2) {
            mp.seekTo(0);
            start();
            return;
        }
        notifyPlayState();
        if (listener != null) {
            listener.onLessonEnd();
        }
        if (isPlayable(lessonNo + 1)) {
            playLesson(lessonNo + 1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ErrorLogger.log("lesson audio error " + what + "/" + extra);
        prepared = false;
        failed = true;
        playWhenPrepared = false;
        handler.removeCallbacks(progressUpdater);
        notifyPlayState();
        return true;
    }
}
