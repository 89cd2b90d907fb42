/*
 * An Android screen plays the audio lessons of a course through LessonAudioPlayService, which it
 * both starts and binds, and shows the current lesson's timing, download state and parsed line
 * data. onCreate takes the book, series, course and MediaState from the saved state or the
 * launching intent. onServiceConnected then hands the course to the service, and the service
 * reports back through PlayListener callbacks such as onLessonIndexChanged, onPlayStateChanged and
 * onLessonEnd, which drive the seek bar, labels and pager. For a type-1 lesson, loadCurrentAudio
 * chains AudioDownloadTask, then LrcLoader, then AudioPlayTask, and keeps each running task in the
 * data fragment so it can be reattached after the activity is recreated. A local broadcast
 * receiver carries remote play controls and download progress into the lesson list and the
 * playlist dialog.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.adapter.pager.AudioPagerAdapter;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.download.AudioDownloadTask;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.export.ToastHelper;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.BookshelfWorker;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.viewer.audio.AudioInfoFragment;
import com.bravano.vvportal.viewer.audio.LrcFragment;
import com.bravano.vvportal.viewer.audio.PlaylistDialogFragment;
import com.bravano.vvportal.viewer.course.LessonAudioPlayService;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.lrc.AudioPlayTask;
import com.bravano.vvportal.viewer.lrc.LrcInfo;
import com.bravano.vvportal.viewer.lrc.LrcLoader;
import com.bravano.vvportal.viewer.video.VideoInfoTask;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;

/**
 * One object acts as the listener for the service connection, the buttons, the seek bar, both
 * background tasks, the loaded book data, the playlist dialog and the play service, so every
 * callback lands on the UI state held here.
 */
public class ContentAudioActivity extends BaseViewerActivity implements ServiceConnection, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, AudioDownloadTask.AudioDownloadListener, BookDataListener, AudioPlayTask.AudioPlayListener, LrcLoader.LoadListener, LessonAudioPlayService.PlayListener {

    private TextView tvTitle;
    private TextView tvCurTime;
    private TextView tvDuration;
    private ImageView btnPrev;
    private ImageView btnNext;
    private ImageView btnPlay;
    private ImageView btnList;
    private ImageView btnRepeat;
    private ImageView btnReturn;
    private ImageView btnShare;
    private TextView tvHint;

    private SeekBar sbCourse;

    private ViewPager vpContent;
    private CirclePageIndicator indicator;
    private AudioPagerAdapter pagerAdapter;

    private Book bookData;
    private Series seriesData;
    public Course course;
    private MediaState mediaState;
    private LrcLoader audioLoadTask;
    private AudioDownloadTask audioDownloadTask;
    public LrcInfo currentAudio;
    /**
     * Playback position inside the current lesson, in the lesson's duration units. It is passed to
     * AudioPlayTask so the displayed line follows playback, and it is updated from the seek bar
     * and from setCurrentPosition.
     */
    private int currentPosition;
    /**
     * True only while the current lesson is type 1 and the second pager page is shown. Both
     * playCurrentAudio and onPageChanged do nothing while it is false.
     */
    private boolean isLrcReady;

    /**
     * Result of BookSetUiHelper.getDisplayMode. In checkLessonLimit, 2 selects reloadSeries and 1
     * selects reloadCourse; any other value does nothing.
     */
    private int playMode;

    /**
     * Kept in the instance state so that a service connection made after recreation does not start
     * playback again. onServiceConnected only auto-plays while this is false.
     */
    private boolean isServiceBound;
    private LessonAudioPlayService audioService;

    /**
     * Upper bound of the seek bar, read from an integer resource. Every progress value is scaled
     * against it.
     */
    private int seekBarMax;

    private LessonBroadcastReceiver lessonReceiver;

    private Handler uiHandler;
    /**
     * Set while the user drags the seek bar, so that onPageScrolled does not overwrite the thumb
     * mid-drag.
     */
    private boolean isTrackingTouch;

    private float hintOffset;
    /**
     * Value 2 shows the track-repeat icon and hint; any other value shows the default.
     * toggleRepeatMode only switches between 1 and 2.
     */
    private int repeatState;
    private ContentAudioActivity.HintShowRunnable hintShowRunnable;
    private ObjectAnimator hintHideAnimator;
    private ObjectAnimator hintShowAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_audio);
        // The order matters. initData must fill course before setupPager reads course.name,
        // bindViews must run before anything touches views, and loadCurrentAudio comes last
        // because it needs pagerAdapter and indicator. The service is started before it is bound
        // so it keeps running after unbinding until stopAudioService.
        initData(savedInstanceState);
        startAudioService();
        bindAudioService();
        attachPlaylistListener();
        initPlayMode();
        bindViews();
        bindListeners();
        registerLessonReceiver();
        setupPager();
        initHintAnimators();
        loadCurrentAudio();
    }

    // 恢复页面
    @Override
    protected void onResume() {
        super.onResume();
        boolean reload = false;
        // A task that finished while detached had no listener, so its result was lost. Clearing
        // such a task and reloading starts the work again for this instance.
        if (audioLoadTask != null && audioLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            cancelLoadTask();
            reload = true;
        }
        if (audioDownloadTask != null && audioDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            cancelDownloadTask();
            reload = true;
        }
        // Tasks still running are pointed back at this instance, because onSaveInstanceState set
        // their listeners to null.
        if (audioLoadTask != null) {
            audioLoadTask.setListener(this);
        }
        if (audioDownloadTask != null) {
            audioDownloadTask.setListener(this);
        }
        if (reload) {
            loadCurrentAudio();
        }
    }

    @Override
    protected void onBookPaySuccess(int bid, int openMode) {
        // There are two matching cases. Open mode 1 matches the book id. Open mode 2 matches the
        // series id, and only when appType is 4. In both cases the new VideoInfoTask is run with
        // bookData.id, not the series id.
        if ((openMode == 1 && bookData != null && bookData.id == bid)
                || (seriesData != null && openMode == 2 && MyApplication.instance.appInfo.appType == 4 && bid == seriesData.id)) {
            videoTask = new VideoInfoTask(this);
            videoTask.executeOnExecutor(MyApplication.instance.cachedExecutor, bookData.id);

            // The task is stored in the data fragment so it can be found again after recreation.
            getDataFragment().setVideoInfoTask(videoTask);
        }
    }

    @Override
    protected void onLoginSuccess() {
        videoTask = new VideoInfoTask(this);
        // After login the video info is fetched again for the same book, with no id check.
        videoTask.executeOnExecutor(MyApplication.instance.cachedExecutor, bookData.id);

        getDataFragment().setVideoInfoTask(videoTask);
    }

    private void initData(Bundle savedInstanceState) {
        hintOffset = getResources().getDimension(R.dimen.tv_audio_hint);
        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        uiHandler = new Handler();
        hintShowRunnable = new HintShowRunnable();
        isTrackingTouch = false;
        repeatState = MultimediaPrefs.getAudioRepeatMode();
        // On recreation, book, series and media state come from the bundle. course is taken from
        // the service when one is already connected, and otherwise from the launching intent.
        if (savedInstanceState != null) {
            isServiceBound = savedInstanceState.getBoolean("KEY_BOUND_SERVICE");
            bookData = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            seriesData = (Series) savedInstanceState.getSerializable("KEY_SERIES_DATA");
            mediaState = (MediaState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            if (audioService != null) {
                course = audioService.getCourse();
            } else {
                course = (Course) getIntent().getSerializableExtra("KEY_COURSE_DATA");
            }
        } else {
            bookData = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            seriesData = (Series) getIntent().getSerializableExtra("KEY_SERIES_DATA");
            mediaState = (MediaState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");
            course = (Course) getIntent().getSerializableExtra("KEY_COURSE_DATA");
        }
        // Without a connected service, the position starts at 0.
        if (audioService != null) {
            currentPosition = audioService.getPosition();
        } else {
            currentPosition = 0;
        }
    }

    /**
     * Posted by showHintBriefly with a 3000 ms delay, so the hint text slides back into place
     * after it has been hidden.
     */
    private class HintShowRunnable implements Runnable {
        @Override
        public void run() {
            hintShowAnimator.start();
        }
    }

    // 重新设置PageView
    private void setupPager() {
        pagerAdapter = new AudioPagerAdapter(getFragmentManager());
        vpContent.setAdapter(pagerAdapter);
        indicator.setViewPager(vpContent);
        BookSetUiHelper.updateVisibility(btnShare);
        updateRepeatIcon();
        // Passing null makes updateLessonUI fall back to the current lesson.
        updateLessonUI(null);
        PriceValidator.setTextOrEmpty(tvTitle, course.name);
    }

    private void startAudioService() {
        // A started service runs regardless of binding. It ends only through stopAudioService in
        // cleanupAndExit.
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        startService(intent);
    }

    private void stopAudioService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        stopService(intent);
    }

    private void bindAudioService() {
        Intent intent = new Intent(this, LessonAudioPlayService.class);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    private void unbindAudioService() {
        // The listener is cleared before unbinding so the service no longer calls into this
        // activity. Resetting the flag first means a second call does nothing.
        if (isServiceBound) {
            if (audioService != null) {
                audioService.setListener(null);
            }
            isServiceBound = false;
            unbindService(this);
        }
    }

    /**
     * 确定可播放的课程范围
     */
    private void resolvePlayableRange() {
        // The rules are checked in this order. A payStatus of 2 always gives full access.
        // Otherwise chargeType 3 limits playback, and so does chargeType 2 when the push setting's
        // userType is 2. Every other case gives full access.
        if (bookData.payStatus == 2) {
            mediaState.limitedPreview = false;
        } else if (bookData.chargeType == 3) {
            mediaState.limitedPreview = true;
        } else if (bookData.chargeType == 2 && MyApplication.instance.pushSetting != null &&
                MyApplication.instance.pushSetting.userType == 2) {
            mediaState.limitedPreview = true;
        } else {
            mediaState.limitedPreview = false;
        }
        // Example: with freePages 3, lessonCount 10 and a limited book, playableCount becomes 3. A
        // currentNo of 5 is then out of range and is reset to lesson 1 below.
        if (mediaState.limitedPreview) {
            mediaState.playableCount = course.freePages;
        } else {
            mediaState.playableCount = course.lessonCount;
        }
        // 当前课程号越界时回到第一课
        if (course.currentNo < 1 || course.currentNo > mediaState.playableCount) {
            course.currentNo = 1;
        }
    }

    private void registerLessonReceiver() {
        lessonReceiver = new LessonBroadcastReceiver();

        // The first three actions are remote playback controls. The other six report the download
        // state of a lesson.
        IntentFilter filter = new IntentFilter();
        filter.addAction("lesson_remote_switch_play");
        filter.addAction("lesson_remote_next_play");
        filter.addAction("lesson_remote_prev_play");

        filter.addAction("lesson_download_start");
        filter.addAction("lesson_download_stop");
        filter.addAction("lesson_download_update_progress");
        filter.addAction("lesson_download_ok");
        filter.addAction("lesson_download_wait");
        filter.addAction("lesson_download_error");
        BroadcastUtil.registerReceiver(lessonReceiver, filter);
    }

    class LessonBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both extras default to -1 when absent. A -1 here makes the download handling below
            // return early.
            final int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            final int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            // 判断远程控制
            switch (action) {
                case "lesson_remote_switch_play":
                    togglePlayPause();
                    break;
                case "lesson_remote_next_play":
                    playNext();
                    break;
                case "lesson_remote_prev_play":
                    playPrevious();
                    break;
            }

            // 判断下载状态
            if (courseId == -1 || course == null || courseId != course.id || lessonNo == -1) {
                return;
            }
            // Each download action is first mapped to a local code, and each code is then turned
            // into a lesson.state value: start gives 1, stop gives 2, error gives 5, wait gives 4,
            // and ok gives progress 100 followed by state 3. A remote action leaves the code at
            // -1, which matches no case.
            int downloadState = -1;
            switch (action) {
                case "lesson_download_start":
                    downloadState = 0;
                    break;
                case "lesson_download_stop":
                    downloadState = 1;
                    break;
                case "lesson_download_error":
                    downloadState = 2;
                    break;
                case "lesson_download_update_progress":
                    downloadState = 3;
                    break;
                case "lesson_download_ok":
                    downloadState = 4;
                    break;
                case "lesson_download_wait":
                    downloadState = 5;
                    break;
            }
            switch (downloadState) {
                case 0:
                    updateLessonStatus(lessonNo, 1);
                    break;
                case 1:
                    updateLessonStatus(lessonNo, 2);
                    break;
                case 2:
                    updateLessonStatus(lessonNo, 5);
                    break;
                case 3:
                    // Progress defaults to 0 when the broadcast carries no value.
                    int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    updateLessonProgress(lessonNo, progress);
                    break;
                case 4:
                    updateLessonProgress(lessonNo, 100);
                    updateLessonStatus(lessonNo, 3);
                    break;
                case 5:
                    updateLessonStatus(lessonNo, 4);
                    break;
            }
        }
    }

    private void initPlayMode() {
        playMode = BookSetUiHelper.getDisplayMode(bookData.chargeType, bookData.payStatus);
    }

    private void attachPlaylistListener() {
        // After recreation the fragment manager brings back the playlist dialog, and it must
        // report to the new activity instead of the old one.
        final PlaylistDialogFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setListener(this);
        }
    }

    private void detachTasks() {
        // Only the listeners are cleared here. The tasks keep running and can be reattached later.
        if (audioLoadTask != null) {
            audioLoadTask.setListener(null);
        }
        if (audioDownloadTask != null) {
            audioDownloadTask.setListener(null);
        }
    }

    private void bindViews() {
        tvTitle = (TextView) findViewById(R.id.tv_audio_title);
        tvCurTime = (TextView) findViewById(R.id.tv_audio_cur_time);
        tvDuration = (TextView) findViewById(R.id.tv_audio_duration_time);
        tvHint = (TextView) findViewById(R.id.tv_audio_hint);
        sbCourse = (SeekBar) findViewById(R.id.sb_content_audio);
        btnNext = (ImageView) findViewById(R.id.btn_audio_next);
        btnPrev = (ImageView) findViewById(R.id.btn_audio_pre);
        btnPlay = (ImageView) findViewById(R.id.btn_audio_play);
        btnList = (ImageView) findViewById(R.id.btn_audio_playlist);
        btnRepeat = (ImageView) findViewById(R.id.btn_audio_repeat_switch);
        btnReturn = (ImageView) findViewById(R.id.btn_audio_return);
        btnShare = (ImageView) findViewById(R.id.btn_audio_share);

        vpContent = (ViewPager) findViewById(R.id.vp_content_audio);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator_content_audio);
    }

    private void bindListeners() {
        sbCourse.setOnSeekBarChangeListener(this);
        btnNext.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnList.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
    }

    @Override
    public void onLessonPrepared() {
        loadCurrentAudio();
    }

    @Override
    public void onLessonSelect(Lesson lesson) {
        // The service is asked to play unless the selected lesson is the one already playing. The
        // free-lesson limit is checked against the current lesson number before the request is
        // sent.
        if (!audioService.isPlaying() || lesson.lessonNo != course.currentNo) {
            checkLessonLimit(course.currentNo);
            audioService.playLesson(lesson.lessonNo);
        }
    }

    // 播放按钮状态改变
    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        // updatePlayButton(true) shows the play icon, so the flag is inverted: while audio plays,
        // the pause icon is shown.
        updatePlayButton(!isPlaying);
    }

    // 检查课程是否可以继续观看
    private void checkLessonLimit(int lessonNo) {
        // Example: with freePages 2, lesson 3 goes past the free range. In display mode 2 the
        // series is reopened; in mode 1 the course view is switched.
        if (lessonNo > course.freePages) {
            if (playMode == 2) {
                reloadSeries();
            } else if (playMode == 1) {
                reloadCourse();
            }
        }
    }

    // 重新加载专辑
    private void reloadSeries() {
        // Playback stops before the login prompt and before the book is reopened from its detail
        // page.
        audioService.stop();
        showLoginDialog();
        openBookFromDetail(bookData, seriesData, false);
    }

    // 重新加载课程
    private void reloadCourse() {
        // Playback stops before the login prompt and the switch out of this view.
        audioService.stop();
        showLoginDialog();
        switchViewMode(false);
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    // 退出页面
    private void exitPage() {
        // Back tears down playback and caches only when no fragment is on the back stack.
        // Otherwise it just pops that fragment.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            cleanupAndExit();
        } else {
            super.onBackPressed();
        }
    }

    private void cleanupAndExit() {
        // Listeners are detached first so the cancelled tasks cannot call back into the closing
        // activity.
        detachTasks();
        if (course != null) {
            // Pending lesson downloads for this course are handed to the download manager before
            // the screen closes.
            DownloadManager.getInstance().retryLessonAsync(course.id);
        }
        if (audioDownloadTask != null) {
            audioDownloadTask.cancel(true);
            cancelDownloadTask();
        }
        if (audioLoadTask != null) {
            audioLoadTask.cancel(true);
            cancelLoadTask();
        }
        BookManager.getInstance().clearBookCache(bookData.id);
        // Playback pauses before the service is stopped, and the book cache and cache directory
        // are cleared after that.
        audioService.pause();
        stopAudioService();
        BookManager.getInstance().deleteCacheFile(this.getCacheDir().getAbsolutePath());
        releaseApp();
        releaseViewer();
    }

    private void cancelDownloadTask() {
        // Both the data fragment's copy and the field are cleared, so onResume and
        // loadCurrentAudio both see that no download is running.
        getDataFragment().setDownloadTask((AudioDownloadTask) null);
        audioDownloadTask = null;
    }

    private void cancelLoadTask() {
        // Clears the loader in both places, for the same reason as cancelDownloadTask.
        getDataFragment().setLrcLoader((LrcLoader) null);
        audioLoadTask = null;
    }

    private void updateRepeatIcon() {
        if (repeatState == 2) {
            btnRepeat.setImageResource(R.mipmap.btn_audio_repeat_track);
            tvHint.setText(R.string.sts_17006);
        } else {
            btnRepeat.setImageResource(R.mipmap.btn_audio_repeat_default);
            tvHint.setText(R.string.sts_17007);
        }
    }

    private void initHintAnimators() {
        // The hide animation moves the hint down by hintOffset and the show animation moves it
        // back to 0, each over 300 ms.
        hintHideAnimator = ObjectAnimator.ofFloat(tvHint, "translationY", 0, hintOffset);
        hintHideAnimator.setDuration(300);
        hintShowAnimator = ObjectAnimator.ofFloat(tvHint, "translationY", hintOffset, 0);
        hintShowAnimator.setDuration(300);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_audio_play:
                togglePlayPause();
                break;
            case R.id.btn_audio_pre:
                playPrevious();
                break;
            case R.id.btn_audio_next:
                playNext();
                break;
            case R.id.btn_audio_repeat_switch:
                toggleRepeatMode();
                break;
            case R.id.btn_audio_playlist:
                showPlaylist();
                break;
            case R.id.btn_audio_return:
                exitPage();
                break;
            case R.id.btn_audio_share:
                share();
                break;
        }
    }

    private void share() {
        // If showBuyDialog returns true, playback stops while that dialog is dealt with.
        if (showBuyDialog(bookData, course.currentNo, mediaState.openTime)) {
            audioService.stop();
        }
    }

    private void togglePlayPause() {
        // When nothing is playing, the current lesson number is sent to the service. The button
        // receives the state from before the toggle, so a pause shows the play icon.
        boolean isPlaying = audioService.isPlaying();
        if (isPlaying) {
            audioService.pause();
        } else {
            audioService.play(course.currentNo);
        }
        updatePlayButton(isPlaying);
    }

    private void toggleRepeatMode() {
        // Flips between 2 (track repeat) and 1. The choice is saved in the preferences so the next
        // screen starts with the same mode.
        if (repeatState == 2) {
            repeatState = 1;
        } else {
            repeatState = 2;
        }
        MultimediaPrefs.setAudioRepeatMode(repeatState);
        updateRepeatIcon();
        showHintBriefly();
    }

    private void playPrevious() {
        audioService.previous();
    }

    private void playNext() {
        audioService.next();
    }

    private void showPlaylist() {
        final PlaylistDialogFragment fragment = findPlaylistFragment();
        // The same button opens the playlist when it is absent and closes it when it is shown. The
        // dialog receives the zero-based index currentNo - 1.
        if (fragment == null) {
            final PlaylistDialogFragment listFragment = PlaylistDialogFragment.newInstance(course, bookData, course.currentNo - 1);
            listFragment.setListener(this);
            listFragment.show(getFragmentManager(), "FRAG_AUDIO_PLAYLIST");
        } else {
            // dismissAllowingStateLoss also works after the state has been saved, when a plain
            // dismiss would throw.
            fragment.dismissAllowingStateLoss();
        }
    }

    private void showHintBriefly() {
        // Any running animation and any pending show are cancelled, so repeated taps restart the
        // hide from the start. The hint comes back 3000 ms after the last tap.
        if (hintHideAnimator.isRunning()) {
            hintHideAnimator.cancel();
        }
        if (hintShowAnimator.isRunning()) {
            hintShowAnimator.cancel();
        }
        uiHandler.removeCallbacks(hintShowRunnable);
        hintHideAnimator.start();
        uiHandler.postDelayed(hintShowRunnable, 3000);
    }

    private PlaylistDialogFragment findPlaylistFragment() {
        return (PlaylistDialogFragment) getFragmentManager().findFragmentByTag("FRAG_AUDIO_PLAYLIST");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The seek-bar value is scaled to lesson time with the lesson's duration. The time label
        // and the line sync are then refreshed. fromUser is not checked, so programmatic progress
        // changes also land here.
        final Lesson lesson = getCurrentLesson();
        if (lesson != null) {
            currentPosition = CourseViewHelper.scaleProgress(progress, seekBarMax, lesson.duration);
            CourseViewHelper.setDuration(tvCurTime, currentPosition);
            playCurrentAudio();
        }
    }

    @Override
    public void onPageChanged(int position) {
        // Line updates are forwarded only while the line page is shown.
        if (isLrcReady) {
            final LrcFragment fragment = getPlayerFragment();
            if (fragment != null) {
                fragment.updateIndex(position);
            }
        }
    }

    @Override
    public void onPageScrollChanged(int position, float positionOffset) {
        onPageScrolled(position, positionOffset);
    }

    public void onPageScrolled(int position, float positionOffset) {
        // 只更新当前课程的进度
        if (!isTrackingTouch && course.currentNo - 1 == position) {
            // The offset is capped at 1 so the progress never passes seekBarMax. For example, with
            // seekBarMax 1000 an offset of 0.4 gives progress 400.
            if (positionOffset > 1) {
                positionOffset = 1;
            }
            sbCourse.setProgress((int) (seekBarMax * positionOffset));
        }
    }

    @Override
    public void onDownloadSuccess(int bid, String fid) {
        // The finished task is cleared first so that a later loadCurrentAudio can start a new one.
        cancelDownloadTask();
        final Lesson lesson = getCurrentLesson();
        // The file is parsed only if it still belongs to the current type-1 lesson, because the
        // lesson may have changed during the download.
        if (lesson != null && lesson.type == 1 && lesson.fileName.equals(fid)) {
            audioLoadTask = new LrcLoader(bid, fid, this);
            audioLoadTask.executeOnExecutor(MyApplication.instance.cachedExecutor);
            getDataFragment().setLrcLoader(audioLoadTask);
        }
    }

    @Override
    public void onLrcParsed(int bid, String fid, LrcInfo lrcInfo) {
        // The loader is cleared, and a result for a different book or file than the current
        // lesson's is dropped.
        cancelLoadTask();
        final Lesson lesson = getCurrentLesson();
        if (lesson != null && lesson.type == 1 && bid == bookData.id && lesson.fileName.equals(fid) && lrcInfo != null) {
            currentAudio = lrcInfo;

            LrcFragment lrcFragment = getPlayerFragment();
            if (lrcFragment != null) {
                lrcFragment.setLrcData(lrcInfo);
                // The line view is reset before playCurrentAudio starts syncing it from
                // currentPosition.
                lrcFragment.reset();
                playCurrentAudio();
            }
        }
    }

    @Override
    public void onDownloadFailed(int bid, String fid) {
        // Only the task is cleared. A later loadCurrentAudio finds the file still missing and
        // starts a new download.
        cancelDownloadTask();
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
        // The service runs in the same process and is reached directly through its local binder.
        audioService = ((LessonAudioPlayService.LocalBinder) service).getService();
        // 设置课程数据
        audioService.setCourse(course, mediaState);
        // 设置回调
        audioService.setListener(this);

        if (!isServiceBound && !audioService.isPlaying()) {
            // 首次绑定服务，播放当前课程
            audioService.play(course.currentNo);
        }
        // Set after the check above, so auto-play happens at most once per bound instance.
        isServiceBound = true;
    }

    @Override
    public void onDownloadClick(Lesson lesson) {
        // Only lessons inside the playable range are queued for download.
        if (lesson.lessonNo <= mediaState.playableCount) {
            DownloadManager.getInstance().queueDownload(
                    course.id, course.type, 2, mediaState.downloadAll, lesson.lessonNo);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        isServiceBound = false;
    }

    @Override
    public void onBookReady(Book book) {
        bookData = book;
        // A book with chargeType 3 that has payStatus 1 is sent back through reloadSeries. The
        // rest of this method still runs afterwards.
        if (book.chargeType == 3 && book.payStatus == 1) {
            reloadSeries();
        }

        // Play mode and playable range are recomputed from the new book before the playlist and
        // the downloads use them.
        initPlayMode();
        resolvePlayableRange();
        final PlaylistDialogFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.setBookData(book);
        }
        clearVideoTask();
        // Downloading the course's lessons starts once the book data has arrived.
        DownloadManager.getInstance().startLessonDirect(course.id, course.type, mediaState.downloadAll);
    }

    @Override
    public void onLoaded(Book book, Object data, int dataType, boolean succeed) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // course is not saved here. On recreation initData takes it from the service or from the
        // intent.
        outState.putBoolean("KEY_BOUND_SERVICE", isServiceBound);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putSerializable("KEY_SERIES_DATA", seriesData);
        outState.putSerializable("KEY_MEDIA_STATE_DATA", mediaState);

        // Tasks are detached on save so they stop delivering results to this instance.
        // onRestoreInstanceState reattaches them from the data fragment where they were stored,
        // and onResume reattaches them when the same instance returns.
        detachTasks();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Tasks stored earlier with setLrcLoader and setDownloadTask are taken back from the data
        // fragment so their results reach this instance.
        audioLoadTask = getDataFragment().getLrcLoader();
        if (audioLoadTask != null) {
            audioLoadTask.setListener(this);
        }
        audioDownloadTask = getDataFragment().getDownloadTask();
        if (audioDownloadTask != null) {
            audioDownloadTask.setListener(this);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The service seeks only when the drag ends. During the drag, onProgressChanged updates
        // just the labels and the line sync.
        isTrackingTouch = false;
        final Lesson lesson = getCurrentLesson();
        if (lesson != null) {
            final int position = CourseViewHelper.scaleProgress(sbCourse.getProgress(), seekBarMax, lesson.duration);
            audioService.seekTo(position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindAudioService();
        // Passing null removes every pending runnable, including the hint show and the lesson-info
        // retry, so none runs after destroy.
        uiHandler.removeCallbacksAndMessages(null);
        BroadcastUtil.unregisterReceiver(lessonReceiver);
    }

    private void loadCurrentAudio() {
        Lesson lesson = getCurrentLesson();
        // A lesson that is not type 1 gets no line page, and the indicator is hidden.
        if (pagerAdapter == null || lesson == null || lesson.type != 1) {
            indicator.setVisibility(View.INVISIBLE);
            pagerAdapter.hideLrcPage();
            isLrcReady = false;
        } else {
            // 缓存的歌词不属于当前课程时清空
            if (currentAudio != null && !currentAudio.resourceName.equals(lesson.fileName)) {
                currentAudio = null;
            }
            // Three cases follow. When the file is missing, a download starts if none is running.
            // When the file exists (or no File is returned), a parse starts if none is running.
            // When parsed data is already cached, playback sync starts at once.
            if (currentAudio == null) {
                try {
                    File audioFile = CacheFileUtil.getFileWithExtension(bookData.id, lesson.fileName);
                    // 无文件
                    if (audioFile != null && !audioFile.exists()) {
                        if (audioDownloadTask == null) {
                            audioDownloadTask = (AudioDownloadTask)
                                    new AudioDownloadTask(bookData.id, lesson.fileName, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                            getDataFragment().setDownloadTask(audioDownloadTask);
                        }
                        // 有文件,无缓存
                    } else if (audioLoadTask == null) {
                        audioLoadTask = (LrcLoader) new LrcLoader(bookData.id, lesson.fileName, this)
                                .executeOnExecutor(MyApplication.instance.cachedExecutor);
                        getDataFragment().setLrcLoader(audioLoadTask);
                    }
                } catch (StorageException e) {
                    // A storage failure is only logged, and the line page is still shown below.
                    e.printStackTrace();
                }
            } else {
                // 有文件，有缓存
                playCurrentAudio();
            }
            indicator.setVisibility(View.VISIBLE);
            pagerAdapter.showLrcPage();
            isLrcReady = true;
        }
        // The adapter is told about the page change in both branches.
        pagerAdapter.notifyPagesChanged();
    }

    private void playCurrentAudio() {
        if (currentAudio != null && isLrcReady) {
            // Each call starts a new task from currentPosition. No reference to it is kept.
            new AudioPlayTask(currentAudio.lines, currentPosition, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
        }
    }

    public int getLessonCount() {
        return course != null ? course.lessons.size() : 0;
    }

    private Lesson getCurrentLesson() {
        // currentNo is 1-based. For example, lesson 3 is read at list index 2.
        return CourseViewHelper.getLesson(course, course.currentNo - 1);
    }

    private AudioInfoFragment getHintFragment() {
        // Page 0 of the pager is the info page and page 1 is the line page.
        return (AudioInfoFragment) pagerAdapter.getFragment(vpContent, 0);
    }

    private LrcFragment getPlayerFragment() {
        return (LrcFragment) pagerAdapter.getFragment(vpContent, 1);
    }

    @Override
    public void onNoLessonAvailable() {
        ToastHelper.showPlainToast(this, getString(R.string.sts_17003));
    }

    /**
     * Retries showLessonInfo once with the lesson captured when the retry was scheduled.
     */
    private class LessonRepeatRunnable implements Runnable {

        private final Lesson lesson;

        LessonRepeatRunnable(Lesson lesson) {
            this.lesson = lesson;
        }

        @Override
        public void run() {
            showLessonInfo(lesson);
        }
    }

    @Override
    public void onLessonIndexChanged(int index) {
        // The service's index is stored directly as currentNo, so here it is used as a 1-based
        // lesson number.
        course.currentNo = index;
        final Lesson lesson = getCurrentLesson();
        updateLessonUI(lesson);
        // 显示当前和下一课的信息
        if (!showLessonInfo(lesson)) {
            // 页面尚未就绪时延迟再试一次
            uiHandler.postDelayed(new LessonRepeatRunnable(lesson), 1000L);
        }

        // State 3 is set when a lesson's download finishes. Only then is its file loaded.
        if (lesson != null && lesson.state == 3) {
            loadCurrentAudio();
        }
    }

    @Override
    public void onLessonProgressUpdated(int index, int progress) {
        final Lesson lesson = getCurrentLesson();
        if (lesson != null) {
            // The current lesson's stored position is recorded under its zero-based index. The
            // index and progress arguments are not read.
            CourseViewHelper.recordProgress(course, lesson.lessonNo - 1, lesson.position);
        }
    }

    public boolean showLessonInfo(Lesson curLesson) {
        if (curLesson == null) {
            curLesson = getCurrentLesson();
        }
        final boolean tip;
        if (curLesson != null) {
            // Using currentNo as a zero-based index gives the following lesson. For example,
            // currentNo 3 reads index 3, which is lesson 4. On the last lesson the result is
            // expected to be null.
            Lesson nextLesson = CourseViewHelper.getLesson(course, course.currentNo);
            String next;
            if (nextLesson != null) {
                next = nextLesson.title;
            } else {
                next = null;
            }
            tip = showDownloadFailure(curLesson.title, next);
        } else {
            tip = showDownloadFailure(null, null);
        }
        // The result comes from the info page's setCurTrack. A false result makes
        // onLessonIndexChanged schedule one retry.
        return tip;
    }

    @Override
    public void onDownloadingClick(Lesson lesson) {
        DownloadManager.getInstance().stopLessonAsync(course.id, lesson.lessonNo);
    }

    @Override
    public void onLessonEnd() {
        // The lesson after the finished one is checked against the free limit. Finishing the last
        // lesson shows the end-of-course toast.
        checkLessonLimit(course.currentNo + 1);
        if (course.currentNo == course.lessonCount) {
            ToastHelper.showPlainToast(this, getString(R.string.sts_17005));
        }
    }

    @Override
    public void onTryReadLockedClick() {
        reloadCourse();
    }

    @Override
    public void onLockedClick() {
        reloadSeries();
    }

    private boolean showDownloadFailure(String curTitle, String nextTitle) {
        // The next-track text goes to the info page (the end string when no lesson follows), and
        // then the current title is set. The method returns false when the page does not exist
        // yet.
        AudioInfoFragment fragment = getHintFragment();
        boolean isNext = false;
        if (fragment != null) {
            // Without a next lesson, the same end-of-course string as in onLessonEnd is shown.
            if (nextTitle != null) {
                final String text = getString(R.string.sts_17008, nextTitle);
                fragment.setNextTrack(text);
            } else {
                fragment.setNextTrack(getString(R.string.sts_17005));
            }
            isNext = fragment.setCurTrack(curTitle);
        }
        return isNext;
    }

    public void setCurrentPosition(int position) {
        // Without a connected service the call is ignored, and currentPosition stays unchanged.
        if (audioService != null) {
            currentPosition = position;
            audioService.setPosition(position);
        }
    }

    private void updateLessonStatus(int lessonNo, int status) {
        int lessonPos = setLessonState(lessonNo, status);
        PlaylistDialogFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.highlightLesson(lessonPos);
        }
    }

    private void updateLessonProgress(int lessonNo, int progress) {
        if (lessonNo == course.currentNo) {
            // Only the current lesson's buffer bar is updated, with the progress multiplied by
            // 1000. For example, 50 becomes 50000.
            sbCourse.setSecondaryProgress(progress * 1000);
        }
        int lessonIndex = CourseViewHelper.previousIndex(lessonNo);
        // The lesson's data is changed only when the index is within the list and the lesson is
        // reachable: either the document is available or the lesson is within the free pages.
        if (lessonIndex < getLessonCount() && (BookshelfWorker.isDocAvailable(bookData) || (lessonNo <= course.freePages))) {
            final Lesson lesson = course.lessons.get(lessonIndex);
            lesson.downloadProgress = progress;
            // Any progress below 100 marks the lesson as downloading (state 1). Completion sets
            // state 3 through updateLessonStatus.
            if (progress < 100 && lesson.state != 1) {
                lesson.state = 1;
            }
        }
        PlaylistDialogFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            fragment.highlightLesson(lessonIndex);
        }
    }

    private void updateLessonUI(Lesson lesson) {
        if (lesson == null) {
            lesson = getCurrentLesson();
        }
        if (lesson != null) {
            CourseViewHelper.setDuration(tvDuration, lesson.duration);
            CourseViewHelper.setDuration(tvCurTime, lesson.position);
            updatePlaylistSelection(lesson);
            // Example: position 30000, duration 120000 and seekBarMax 1000 give progress 250.
            sbCourse.setProgress((int) (lesson.position / (float) lesson.duration * seekBarMax));
        } else {
            CourseViewHelper.setDuration(tvDuration, 0);
            CourseViewHelper.setDuration(tvCurTime, 0);
            sbCourse.setProgress(0);
        }
        // The buffer bar starts empty for each lesson until download progress arrives.
        sbCourse.setSecondaryProgress(0);
    }

    private void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            btnPlay.setImageResource(R.mipmap.btn_audio_play);
        } else {
            btnPlay.setImageResource(R.mipmap.btn_audio_pause);
        }
    }

    private int setLessonState(int lessonNo, int status) {
        int lessonIndex = CourseViewHelper.previousIndex(lessonNo);
        // The state is written only for an index inside the lesson list. The index is returned
        // either way for the playlist highlight.
        if (lessonIndex >= 0 && lessonIndex < getLessonCount()) {
            final Lesson lesson = course.lessons.get(lessonIndex);
            lesson.state = status;
        }
        return lessonIndex;
    }

    private void updatePlaylistSelection(Lesson lesson) {
        PlaylistDialogFragment fragment = findPlaylistFragment();
        if (fragment != null) {
            // The playlist selection moves with the lesson passed in, using its index.
            fragment.setCurrentLesson(CourseViewHelper.previousIndex(lesson.lessonNo));
        }
    }

}
