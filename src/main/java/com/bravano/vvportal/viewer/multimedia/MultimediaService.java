package com.bravano.vvportal.viewer.multimedia;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.view.SurfaceHolder;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.course.BaseLessonPlayService;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.course.state.MediaState;

import java.io.IOException;

/**
 * Plays the lessons of a multimedia course for MultimediaActivity, which starts and binds it and
 * drives it. Audio and video lessons go through one MediaPlayer; a video lesson shows on the
 * surface that the activity's VideoFragment hands over with setDisplay. A lesson plays from its
 * downloaded file when there is one, else from the file server. Only the lessons
 * 1..mediaState.playableCount are played (the trial lessons until the book is bought); asking for
 * a later one reports onLessonStarted, on which the activity offers to buy or log in. At the end of
 * a lesson the repeat mode (MultimediaPrefs audio_repeat_mode, 2 = repeat the lesson) decides
 * whether it plays again or the next lesson follows.
 */
public class MultimediaService extends BaseLessonPlayService<MultimediaService.PlayerListener>
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    private final LocalBinder binder = new LocalBinder();
    private MediaState mediaState;
    private SurfaceHolder display;
    private int seekMax;

    /** The course that plays. */
    public Course bookInfo;
    public Lesson currentLesson;
    /** 1-based. */
    public int currentLessonNo;
    public int durationMs;
    /** The play position; the activity moves it while the seek bar is dragged. */
    public int positionMs;

    /** prepare has run once, so the activity of a later bind finds the lesson set up. */
    private boolean setUp;
    private boolean ready;
    private boolean playWhenReady;
    private boolean paused;

    public class LocalBinder extends Binder {
        public MultimediaService getService() {
            return MultimediaService.this;
        }
    }

    /**
     * What the player screen is told. Calls come on the main thread.
     */
    public interface PlayerListener {
        /**
         * The buffered part, 0 to the seek bar's max.
         */
        void onBufferingUpdate(int bufferingProgress);

        /**
         * The lesson starts again from its beginning.
         */
        void onLessonReset(Lesson lesson);

        /**
         * Another lesson is loaded.
         */
        void onLessonChanged(Lesson lesson);

        void onPlayerPreparing();

        void onPlayerReady();

        /**
         * The play position, 0 to the seek bar's max.
         */
        void onProgressUpdate(int progress);

        void onPlaybackStarted();

        void onPlaybackStopped();

        /**
         * Lesson lessonNo is to play next; past the trial it is not played.
         */
        void onLessonStarted(int lessonNo);

        /**
         * An audio lesson is ready: its lyrics page can be set up.
         */
        void onRefreshPages();

        void onLastLessonReached();

        void onFirstLessonReached();

        /**
         * The video that showed is gone (another lesson is loaded).
         */
        void onVideoReset();

        /**
         * The playing lesson has changed: the screen is set up for it again.
         */
        void onLessonSwitched();

        void onVideoError(boolean showAlert);

        void onVideoSizeChanged(int width, int height);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        seekMax = getResources().getInteger(R.integer.seek_bar_max);
        player.setOnBufferingUpdateListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The course and what may be played. An activity that comes back for the course already in
     * the service (e.g. after a rotation) keeps the lesson that plays.
     */
    public void setLocation(Course course, MediaState mediaState) {
        if (bookInfo != null && course != null && bookInfo.id == course.id && currentLesson != null) {
            course.currentNo = currentLessonNo;
            Lesson lesson = getLesson(course, currentLessonNo);
            if (lesson != null) {
                lesson.position = currentLesson.position;
                currentLesson = lesson;
            }
        }
        bookInfo = course;
        this.mediaState = mediaState;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is in the background: a failing video then shows no alert.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * The player plays the same in and out of full screen; the activity lays the video out.
     */
    public void setFullscreen(boolean fullscreen) {
    }

    public boolean isPrepared() {
        return setUp;
    }

    /**
     * The surface of the video lessons, or null when it is gone.
     */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        try {
            player.setDisplay(holder);
        } catch (IllegalStateException | IllegalArgumentException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Repeat mode for the lessons that follow (2 repeats the lesson), kept as the saved choice.
     */
    public void applyOption(int option) {
        MultimediaPrefs.setAudioRepeatMode(option);
    }

    /**
     * Loads the course's current lesson (course.currentNo) where it was left.
     */
    public void prepare() {
        setUp = true;
        int no = bookInfo != null ? bookInfo.currentNo : 0;
        Lesson lesson = getLesson(bookInfo, no);
        if (lesson != null && isPlayable(no)) {
            load(no, lesson.position, false);
        }
    }

    /**
     * play: start the prepared lesson once it is ready.
     */
    public void startPlayback(boolean play) {
        if (play) {
            resume();
        }
    }

    /**
     * The bound activity is told the play state again.
     */
    public void notifyBound() {
        if (listener == null) return;
        if (ready) {
            listener.onPlayerReady();
            reportProgress();
        }
        if (isPlaying()) {
            listener.onPlaybackStarted();
            startProgressUpdates();
        } else {
            listener.onPlaybackStopped();
        }
    }

    @Override
    public boolean isPlaying() {
        return ready && player.isPlaying();
    }

    public void pause() {
        playWhenReady = false;
        if (isPlaying()) {
            player.pause();
            positionMs = player.getCurrentPosition();
            if (currentLesson != null) {
                currentLesson.position = positionMs;
            }
        }
        handler.removeCallbacks(progressUpdater);
        if (listener != null) {
            listener.onPlaybackStopped();
        }
    }

    public void resume() {
        if (ready) {
            start();
        } else {
            playWhenReady = true;
        }
    }

    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else if (currentLesson != null) {
            resume();
        }
    }

    public void seekTo(int position) {
        positionMs = position;
        if (currentLesson != null) {
            currentLesson.position = position;
        }
        if (ready) {
            player.seekTo(position);
            reportProgress();
        }
    }

    /**
     * The lesson after the playing one, or null.
     */
    public Lesson getLesson() {
        return getLesson(bookInfo, currentLessonNo + 1);
    }

    /**
     * Plays lesson no, from where it was left when resume is set, else from its start. False when
     * the lesson does not exist or may not be played.
     */
    public boolean playLesson(int no, boolean resume) {
        Lesson lesson = getLesson(bookInfo, no);
        if (lesson == null) {
            return false;
        }
        if (listener != null) {
            listener.onLessonStarted(no);
        }
        if (!isPlayable(no)) {
            return false;
        }
        load(no, resume ? lesson.position : 0, true);
        if (listener != null) {
            listener.onLessonSwitched();
        }
        return true;
    }

    public boolean playNext() {
        if (getLesson(bookInfo, currentLessonNo + 1) == null) {
            if (listener != null) {
                listener.onLastLessonReached();
            }
            return false;
        }
        return playLesson(currentLessonNo + 1, false);
    }

    public boolean playPrev() {
        if (getLesson(bookInfo, currentLessonNo - 1) == null) {
            if (listener != null) {
                listener.onFirstLessonReached();
            }
            return false;
        }
        return playLesson(currentLessonNo - 1, false);
    }

    private boolean isPlayable(int no) {
        return mediaState != null && no <= mediaState.playableCount;
    }

    private boolean isVideoLesson() {
        return currentLesson != null && currentLesson.mediaType == 3;
    }

    private void load(int no, int position, boolean play) {
        handler.removeCallbacks(progressUpdater);
        boolean wasVideo = isVideoLesson();
        if (currentLesson != null && ready) {
            currentLesson.position = player.getCurrentPosition();
        }

        currentLesson = getLesson(bookInfo, no);
        currentLessonNo = no;
        bookInfo.currentNo = no;
        ready = false;
        playWhenReady = play;
        positionMs = position;
        durationMs = 0;
        if (listener != null) {
            if (wasVideo) {
                listener.onVideoReset();
            }
            listener.onPlayerPreparing();
            listener.onPlaybackStopped();
            listener.onLessonChanged(currentLesson);
        }
        try {
            setLessonSource(bookInfo, currentLesson);
            if (display != null) {
                player.setDisplay(display);
            }
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            ErrorLogger.log(e);
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void start() {
        player.start();
        if (listener != null) {
            listener.onPlaybackStarted();
        }
        startProgressUpdates();
    }

    @Override
    protected void reportProgress() {
        if (!ready) return;
        positionMs = player.getCurrentPosition();
        if (currentLesson != null) {
            currentLesson.position = positionMs;
        }
        if (listener != null && durationMs > 0) {
            listener.onProgressUpdate(CourseViewHelper.scaleProgress(positionMs, durationMs, seekMax));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ready = true;
        durationMs = mp.getDuration();
        if (currentLesson != null && durationMs > 0) {
            currentLesson.duration = durationMs;
        }
        if (positionMs > 0 && positionMs < durationMs) {
            mp.seekTo(positionMs);
        } else {
            positionMs = 0;
        }
        if (listener != null) {
            listener.onPlayerReady();
            if (!isVideoLesson()) {
                listener.onRefreshPages();
            }
        }
        if (playWhenReady) {
            start();
        } else {
            reportProgress();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressUpdater);
        if (currentLesson != null) {
            // A finished lesson starts from the beginning next time.
            currentLesson.position = 0;
        }
        positionMs = 0;
        if (MultimediaPrefs.getAudioRepeatMode() == 2) {
            if (listener != null) {
                listener.onLessonReset(currentLesson);
            }
            mp.seekTo(0);
            start();
            return;
        }
        if (listener != null) {
            listener.onPlaybackStopped();
        }
        if (!playNext()) {
            mp.seekTo(0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ErrorLogger.log("multimedia lesson error " + what + "/" + extra);
        ready = false;
        playWhenReady = false;
        handler.removeCallbacks(progressUpdater);
        if (listener != null) {
            if (isVideoLesson()) {
                listener.onVideoError(!paused);
            } else {
                listener.onPlaybackStopped();
            }
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(percent * seekMax / 100);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (listener != null && width > 0 && height > 0) {
            listener.onVideoSizeChanged(width, height);
        }
    }
}
