/*
 * Plays the lessons of a course as videos, with a toolbar fragment, a playlist fragment, optional
 * subtitles and live lesson download status. Course, book and position data come from the
 * launching intent or the saved-state bundle, and onSaveInstanceState writes the same keys that
 * initData reads back. A main-thread Handler runs two loops: ProgressUpdater refreshes the seek
 * bar every 500 ms while playing, and HideControlsRunnable hides the controls 5 s after they were
 * last rescheduled. Subtitles flow from an AudioDownloadTask (only when the file is missing) to a
 * VideoLoadTask that parses it, then to a SubtitleSyncTask that picks the line for the current
 * position. Both retained tasks are also kept in the data fragment so they survive recreation, and
 * their listeners are detached and attached again around lifecycle changes.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.download.AudioDownloadTask;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.export.ToastHelper;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.listener.VideoSizeChangeListener;
import com.bravano.vvportal.viewer.audio.ControlFragment;
import com.bravano.vvportal.viewer.fragment.PlaylistFragment;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.video.Subtitle;
import com.bravano.vvportal.viewer.video.SubtitleSyncTask;
import com.bravano.vvportal.viewer.video.VideoInfoTask;
import com.bravano.vvportal.viewer.video.VideoLoadTask;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentVideoActivity extends BaseViewerActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioDownloadTask.AudioDownloadListener, BookDataListener, VideoSizeChangeListener, ControlFragment.ControlListener, SubtitleSyncTask.SubtitleListener, VideoLoadTask.VideoLoadListener, FullScreenVideoView.GestureListener {

    //播放状态
    private static final int STATE_IDLE = 0;
    /**
     * playState holds STATE_PLAYING or STATE_PAUSE once initData has run; STATE_IDLE is only its
     * default value before that.
     */
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSE = 2;
    /**
     * Lessons in course.lessons are indexed by currentLesson, and lesson entries and currentNo are
     * changed in place by the permission, status and progress methods below.
     */
    private Course course;
    private Book book;
    /**
     * checkPlayPermission fills limitedPreview and playableCount here; downloadAll goes to
     * DownloadManager and openTime to the buy dialog.
     */
    private MediaState mediaState;
    //下载任务
    private AudioDownloadTask downloadTask;
    /**
     * Each subtitle task is also stored in the data fragment; clearDownloadTask and
     * clearVideoLoadTask null both copies together so prepareSubtitle can start a new one.
     */
    private VideoLoadTask videoLoadTask;
    /**
     * Created in initData on the main thread, so both the progress loop and the hide-controls
     * runnable run on the UI thread; onDestroy removes everything still posted.
     */
    private Handler handler;
    //隐藏控制条runnable
    private HideControlsRunnable hideControlsRunnable;
    //UI刷新Runnable
    private ProgressUpdater progressUpdater;
    //后台线程池
    private ExecutorService executor;
    //broadcast
    private BroadcastReceiver downloadReceiver;
    //窗口焦点状态
    private boolean hasFocus;
    //控制组件显示状态
    private boolean toolbarShown;
    //当前播放进度
    private int currentPosition;
    //播放的当前章节
    private int currentLesson;
    //播放状态
    private int playState;
    //拖动条当前值
    private int seekProgress;
    //视频时长
    public int duration;
    //进度条 max值
    public int seekBarMax;
    //是否显示字幕
    public boolean subtitleEnabled;
    //字幕数据
    private ArrayList<Subtitle> subtitles;
    //显示模式
    private int displayMode;
    //恢复后是否需要继续播放
    private boolean resumePlay;
    //字幕布局
    private View subtitleLayout;
    /**
     * Shows the current subtitle line; showSubtitleText writes an empty string when no line
     * applies.
     */
    private TextView subtitleText;
    //字幕上移距离
    private float subtitleOffset;
    /**
     * True while moveSubtitle has lifted the subtitle layout clear of the toolbar, so hiding the
     * toolbar only resets the position when it was actually lifted.
     */
    private boolean subtitleRaised;
    //视频View
    private FullScreenVideoView videoView;
    //control fragment
    private ControlFragment controlFragment;
    //欣赏主题信息
    private Series series;

    /**
     * With an empty back stack, back finishes the activity and then releases its resources;
     * otherwise it only pops a fragment such as the playlist.
     */
    private void handleBack() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            onViewerExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tasks lose their listener before being cancelled so no late callback reaches this finishing
     * activity, and both references are cleared in the data fragment as well.
     */
    private void onViewerExit() {
        if (course != null)
            DownloadManager.getInstance().retryLessonAsync(course.id);
        detachTaskListeners();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            clearDownloadTask();
        }
        if (videoLoadTask != null) {
            videoLoadTask.cancel(true);
            clearVideoLoadTask();
        }
        // book must be non-null here, since its id is read without a check.
        BookManager.getInstance().clearBookCache(book.id);

        releaseApp();
        releaseViewer();
    }

    /**
     * Must run before initControlFragment, initDisplayMode and initVideoView, which all read
     * course, book or the handler set up here.
     */
    private void initData(Bundle savedInstanceState) {
        subtitleEnabled = MultimediaPrefs.isSubtitleEnable();
        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        subtitleOffset = getResources().getDimension(R.dimen.btn_video_ctrl_size);
        handler = new Handler();
        hideControlsRunnable = new HideControlsRunnable();
        progressUpdater = new ProgressUpdater();
        executor = Executors.newCachedThreadPool();
        if (null != savedInstanceState) {

            // Keys and values mirror onSaveInstanceState; the defaults (toolbar shown, paused,
            // position 0) apply only to keys that were never written.
            toolbarShown = savedInstanceState.getBoolean("KEY_TOOLBAR_SHOW", true);
            playState = savedInstanceState.getInt("KEY_PLAY_STATE", STATE_PAUSE);
            currentPosition = savedInstanceState.getInt("KEY_CURRENT_POSITION", 0);
            currentLesson = savedInstanceState.getInt("KEY_CURRENT_LESSON", 0);
            course = (Course) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            book = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            series = (Series) savedInstanceState.getSerializable("KEY_SERIES_DATA");
            mediaState = (MediaState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            subtitles = (ArrayList<Subtitle>) savedInstanceState.getSerializable("KEY_SUBTITLE_DATA");
            resumePlay = savedInstanceState.getBoolean("KEY_RESTORE_PLAY_VIDEO", false);
            // No default is given, so a missing key restores duration as 0, which onSeekFinished
            // treats as not yet prepared.
            duration = savedInstanceState.getInt("KEY_DURATION");
        } else {
            toolbarShown = true;
            //第一次进来
            if (playState == STATE_IDLE) {
                // A new instance still has playState at its default STATE_IDLE, so a fresh start
                // begins as playing.
                playState = STATE_PLAYING;
            } else {
                playState = STATE_PAUSE;
            }
            course = (Course) getIntent().getSerializableExtra("KEY_COURSE_DATA");
            book = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            series = (Series) getIntent().getSerializableExtra("KEY_SERIES_DATA");
            mediaState = (MediaState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");
            subtitles = null;

            // previousIndex turns the course's saved lesson number into the index used for
            // course.lessons, and that lesson's stored position becomes the resume point.
            currentLesson = CourseViewHelper.previousIndex(course.currentNo);
            currentPosition = course.lessons.get(currentLesson).position;
        }
    }

    /**
     * Raising lifts the layout by subtitleOffset when it has not been laid out yet (bottom 0) or
     * sits too close to the screen bottom; for example a 1920 px screen with bottom 1850 leaves 70
     * px, so an offset of 96 px triggers the lift.
     */
    private void moveSubtitle(boolean show) {
        int rlBottom = subtitleLayout.getBottom();
        int screenHeight = DisplayUtil.getScreenHeight();
        int spaceBottom = screenHeight - rlBottom;

        if (show) {
            if (rlBottom == 0 || spaceBottom < subtitleOffset) {
                float currentY = subtitleLayout.getTranslationY();
                ObjectAnimator.ofFloat(subtitleLayout, "translationY", currentY, -subtitleOffset).setDuration(300).start();
                subtitleRaised = true;
            }
        } else {
            if (subtitleRaised) {
                resetSubtitlePosition();
                subtitleRaised = false;
            }
        }
    }

    /**
     * Clears the fragment copy too, otherwise reattachTaskListeners would pick the finished task
     * up again.
     */
    private void clearDownloadTask() {
        getDataFragment().setDownloadTask(null);
        downloadTask = null;
    }

    private void pausePlayback() {
        videoView.pause();
        playState = STATE_PAUSE;
        stopProgressUpdate();
    }

    /**
     * Start comes first; if the stored position equals the duration the lesson had ended, so it is
     * rewound to 0 before the progress loop restarts.
     */
    private void startPlayback() {
        videoView.start();

        if (currentPosition == duration) {
            resetPosition();
        }

        playState = STATE_PLAYING;
        startProgressUpdate();
    }

    /**
     * Rewinds the player, the cached position and the toolbar's seek bar together so none of them
     * shows a stale value.
     */
    private void resetPosition() {
        currentPosition = 0;
        videoView.seekTo(currentPosition);
        controlFragment.resetProgress();
    }

    /**
     * Only stores the value; onSeekFinished converts it to milliseconds and seeks.
     */
    @Override
    public void setPendingSeekPosition(int seekParam) {
        seekProgress = seekParam;
    }

    /**
     * Passing false posts the 5 s hide only when no playlist is open.
     */
    private void refreshControls() {
        updatePlayIcon();
        //隐藏控制组件
        scheduleHideControls(false);
    }

    private void updatePlayIcon() {
        if (playState == STATE_PLAYING) {
            controlFragment.showPlayingState();
        } else {
            controlFragment.showPausedState();
        }
    }

    private void hideSubtitle() {
        subtitleLayout.setVisibility(View.INVISIBLE);
    }

    private void showSubtitle() {
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * On the last free lesson (index freePages - 1), display modes 2 and 1 leave to the series
     * page or the store instead of advancing; any other mode falls through to the normal next
     * lesson.
     */
    private void playNext() {
        //如果已经是最后一课的话
        if (currentLesson == course.freePages - 1) {
            if (displayMode == 2) {
                exitToSeries();
                return;
            } else if (displayMode == 1) {
                exitToStore();
                return;
            }
        }

        // A null next lesson means there is nothing more to play, so playback pauses on the
        // current one with a toast.
        Lesson nextSection = CourseViewHelper.nextCourseItem(course, currentLesson);
        if (nextSection != null) {
            playLesson(nextSection);
        } else {
            ToastHelper.showPlainToast(this, getString(R.string.sts_17004));
            pausePlayback();
            updatePlayIcon();
        }
    }

    private void clearSubtitles() {
        if (null != subtitles)
            subtitles.clear();
    }

    private PlaylistFragment findPlaylistFragment() {
        return (PlaylistFragment) getFragmentManager().findFragmentByTag("FRAG_VIDEO_PLAYLIST");
    }

    /**
     * Returns the new visibility, true when the controls are now shown.
     */
    private boolean toggleControls() {
        if (toolbarShown) {
            //隐藏核心控制组件
            hideControls();
        } else {
            //显示核心控制组件
            showControls();
        }
        return toolbarShown;
    }

    private void updateDuration() {
        controlFragment.setDuration(videoView.getDuration());
    }

    /**
     * Removing first keeps only one progress loop posted even when this is called repeatedly.
     */
    private void startProgressUpdate() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 500);
    }

    private void stopProgressUpdate() {
        handler.removeCallbacks(progressUpdater);
    }

    private void cancelHideControls() {
        handler.removeCallbacks(hideControlsRunnable);
    }

    /**
     * Shows the login dialog, pauses, then opens the book from its series detail.
     */
    private void exitToSeries() {
        showLoginDialog();
        //暂停播放 设置图标
        pauseAndUpdateIcon();
        openBookFromDetail(book, series, true);
    }

    /**
     * Same pause as exitToSeries, but switches the viewer mode instead of opening the series.
     */
    private void exitToStore() {
        showLoginDialog();
        pauseAndUpdateIcon();
        switchViewMode(true);
    }

    private void pauseAndUpdateIcon() {
        //暂停播放 设置图标
        pausePlayback();
        updatePlayIcon();
    }

    private void clearVideoLoadTask() {
        getDataFragment().setVideoLoadTask(null);
        videoLoadTask = null;
    }

    /**
     * Animates over 300 ms from the current offset to minus the video view's Y, which lines the
     * subtitle up with the video again.
     */
    private void resetSubtitlePosition() {
        //字幕根据视频位置移动
        float videoY = videoView.getY();
        float currentY = subtitleLayout.getTranslationY();
        ObjectAnimator.ofFloat(subtitleLayout, "translationY", currentY, -videoY).setDuration(300).start();
    }

    /**
     * Starts a SubtitleSyncTask on the local pool with the cached lines and currentPosition; the
     * task reports back through onSubtitleChanged.
     */
    private void loadSubtitle() {
        if (subtitleEnabled) {
            Lesson lesson = CourseViewHelper.getLesson(course, currentLesson);
            if (null != lesson && lesson.type != 0) {
                //解析字幕
                SubtitleSyncTask task = new SubtitleSyncTask(subtitles, currentPosition, this);
                task.executeOnExecutor(executor);
            }
        }
    }

    /**
     * Listens for all six lesson download actions; onDestroy unregisters the same receiver.
     */
    private void registerDownloadReceiver() {
        //注册broadcast
        downloadReceiver = new LessonDownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LessonDownloadReceiver.LESSON_DOWNLOAD_START);
        intentFilter.addAction(LessonDownloadReceiver.LESSON_DOWNLOAD_STOP);
        intentFilter.addAction(LessonDownloadReceiver.LESSON_DOWNLOAD_UPDATE_PROGRESS);
        intentFilter.addAction(LessonDownloadReceiver.LESSON_DOWNLOAD_OK);
        intentFilter.addAction(LessonDownloadReceiver.LESSON_DOWNLOAD_WAIT);
        intentFilter.addAction(LessonDownloadReceiver.LESSON_DOWNLOAD_ERROR);
        BroadcastUtil.registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Returns 0 when course is null, so the bounds checks below reject every index.
     */
    private int getLessonCount() {
        return course != null ? course.lessons.size() : 0;
    }

    @Override
    public void onSubtitleChanged(Subtitle subtitle) {
        showSubtitleText(subtitle);
    }

    /**
     * Result of VideoLoadTask; the task is finished, so its reference is dropped before checking
     * whether the result still applies.
     */
    @Override
    public void onSubtitlesLoaded(int bookId, String fileName, ArrayList<Subtitle> subtitles) {
        clearVideoLoadTask();
        Lesson lesson = CourseViewHelper.getLesson(course, currentLesson);
        // Drops results for another book or lesson, e.g. after the user switched lessons while
        // parsing ran; an empty parse keeps the previous cache.
        if (lesson != null && lesson.type == 1 && bookId == book.id && lesson.fileName.equals(fileName)) {
            if (subtitles != null && !subtitles.isEmpty()) {
                this.subtitles = subtitles;
                loadSubtitle();
            }
        }
    }

    /**
     * A null subtitle clears the text, so gaps between lines show nothing.
     */
    private void showSubtitleText(Subtitle subtitle) {
        if (null != subtitle) {
            subtitleText.setText(subtitle.text);
        } else {
            subtitleText.setText("");
        }
    }

    /**
     * The playlist row is refreshed only when the list fragment is on screen.
     */
    private void updateLessonStatus(int lessonNo, int status) {
        PlaylistFragment listFragment = findPlaylistFragment();

        int position = setLessonStatus(lessonNo, status);

        if (null != listFragment) {
            listFragment.refreshItem(position);
        }
    }

    /**
     * An out-of-range index leaves the lessons untouched but is still returned to the caller.
     */
    private int setLessonStatus(int lessonNo, int status) {
        int position = CourseViewHelper.previousIndex(lessonNo);
        if (position >= 0 && position < getLessonCount()) {
            course.lessons.get(position).state = status;
        }
        return position;
    }

    /**
     * Lesson switch: subtitles are cleared so prepareSubtitle fetches the new file, and the
     * position resets to 0 before playback.
     */
    private void playLesson(Lesson lesson) {
        CourseViewHelper.setVideoSource(videoView, lesson);
        clearSubtitles();
        resetPosition();
        showLessonTitle(lesson);
        refreshControls();
        scrollPlaylistTo(lesson);
        // Must be set before prepareSubtitle and recordProgress, which both read currentLesson;
        // lessonNo 4 gives index 3.
        currentLesson = lesson.lessonNo - 1;
        startPlayback();
        prepareSubtitle();
        CourseViewHelper.recordProgress(course, currentLesson, currentPosition);
    }

    /**
     * Progress is stored only for lessons the user may download: all of them when payStatus is 2,
     * otherwise lesson numbers up to freePages.
     */
    private void updateLessonProgress(int lessonNo, int progress) {
        int position = CourseViewHelper.previousIndex(lessonNo);
        if (position < getLessonCount() && (book.payStatus == 2 || lessonNo <= course.freePages)) {
            Lesson lesson = course.lessons.get(position);
            lesson.downloadProgress = progress;
            // Any progress below 100 marks the lesson with state 1, the same value
            // LESSON_DOWNLOAD_START sets, so a running download shows even if its start broadcast
            // was missed.
            if (progress < 100 && lesson.state != 1) {
                lesson.state = 1;
            }
        }

        //刷新播放列表
        PlaylistFragment listFragment = findPlaylistFragment();
        if (null != listFragment) {
            listFragment.refreshItem(position);
        }
    }

    private void scrollPlaylistTo(Lesson lesson) {
        PlaylistFragment listFragment = findPlaylistFragment();
        if (null != listFragment) {
            listFragment.scrollTo(CourseViewHelper.previousIndex(lesson.lessonNo));
        }
    }

    /**
     * Always cancels the pending hide; with activate false the 5 s hide is reposted only when no
     * playlist is open, so an open playlist keeps the controls up.
     */
    private void scheduleHideControls(boolean activate) {
        handler.removeCallbacks(hideControlsRunnable);
        PlaylistFragment playlistFrag = findPlaylistFragment();
        if (activate || playlistFrag == null) {
            //延迟隐藏核心控制组件
            handler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    private void showLessonTitle(Lesson lesson) {
        if (null != lesson) {
            controlFragment.setTitle(lesson.title);
        }
    }

    /**
     * Paid books (payStatus 2) play in full; chargeType 3, or chargeType 2 for a user of type 2,
     * limits play to the free lessons; anything else plays in full.
     */
    private void checkPlayPermission() {
        if (book.payStatus == 2) {
            mediaState.limitedPreview = false;
        } else if (book.chargeType == 3) {
            mediaState.limitedPreview = true;
        } else if (book.chargeType == 2 && MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2) {
            mediaState.limitedPreview = true;
        } else {
            mediaState.limitedPreview = false;
        }

        if (mediaState.limitedPreview) {
            mediaState.playableCount = course.freePages;
        } else {
            mediaState.playableCount = course.lessonCount;
        }

        // Keeps the resume lesson within what may be played; with freePages 3 and currentNo 5
        // under limited preview, currentNo becomes 1.
        if (!(course.currentNo >= 1 && course.currentNo <= mediaState.playableCount)) {
            course.currentNo = 1;
        }
    }

    /**
     * The mode read here decides in playNext what happens after the last free lesson.
     */
    private void initDisplayMode() {
        displayMode = BookSetUiHelper.getDisplayMode(book.chargeType, book.payStatus);
    }

    /**
     * A playlist fragment that already exists, such as one the FragmentManager restored, gets this
     * activity as its listener again.
     */
    private void initPlaylistListener() {
        PlaylistFragment listFragment = findPlaylistFragment();
        if (null != listFragment) {
            listFragment.setListener(this);
        }

    }

    /**
     * With subtitles enabled and none cached, a missing file is downloaded first, and
     * onDownloadSuccess then starts the parse. An existing file is parsed directly. The null checks
     * keep at most one task of each kind running.
     */
    private void prepareSubtitle() {
        // Only lessons of type 1 get the subtitle button; any other type hides it.
        Lesson lesson = CourseViewHelper.getLesson(course, currentLesson);
        if (lesson != null && lesson.type == 1) {
            //视频课程
            controlFragment.showSubtitleButton();
            //需要字幕
            if (subtitleEnabled) {
                if (subtitles == null || subtitles.isEmpty()) {
                    try {
                        // Resolving the cache path may throw StorageException; the catch below
                        // only logs it, so that lesson simply plays without subtitles.
                        File subtitleFile = CacheFileUtil.getFileWithExtension(book.id, lesson.fileName);
                        //字幕不存在
                        if (subtitleFile != null && !subtitleFile.exists()) {
                            // A task already in flight is reused rather than started twice.
                            if (null == downloadTask) {
                                downloadTask = (AudioDownloadTask) new AudioDownloadTask(book.id, lesson.fileName, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                                getDataFragment().setDownloadTask(downloadTask);
                            }
                        } else {
                            // An existing file, or a null path, goes straight to parsing.
                            if (videoLoadTask == null) {
                                videoLoadTask = (VideoLoadTask) new VideoLoadTask(book.id, lesson.fileName, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                                getDataFragment().setVideoLoadTask(videoLoadTask);
                            }
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }
                } else {
                    loadSubtitle();
                }
            }
        } else {
            controlFragment.hideSubtitleButton();
        }
    }

    /**
     * videoView must already be found; the listeners registered here feed onPrepared,
     * onCompletion, gestures and size changes back to this activity.
     */
    private void initVideoView() {
        videoView.setKeepScreenOn(true);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setFSVVGestureListener(this);
        videoView.setVideoSizeChangeListener(this);

        Lesson lesson = CourseViewHelper.getLesson(course, currentLesson);
        if (lesson != null) {
            CourseViewHelper.setVideoSource(videoView, lesson);
        }

        // Title and subtitle visibility are applied 500 ms later, reading the current lesson at
        // that moment rather than at setup time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //设置标题
                Lesson lesson = CourseViewHelper.getLesson(course, currentLesson);
                showLessonTitle(lesson);
                //设置 是否显示字幕组件
                if (subtitleEnabled) {
                    showSubtitle();
                } else {
                    hideSubtitle();
                }
            }
        }, 500);
    }

    /**
     * Must run before initVideoView and before anything that touches the subtitle layout.
     */
    private void findViews() {
        videoView = (FullScreenVideoView) findViewById(R.id.vv_content_video);
        subtitleText = (TextView) findViewById(R.id.tv_video_subtitle);
        subtitleLayout = findViewById(R.id.rl_video_subtitle);
    }

    /**
     * The tasks keep running; only their callbacks stop reaching this instance.
     */
    private void detachTaskListeners() {
        if (null != videoLoadTask) {
            videoLoadTask.setListener(null);
        }
        if (null != downloadTask) {
            downloadTask.setListener(null);
        }
    }

    /**
     * A task that finished while detached has lost its result, so the subtitle is prepared again.
     */
    private void reattachTaskListeners() {
        // Listeners are reattached before the status check, so a task that finishes afterwards
        // still reports normally.
        boolean finished = false;
        if (null != videoLoadTask) {
            videoLoadTask.setListener(this);
            if (videoLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                clearVideoLoadTask();
                finished = true;
            }
        }
        if (null != downloadTask) {
            downloadTask.setListener(this);
            if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                clearDownloadTask();
                finished = true;
            }
        }
        if (finished) {
            prepareSubtitle();
        }
    }

    /**
     * A toolbar fragment that already exists is reused, so recreation does not add a second one;
     * either way it gets this activity as listener.
     */
    private void initControlFragment() {
        FragmentManager fm = getFragmentManager();
        //查找控制组件
        controlFragment = CourseViewHelper.findVideoToolbar(fm);
        FragmentTransaction t = FragmentNavigator.createAlphaTransaction(fm);
        //不存在 创建控制组件
        if (null == controlFragment) {
            controlFragment = ControlFragment.newInstance(course);
            CourseViewHelper.addVideoToolbar(t, controlFragment);
        }
        //设置监听
        controlFragment.setControlListener(this);
    }

    /**
     * Hiding also removes any open playlist and drops the subtitle back to the video, so the video
     * is left uncovered.
     */
    private void hideControls() {
        FragmentManager fm = getFragmentManager();
        if (null != controlFragment) {
            toolbarShown = false;
            FragmentTransaction t = FragmentNavigator.createAlphaTransaction(fm);
            t.hide(controlFragment).commitAllowingStateLoss();
            moveSubtitle(false);
        }
        PlaylistFragment listFragment = findPlaylistFragment();
        if (null != listFragment) {
            FragmentNavigator.removeFragment(fm, listFragment);
        }
    }

    /**
     * Only the toolbar comes back; the playlist stays closed until onPlaylistToggle opens it.
     */
    private void showControls() {
        //显示控制组件
        if (null != controlFragment) {
            toolbarShown = true;
            FragmentManager fm = getFragmentManager();
            FragmentTransaction t = FragmentNavigator.createAlphaTransaction(fm);
            t.show(controlFragment).commitAllowingStateLoss();
            moveSubtitle(true);
        }
    }

    /**
     * The subtitle file is now cached; parsing starts only if the current lesson still uses that
     * file, otherwise the download just ends.
     */
    @Override
    public void onDownloadSuccess(int bookId, String fileName) {
        //字幕获取成功 关闭字幕下载
        clearDownloadTask();
        Lesson lesson = CourseViewHelper.getLesson(course, currentLesson);
        if (null != lesson && lesson.type == 1) {
            if (lesson.fileName.equals(fileName)) {
                //加载字幕Task
                videoLoadTask = (VideoLoadTask) new VideoLoadTask(bookId, fileName, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                getDataFragment().setVideoLoadTask(videoLoadTask);
            }
        }
    }

    /**
     * This only updates the position and subtitle, while dragging or as the video plays. The
     * actual seek happens in onSeekFinished.
     */
    @Override
    public void onSeekChanged(int seekBarProgress, boolean isForward) {
        //根据seekbar value设置播放位置
        currentPosition = CourseViewHelper.scaleProgress(seekBarProgress, seekBarMax, duration);
        //更改字幕显示
        loadSubtitle();
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    @Override
    public void onVideoSizeChanged() {
    }

    /**
     * Called with fresh book data; a chargeType 3 book with payStatus 1 is sent to its series, yet
     * the rest of the setup still runs.
     */
    @Override
    public void onBookReady(Book book) {
        this.book = book;
        if (book.chargeType == 3 && book.payStatus == 1) {
            exitToSeries();
        }
        //设置模式
        initDisplayMode();
        //设置播放权限
        checkPlayPermission();
        //播放列表 如果已经加载 则直接设置book
        PlaylistFragment listFragment = findPlaylistFragment();
        if (null != listFragment) {
            listFragment.setBook(book);
        }
        // Drops the finished info task before lesson downloads restart with the new permissions.
        clearVideoTask();
        //刷新列表
        DownloadManager.getInstance().startLessonDirect(course.id, course.type, mediaState.downloadAll);
    }

    @Override
    public void onLoaded(Book book, Object chapterObj, int type, boolean isFromStore) {

    }

    /**
     * Plays the chosen lesson, then toggles the controls; with the toolbar showing this hides it
     * and removes the playlist.
     */
    @Override
    public void onLessonSelect(Lesson lesson) {
        //播放课程
        playLesson(lesson);
        //隐藏播放列表
        toggleControls();
    }

    @Override
    public void onLockedClick() {
        exitToSeries();
    }

    /**
     * Pay type 1 matches this book, pay type 2 matches the series when appType is 4; either case
     * reloads video info so the new permissions apply.
     */
    @Override
    protected void onBookPaySuccess(int bookId, int payType) {
        if ((payType == 1 && book != null && book.id == bookId) || (series != null && payType == 2 && MyApplication.instance.appInfo.appType == 4 && bookId == series.id)) {
            videoTask = (VideoInfoTask) new VideoInfoTask(this).executeOnExecutor(MyApplication.instance.cachedExecutor, book.id);
            getDataFragment().setVideoInfoTask(videoTask);
        }
    }

    /**
     * Clearing the task lets the next prepareSubtitle try the download again.
     */
    @Override
    public void onDownloadFailed(int lessonNo, String fileName) {
        clearDownloadTask();
    }

    /**
     * Lessons past playableCount are ignored, so locked lessons are never queued.
     */
    @Override
    public void onDownloadClick(Lesson lesson) {
        //合法的课程才进行下载
        if (lesson.lessonNo <= mediaState.playableCount) {
            DownloadManager.getInstance().queueDownload(course.id, course.type, 3, mediaState.downloadAll, lesson.lessonNo);
        }
    }

    @Override
    public void onTryReadLockedClick() {
        exitToStore();
    }

    /**
     * Tapping a lesson that is downloading stops its download.
     */
    @Override
    public void onDownloadingClick(Lesson lesson) {
        DownloadManager.getInstance().stopLessonAsync(course.id, lesson.lessonNo);
    }

    /**
     * With the toolbar showing the layout jumps to the video offset and may then be lifted above
     * the toolbar; with it hidden it animates from 0 to the video offset.
     */
    @Override
    public void onSubtitleSlide() {
        //根据视频位置更新字幕显示位置
        float videoY = videoView.getY();

        if (toolbarShown) {
            subtitleLayout.setTranslationY(-videoY);
            moveSubtitle(true);
        } else {
            ObjectAnimator.ofFloat(subtitleLayout, "translationY", 0, -videoY).setDuration(300).start();
        }
    }

    @Override
    public void onBackClicked() {
        handleBack();
    }

    /**
     * Flips between pause and play, then refreshes the icon and reschedules the hide.
     */
    @Override
    public void onPlayToggle() {
        //切换状态
        if (playState == STATE_PLAYING) {
            pausePlayback();
        } else {
            startPlayback();
        }
        //核心控制组件消失
        refreshControls();
    }

    /**
     * The new choice is saved to MultimediaPrefs, so the next viewer starts with it; turning
     * subtitles on also fetches them for the current lesson.
     */
    @Override
    public void onSubtitleToggle() {
        //关闭字幕
        if (subtitleEnabled) {
            subtitleEnabled = false;
            controlFragment.showSubtitleDisabled();
            hideSubtitle();
            //打开字幕
        } else {
            subtitleEnabled = true;
            controlFragment.showSubtitleEnabled();
            showSubtitle();
            prepareSubtitle();
        }

        MultimediaPrefs.setSubtitleEnable(subtitleEnabled);
        //核心控制组件消失
        refreshControls();
    }

    @Override
    public void onNextLessonRequested() {
        playNext();
    }

    /**
     * A gesture in progress cancels the pending hide, so the controls stay up during it.
     */
    @Override
    public void onGestureStart() {
        cancelHideControls();
    }

    /**
     * After login, video info is fetched again so permissions match the signed-in user.
     */
    @Override
    protected void onLoginSuccess() {
        videoTask = (VideoInfoTask) new VideoInfoTask(this).executeOnExecutor(MyApplication.instance.cachedExecutor, book.id);
        getDataFragment().setVideoInfoTask(videoTask);
    }

    /**
     * Applies the drag stored by setPendingSeekPosition; with duration 0 the player is not
     * prepared, so the seek is skipped.
     */
    @Override
    public void onSeekFinished() {
        scheduleHideControls(false);
        if (duration != 0) {
            //根据拖动条位置跳转
            currentPosition = CourseViewHelper.scaleProgress(seekProgress, seekBarMax, duration);
            videoView.seekTo(currentPosition);
        }
        // While playing, startPlayback also restarts the progress loop.
        if (playState == STATE_PLAYING) {
            startPlayback();
        }
    }

    /**
     * Opening the list cancels the pending hide so the controls stay while it is shown; closing it
     * reposts the hide with activate true.
     */
    @Override
    public void onPlaylistToggle() {
        PlaylistFragment listFragment = findPlaylistFragment();
        FragmentManager fm = getFragmentManager();

        if (listFragment == null) {
            //删除controlView发送的runnable
            cancelHideControls();

            listFragment = PlaylistFragment.newInstance(course, book, currentLesson);
            listFragment.setListener(this);
            FragmentTransaction transaction = FragmentNavigator.createAlphaTransaction(fm);
            transaction.add(R.id.frag_container_video_playlist, listFragment, "FRAG_VIDEO_PLAYLIST")
                    .commitAllowingStateLoss();
        } else {
            FragmentNavigator.removeFragment(fm, listFragment);
            //重新发送
            scheduleHideControls(true);
        }
    }

    /**
     * Lesson number is currentLesson + 1; playback pauses only when showBuyDialog reports that a
     * dialog was shown.
     */
    @Override
    public void onBuyLessonRequested() {
        if (showBuyDialog(book, currentLesson + 1, mediaState.openTime)) {
            pauseAndUpdateIcon();
        }
    }

    /**
     * Flips the controls, then reposts the hide when no playlist is open.
     */
    @Override
    public void onTouchCenter() {
        toggleControls();
        scheduleHideControls(false);
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Position 0 is recorded before moving on, so the finished lesson starts from the beginning
     * next time.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //播放结束后进行相应处理 播放下一课
        pausePlayback();
        updatePlayIcon();
        resetPosition();
        CourseViewHelper.recordProgress(course, currentLesson, currentPosition);
        playNext();
    }

    /**
     * Order matters: initData supplies course and the handler, the toolbar needs course, and
     * findViews must precede initVideoView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //ui初始化
        setContentView(R.layout.activity_content_video);
        //广播初始化
        registerDownloadReceiver();
        //变量初始化
        initData(savedInstanceState);
        //初始化控制组件
        initControlFragment();
        //播放列表监听设置
        initPlaylistListener();
        //初始化 欣赏内容显示模式
        initDisplayMode();
        //views初始化
        findViews();
        //视频组件 以及事件处理
        initVideoView();

        // Subtitle preparation waits 500 ms, after the toolbar fragment whose subtitle button it
        // sets has been added.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //获得字幕文件
                prepareSubtitle();
            }
        }, 500);
    }

    /**
     * Removes all posted runnables so neither loop touches views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtil.unregisterReceiver(downloadReceiver);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A reported position of 0 keeps the earlier currentPosition; a playing video is paused and
     * marked for resume when focus returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        //记录当前播放进度
        int position = videoView.getCurrentPosition();
        if (0 != position) {
            currentPosition = position;
            CourseViewHelper.recordProgress(course, currentLesson, currentPosition);
        }
        if (playState == STATE_PLAYING) {
            //可恢复播放
            resumePlay = true;
            pausePlayback();
            updatePlayIcon();
        }
        stopProgressUpdate();
    }

    /**
     * duration is first known here; the seek bar is set from currentPosition, e.g. 30000 ms of
     * 60000 ms maps to half of seekBarMax.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();
        //计算正确进度条位置
        int progress = CourseViewHelper.scaleProgress(currentPosition, duration, seekBarMax);

        controlFragment.setProgress(progress);

        //如果有播放位置 则从该位置继续播放
        if (currentPosition != 0) {
            // Resuming a saved position waits for window focus and a playing state; otherwise
            // onWindowFocusChanged or the user starts playback.
            if (hasFocus && playState == STATE_PLAYING) {
                videoView.seekTo(currentPosition);
                startPlayback();
            }
        }

        refreshControls();
        updateDuration();
        startProgressUpdate();
    }

    /**
     * Takes the retained tasks from the data fragment after recreation and points their callbacks
     * at this new instance.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        videoLoadTask = getDataFragment().getVideoLoadTask();
        if (null != videoLoadTask) {
            videoLoadTask.setListener(this);
        }
        downloadTask = getDataFragment().getDownloadTask();
        if (null != downloadTask) {
            downloadTask.setListener(this);
        }
    }

    /**
     * Seeks back to the saved position, restarts the progress loop and reconnects any tasks
     * detached in onSaveInstanceState.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ScreenUtils.setImmersive(getWindow().getDecorView());
        //播放位置移到上次位置
        if (currentPosition != 0) {
            videoView.seekTo(currentPosition);
        }
        //UI更新
        startProgressUpdate();
        reattachTaskListeners();
    }

    /**
     * Every value written here is read back under the same key by initData.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //播放组件显示
        outState.putBoolean("KEY_TOOLBAR_SHOW", toolbarShown);
        //播放位置
        outState.putInt("KEY_CURRENT_POSITION", currentPosition);
        //播放的当前课程
        outState.putInt("KEY_CURRENT_LESSON", currentLesson);
        //当前视频播放状态
        outState.putInt("KEY_PLAY_STATE", playState);
        //课程数据
        outState.putSerializable("KEY_COURSE_DATA", course);
        //书籍数据
        outState.putSerializable("KEY_BOOK_DATA", book);
        //系列书籍数据
        outState.putSerializable("KEY_SERIES_DATA", series);
        //视频权限数据
        outState.putSerializable("KEY_MEDIA_STATE_DATA", mediaState);
        //字幕数据
        outState.putSerializable("KEY_SUBTITLE_DATA", subtitles);
        //暂停前视频是否播放中
        outState.putBoolean("KEY_RESTORE_PLAY_VIDEO", resumePlay);
        //视频长度
        outState.putInt("KEY_DURATION", duration);

        // Retained tasks lose their listener while the activity is being torn down.
        // onRestoreInstanceState takes them from the data fragment and attaches them again, and
        // onResume attaches them when the same instance returns.
        detachTaskListeners();
    }

    /**
     * Focus alone restarts a playing video; resumePlay, set by onPause, triggers a full
     * startPlayback once and is then cleared.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        if (playState == STATE_PLAYING && this.hasFocus) {
            videoView.start();
        }
        //恢复播放
        if (resumePlay && this.hasFocus) {
            resumePlay = false;
            startPlayback();
            updatePlayIcon();
        }
    }

    /**
     * Applies download broadcasts for this course's lessons to the lesson list and the playlist.
     */
    class LessonDownloadReceiver extends BroadcastReceiver {

        static final String LESSON_DOWNLOAD_START = "lesson_download_start";
        static final String LESSON_DOWNLOAD_STOP = "lesson_download_stop";
        static final String LESSON_DOWNLOAD_ERROR = "lesson_download_error";
        static final String LESSON_DOWNLOAD_UPDATE_PROGRESS = "lesson_download_update_progress";
        static final String LESSON_DOWNLOAD_OK = "lesson_download_ok";
        static final String LESSON_DOWNLOAD_WAIT = "lesson_download_wait";

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            // Broadcasts with a missing course id or lesson number, or for another course, are
            // ignored.
            if (courseId == -1 || course == null || courseId != course.id || lessonNo == -1) return;
            //打开reader界面的时候，可能已经在下载
            int newStatus = -1;
            //进度
            int progress;
            // START, STOP, ERROR, OK and WAIT map to states 1, 2, 5, 3 and 4; a progress update
            // only stores the percentage, and OK also stores 100 before its state.
            switch (action) {
                case LESSON_DOWNLOAD_START:
                    newStatus = 1;
                    break;
                case LESSON_DOWNLOAD_STOP:
                    newStatus = 2;
                    break;
                case LESSON_DOWNLOAD_ERROR:
                    newStatus = 5;
                    break;
                case LESSON_DOWNLOAD_UPDATE_PROGRESS:
                    progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    updateLessonProgress(lessonNo, progress);
                    break;
                case LESSON_DOWNLOAD_OK:
                    updateLessonProgress(lessonNo, 100);
                    newStatus = 3;
                    break;
                case LESSON_DOWNLOAD_WAIT:
                    newStatus = 4;
                    break;
            }

            // UPDATE_PROGRESS is left out here, so its unset status of -1 is never written to a
            // lesson.
            switch (action) {
                case LESSON_DOWNLOAD_START:
                case LESSON_DOWNLOAD_STOP:
                case LESSON_DOWNLOAD_ERROR:
                case LESSON_DOWNLOAD_OK:
                case LESSON_DOWNLOAD_WAIT:
                    updateLessonStatus(lessonNo, newStatus);
                    break;
            }
        }
    }

    /**
     * Posted by scheduleHideControls with a 5 s delay and removed by cancelHideControls.
     */
    class HideControlsRunnable implements Runnable {

        @Override
        public void run() {
            hideControls();
        }
    }

    /**
     * Reposts itself every 500 ms while playback or buffering is still below the end of the bar.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {

            // Buffer percentage times 1000 is compared with seekBarMax below and sent to the
            // toolbar as the secondary progress.
            int bufferMax = videoView.getBufferPercentage() * 1000;
            controlFragment.setSecondaryProgress(bufferMax);

            int position = videoView.getCurrentPosition();
            // Before the player reports a position, the saved position is shown instead of 0.
            position = position == 0 ? currentPosition : position;

            int progress = 0;

            if (duration != 0) {
                //设置正确的seek bar current value
                progress = CourseViewHelper.scaleProgress(position, duration, seekBarMax);
            }

            controlFragment.setProgress(progress);

            // The loop stops only when both the buffer and the playback progress have reached
            // seekBarMax; startProgressUpdate starts it again.
            if (bufferMax < seekBarMax || progress < seekBarMax) {
                handler.postDelayed(this, 500);
            }
        }
    }
}
