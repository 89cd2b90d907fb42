/*
 * Drives a full-screen player for a course's audio and video lessons. The player itself runs in a
 * started and bound MultimediaService, and this activity is its listener. The service reports
 * playback, progress and lesson changes back here, and the activity mirrors them into the footer
 * bar, the seek bar, the lyric pages, the video fragment and the playlist fragment. Seek bar
 * drags, button clicks and playlist picks go the other way, into the service. Background tasks for
 * lyrics, subtitles and file downloads are kept in a retained ViewerDataFragment, so they survive
 * recreation; they are detached in onSaveInstanceState and reattached through restoreTaskRefs and
 * reattachTasks. A local broadcast receiver keeps each lesson's download state and progress in
 * step with the download manager.
 */
package com.bravano.vvportal.viewer.activity;

import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.reader.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.ScrollableViewPager;
import com.bravano.vvportal.customview.multimedia.MultimediaCircleIndicator;
import com.bravano.vvportal.download.AudioDownloadTask;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.download.DownloadUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.dialog.AlertDialogFragment;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.listener.BookDataListener;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.export.ToastHelper;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.BookshelfWorker;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.ui.adapter.MultimediaPagerAdapter;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheKeys;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.viewer.course.model.Course;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.course.state.MediaState;
import com.bravano.vvportal.viewer.fragment.AudioPageFragment;
import com.bravano.vvportal.viewer.fragment.ViewerDataFragment;
import com.bravano.vvportal.viewer.fragment.PlaylistFragment;
import com.bravano.vvportal.viewer.fragment.VideoFragment;
import com.bravano.vvportal.viewer.lrc.LrcInfo;
import com.bravano.vvportal.viewer.lrc.LrcLoader;
import com.bravano.vvportal.viewer.lrc.AudioPlayTask;
import com.bravano.vvportal.viewer.multimedia.MultimediaHelper;
import com.bravano.vvportal.viewer.multimedia.MultimediaService;
import com.bravano.vvportal.viewer.video.Subtitle;
import com.bravano.vvportal.viewer.video.VideoLoadTask;
import com.bravano.vvportal.viewer.video.SubtitleSyncTask;
import com.bravano.vvportal.viewer.video.VideoInfoTask;
import com.bravano.vvportal.viewer.widget.BackgroundView;

import java.io.File;
import java.util.ArrayList;

public class MultimediaActivity extends BaseViewerActivity
        implements ServiceConnection,
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        AudioDownloadTask.AudioDownloadListener,
        BookDataListener,
        AudioPlayTask.AudioPlayListener,
        LrcLoader.LoadListener,
        VideoFragment.Listener,
        MultimediaService.PlayerListener,
        SubtitleSyncTask.SubtitleListener,
        VideoLoadTask.VideoLoadListener {

    /**
     * Index of the pager page in view; page 0 shows the book and any other page shows lyrics. It
     * is reset to 0 whenever the video takes over the screen.
     */
    private int curPage;
    public Course course;
    private Series series;
    private Book book;
    /**
     * Carries limitedPreview, playableCount and downloadAll. prepareMediaState recomputes the
     * first two once the book data arrives.
     */
    private MediaState mediaState;
    /**
     * Parsed subtitles of the current video lesson. They are saved in the instance state, and
     * clearSubtitles empties them whenever the player is refreshed.
     */
    private ArrayList<Subtitle> subtitles;
    private boolean paused;
    /**
     * Set when onPause paused a playing video, so that onResume or bindPlayerService resumes it.
     * It is saved across recreation so that a video paused by rotation restarts.
     */
    private boolean restorePlayVideo;
    /**
     * Tracks whether the video fragment has been shown, so updateVideoVisibility runs the show
     * transaction only once per switch into video mode.
     */
    private boolean videoShown = false;
    public boolean zoomIn;
    public boolean portrait;
    public boolean realZoomClicked;
    public int realZoomOrientation;
    /**
     * True while the current lesson has a lyric page. It gates swiping and lyric highlighting, and
     * it is set by prepareLessonPages.
     */
    private boolean hasPages;
    /**
     * True while the user drags the seek bar; onProgressUpdate then leaves the bar alone so the
     * thumb does not jump back under the finger.
     */
    private boolean seeking;
    private int seekProgress;
    /**
     * Upper bound of the seek bar, read from resources. Positions in milliseconds are scaled
     * against it in both directions.
     */
    private int seekMax;
    private int displayMode;
    private int repeatMode;
    private Handler handler;
    public float footerBarHeight;
    private float footerOffset;
    private FooterHideRunnable footerHideRunnable;
    /**
     * Last mode passed to setScreenMode; dispatchTouchEvent and updateVideoVisibility compare
     * against it.
     */
    private int screenMode;
    private Runnable screenOffRunnable;
    /**
     * Parsed lyrics of the current audio lesson, or null. loadLrc drops it when the lesson's file
     * name no longer matches its resourceName.
     */
    public LrcInfo mediaInfo;
    private DownloadReceiver downloadReceiver;
    private OrientationEventListener orientationListener;
    private ObjectAnimator showFooterAnimator;
    private ObjectAnimator hideFooterAnimator;
    public MultimediaService service;
    /**
     * This field and the next two mirror tasks held by the data fragment. A null field means no
     * task of that kind is running, which is what stops duplicates from being started.
     */
    private LrcLoader audioTask;
    private AudioDownloadTask downloadTask;
    private VideoLoadTask subtitleLoadTask;
    private ScrollableViewPager viewPager;
    private MultimediaCircleIndicator pageIndicator;
    private MultimediaPagerAdapter pagerAdapter;
    private ImageView playButton;
    private ImageView repeatButton;
    private TextView repeatHintView;
    private BackgroundView backgroundView;
    private SeekBar seekBar;
    private TextView curTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageView blurView;
    private View playListButton;
    private View prevButton;
    private View nextButton;
    private View backButton;

    //----------------- activity life cycle --------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // State is read before super.onCreate, so course, book, mediaState and the inherited
        // bookId and bookType already hold their values when the base onCreate runs.
        initData(savedInstanceState);

        // Runs only after initData, so the base class already sees bookId and bookType.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia);

        // portrait must be known before the footer height and the orientation listener depend on
        // it.
        updateOrientation(getResources().getConfiguration());
        enableOrientationListener();
        registerDownloadReceiver();

        initFields();
        bindViews();
        initTexts();
        setupListeners();

        createFooterAnimators();

        // The lesson controls stay dead until onServiceConnected enables them; onPlayerPreparing
        // likewise blocks the play button until the service reports it is ready.
        setControlsClickable(false);
        onPlayerPreparing();

        // Adds the hidden video fragment on first launch, or re-links the existing one after
        // recreation, before any service callback can look it up.
        initVideoFragment();
        attachPlaylistListener();

        // Starting the service as well as binding it keeps playback alive after unbindService in
        // onDestroy; only exitPlayer stops it.
        startService(new Intent(this, MultimediaService.class));
        bindService(new Intent(this, MultimediaService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Same mapping as in updateVideoVisibility: video gives mode 2, the book page gives 0, and
        // a lyric page gives 1.
        setScreenMode(isVideo() ? 2 : (curPage == 0 ? 0 : 1));
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateImmersiveMode();

        // Resumes only a video that onPause itself paused. If the service is not bound yet, the
        // flag stays set for bindPlayerService to act on.
        if (isVideo() && restorePlayVideo) {
            if (service != null) {
                service.resume();
                restorePlayVideo = false;
            }
        }

        paused = false;
        if (service != null) service.setPaused(false);
        // Catches up on tasks that finished while this activity was paused or detached.
        reattachTasks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only video is paused here. Audio playback is left running and the service is merely told
        // that the screen is paused.
        if (isVideo()) {
            if (service != null && service.isPlaying()) {
                service.pause();
                restorePlayVideo = true;
            }
        }

        paused = true;

        if (service != null) service.setPaused(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("KEY_COURSE_DATA", course);
        outState.putSerializable("KEY_BOOK_DATA", book);
        outState.putSerializable("KEY_SERIES_DATA", series);
        outState.putSerializable("KEY_MEDIA_STATE_DATA", mediaState);
        outState.putInt("KEY_CUR_PAGE", curPage);
        outState.putBoolean("KEY_ZOOM_IN", zoomIn);
        outState.putBoolean("KEY_VIDEO_IS_SHOW", videoShown);
        outState.putBoolean("KEY_RESTORE_PLAY_VIDEO", restorePlayVideo);
        outState.putSerializable("KEY_SUBTITLE_DATA", subtitles);
        outState.putBoolean("KEY_REAL_ZOOM_CLICK_FLAG", realZoomClicked);
        outState.putInt("KEY_REAL_ZOOM_CLICK_ORI", realZoomOrientation);

        // Tasks kept in the DataFragment would otherwise call back into this instance after it is
        // gone. restoreTaskRefs reattaches them to the new instance, and reattachTasks to this one
        // when it returns.
        detachTaskListeners();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-links the retained tasks to this new instance so their results reach it.
        restoreTaskRefs();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation(newConfig);
        // Portrait leaves fullscreen. Landscape enters it, removes the playlist overlay and pins
        // the activity to sensor landscape.
        if (portrait) {
            exitFullscreen();
        } else {
            enterFullscreen();
            hidePlaylist();
            ScreenUtils.setSensorLandscape(this);
        }

        updateImmersiveMode();
    }

    /**
     * Landscape gets the immersive decor flags and portrait has them cleared; it is called again
     * on every resume because the system can clear them.
     */
    private void updateImmersiveMode() {
        if (!portrait) {
            ScreenUtils.setImmersive(getWindow().getDecorView());
        } else {
            ScreenUtils.clearImmersive(getWindow().getDecorView());
        }
    }

    private void updateOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true;
        } else {
            // 其他方向按竖屏处理
            portrait = true;
        }
    }

    /**
     * Saved state wins over the launching intent. Only a fresh launch applies PLAY_LESSON_ID,
     * since after recreation course.currentNo already holds the lesson in progress.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            course = (Course) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            book = (Book) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            series = (Series) savedInstanceState.getSerializable("KEY_SERIES_DATA");
            mediaState = (MediaState) savedInstanceState.getSerializable("KEY_MEDIA_STATE_DATA");
            curPage = savedInstanceState.getInt("KEY_CUR_PAGE", 0);
            zoomIn = savedInstanceState.getBoolean("KEY_ZOOM_IN", false);
            videoShown = savedInstanceState.getBoolean("KEY_VIDEO_IS_SHOW", false);
            restorePlayVideo = savedInstanceState.getBoolean("KEY_RESTORE_PLAY_VIDEO", false);
            subtitles = (ArrayList<Subtitle>) savedInstanceState.getSerializable("KEY_SUBTITLE_DATA");
            realZoomClicked = savedInstanceState.getBoolean("KEY_REAL_ZOOM_CLICK_FLAG");
            realZoomOrientation = savedInstanceState.getInt("KEY_REAL_ZOOM_CLICK_ORI");
        } else {
            course = (Course) getIntent().getSerializableExtra("KEY_COURSE_DATA");
            book = (Book) getIntent().getSerializableExtra("KEY_BOOK_DATA");
            series = (Series) getIntent().getSerializableExtra("KEY_SERIES_DATA");
            mediaState = (MediaState) getIntent().getSerializableExtra("KEY_MEDIA_STATE_DATA");
            applyPlayLessonId();
        }
        // Copies the id and type into the inherited bookId and bookType; a null book leaves them
        // untouched.
        updateBookIds(book);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener first keeps the still-running service from calling into a
        // destroyed activity.
        if (service != null) service.setListener(null);
        if (orientationListener != null) orientationListener.disable();
        unbindService(this);
        // Drops the pending footer hide, the screen-off timeout and the delayed refresh runnables
        // so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);

        BroadcastUtil.unregisterReceiver(downloadReceiver);
    }

    //-------------- play-list --------------------------------

    private void removePlaylist(PlaylistFragment frag) {
        // commitAllowingStateLoss lets the removal happen even after onSaveInstanceState, at the
        // cost of not being restored.
        createTransaction().remove(frag).commitAllowingStateLoss();
    }

    //-------------- video ---------------------------

    private void setVideoPage(VideoFragment videoFrag) {
        // Stops the video first, then passes the lesson's width and height as the page range. A
        // zero becomes 1, so width 0 and height 12 give the range 1 to 12, and no lesson at all
        // gives 1 to 1.
        Lesson currentLesson = getCurrentLesson();

        stopVideo();

        int firstPage = 1;
        int lastPage = 1;

        if (currentLesson != null) {
            firstPage = currentLesson.width == 0 ? 1 : currentLesson.width;
            lastPage = currentLesson.height == 0 ? 1 : currentLesson.height;
        }
        videoFrag.setPageRange(firstPage, lastPage);
    }

    /**
     * forceShow comes from user-driven lesson changes and switched from onLessonSwitched.
     * setVideoPage, which stops the video, runs unless this is a switch refresh without force, so
     * a switch that playNext already handled does not stop the video a second time.
     */
    private void updateVideoVisibility(boolean forceShow, boolean switched) {
        boolean audioTypeLesson = !isVideo();

        FragmentManager fm = getFragmentManager();
        // 默认音频模式
        if (audioTypeLesson) {
            // Audio lesson: the video fragment is faded out and the lyric pages come back.
            VideoFragment videoFrag = (VideoFragment) fm.findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
            if (videoFrag != null) {
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .hide(videoFrag)
                        .commitAllowingStateLoss();
            }
            videoShown = false;
            showAudioPages();
        } else {// 视频模式
            VideoFragment videoFrag = (VideoFragment) fm.findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
            if (videoFrag != null) {
                // The show transaction runs only on entering video mode, but onShow and the page
                // range are refreshed on every call.
                if (!videoShown) {
                    fm.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .show(videoFrag)
                            .commitAllowingStateLoss();
                    videoShown = true;
                }
                videoFrag.onShow();
                if (forceShow || !switched) setVideoPage(videoFrag);
            }
            // The pager is forced to page 0 with swiping off, so the video covers a fixed
            // background.
            hideAudioPages();
        }

        //----------------保持屏幕点亮----------------------
        int mode;
        if (audioTypeLesson) {
            if (curPage == 0) {
                mode = 0;
            } else {
                mode = 1;
            }
        } else {
            mode = 2;
        }
        // Calling setScreenMode only on a change keeps repeated refreshes from restarting the
        // four-minute timer of mode 1.
        if (mode != screenMode) {
            setScreenMode(mode);
        }
    }

    //-----------------footer bar----------------------

    private void updateRepeatButton() {
        // Only repeatMode 2 shows the single-track icon and hint; any other value falls back to
        // the default pair.
        if (repeatMode == 2) {
            repeatButton.setImageResource(R.mipmap.btn_multimedia_repeat_track);
            repeatHintView.setText(R.string.sts_17006);
        } else {
            repeatButton.setImageResource(R.mipmap.btn_multimedia_repeat_def);
            repeatHintView.setText(R.string.sts_17007);
        }
    }

    private void updatePlayButton() {
        // Reads the live state from the service; with no service bound the play icon is shown.
        if (service != null && service.isPlaying()) {
            playButton.setImageResource(R.mipmap.btn_multimedia_pause);
        } else {
            playButton.setImageResource(R.mipmap.btn_multimedia_play);
        }
    }

    //------------------- subtitle ----------------------------

    private void syncSubtitle() {

        VideoFragment videoFrag = getVideoFragment();

        // Subtitles only apply while a video fragment exists, which getVideoFragment guarantees
        // only for video lessons.
        if (videoFrag == null || service == null) return;

        if (videoFrag.subtitleEnabled) {
            Lesson currentLesson = getCurrentLesson();
            if (currentLesson != null && currentLesson.type != 0) {
                // Hands the subtitle list and the current position to a background task, which
                // reports the matching entry through onSubtitleChanged.
                new SubtitleSyncTask(subtitles, service.positionMs, this)
                        .executeOnExecutor(MyApplication.instance.cachedExecutor);
            }
        }
    }

    private void refreshVideoVisibility() {
        // Forces the page range to be reapplied after the user changes lesson, but only once the
        // service has a lesson.
        if (getCurrentLesson() != null) {
            updateVideoVisibility(true, false);
        }
    }

    //------------------------fragment------------------------

    private FragmentTransaction createTransaction() {
        // Every playlist add and remove goes through this helper, so they share the same alpha
        // transition.
        return FragmentNavigator.createAlphaTransaction(getFragmentManager());
    }

    private PlaylistFragment findPlaylistFragment() {
        return (PlaylistFragment) getFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_PLAYLIST");
    }

    private void attachPlaylistListener() {
        PlaylistFragment playlistFrag = findPlaylistFragment();
        // After recreation the restored playlist fragment still points at the old activity, so its
        // listener is re-set here.
        if (playlistFrag != null) playlistFrag.setListener(this);
    }

    private void initVideoFragment() {
        FragmentManager fm = getFragmentManager();

        VideoFragment videoFrag = (VideoFragment) fm.findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
        if (videoFrag == null) {
            FragmentTransaction ft = fm.beginTransaction();

            videoFrag = VideoFragment.newInstance();
            videoFrag.setListener(this);
            // The fragment is added hidden; updateVideoVisibility decides later whether it
            // appears.
            ft.add(R.id.frag_container_multimedia_video, videoFrag, "FRAG_MULTIMEDIA_VIDEO")
                    .hide(videoFrag)
                    .commitAllowingStateLoss();
        } else {

            videoFrag.setListener(this);
        }
    }

    //----------------------fragment end---------------------

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // With an empty back stack, the first back press only closes an open playlist. Otherwise
        // the player shuts down and the activity finishes. A non-empty back stack simply pops.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            PlaylistFragment playlistFrag = findPlaylistFragment();
            if (playlistFrag != null) {
                removePlaylist(playlistFrag);
                return;
            }

            exitPlayer();
        }
        super.onBackPressed();
    }

    //------------------------获取VideoFragment------------

    private VideoFragment findVideoFragment() {
        // Video-specific callers get null for audio lessons, so every video helper built on this
        // is a no-op for audio.
        return !isVideo() ? null : (VideoFragment) getFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
    }

    private VideoFragment getVideoFragment() {
        VideoFragment videoFrag = findVideoFragment();
        return videoFrag == null || !isVideo() ? null : videoFrag;
    }

    private void showAudioPages() {
        // The page indicator and swiping return only if the lesson actually has a lyric page.
        if (hasPages) {
            pageIndicator.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(curPage);
            viewPager.scrollEnabled = true;
        }

        if (backgroundView != null) {
            backgroundView.showBackground();
        }
    }

    private void hideAudioPages() {
        pageIndicator.setVisibility(View.INVISIBLE);
        // Resetting curPage means that returning to audio starts on the book page.
        curPage = 0;
        viewPager.setCurrentItem(curPage);
        viewPager.scrollEnabled = false;
        if (backgroundView != null) {
            backgroundView.hideBackground();
        }
    }

    private void reloadBookDetail() {
        // Pauses playback and shows the login dialog, then reopens the book through its detail
        // flow without the flag set.
        if (service != null) service.pause();
        showLoginDialog();
        openBookFromDetail(book, series, false);
    }

    private void computeDisplayMode() {
        // The values 1 and 2 are acted on in checkPreviewLimit and onBookReady. Requires book to
        // be non-null, which initFields assumes on every creation.
        displayMode = BookSetUiHelper.getDisplayMode(book.chargeType, book.payStatus);
    }

    private void reloadBookMode() {
        if (service != null) service.pause();
        showLoginDialog();

        // Same pause and login prompt as reloadBookDetail, but it switches the view mode instead
        // of reopening the detail.
        switchViewMode(false);
    }

    //------------------------注册广播----------------------------

    private void registerDownloadReceiver() {
        // The receiver only reacts to broadcasts for this activity's course; the other actions are
        // mapped inside DownloadReceiver.
        downloadReceiver = new DownloadReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lesson_download_start");
        intentFilter.addAction("lesson_download_stop");
        intentFilter.addAction("lesson_download_update_progress");
        intentFilter.addAction("lesson_download_ok");
        intentFilter.addAction("lesson_download_wait");
        intentFilter.addAction("lesson_download_error");

        BroadcastUtil.registerReceiver(downloadReceiver, intentFilter);
    }

    private int lessonCount() {
        // Zero before course data exists, so the index checks that use it fail instead of
        // throwing.
        return course != null ? course.lessons.size() : 0;
    }

    private void updateMediaHint() {
        if (getCurrentLesson() != null && backgroundView != null && service != null) {
            // Passes the book id, the current title and the title of the lesson the service
            // returns from getLesson, which may be null, to the background view.
            Lesson nextLesson = service.getLesson();
            String nextLessonTitle = nextLesson != null ? nextLesson.title : null;
            backgroundView.setInfo(service.bookInfo.id, service.currentLesson.title, nextLessonTitle);
        }
    }

    private void loadCoverBackground() {
        // Cover lookup order: an empty cover uses the bundled image. An appCache hit is shown at
        // once, together with a blurred copy taken from the data fragment or made fresh. A miss
        // hands off to CoverLoadTask, which tries the memory cache and then the network.
        if (course.cover.isEmpty()) {
            showDefaultBackground();
        } else {
            String absoluteUrl = DownloadUtils.getFilePath(course.cover);
            String cacheKey = CacheKeys.hash(absoluteUrl);
            Bitmap cachedBmp = MyApplication.instance.appCache.get(cacheKey);
            if (cachedBmp != null) {
                if (backgroundView != null) {
                    backgroundView.setImage(cachedBmp);
                }

                // The blurred bitmap saved in the retained data fragment avoids blurring again
                // after recreation.
                Bitmap coverBitmap = getDataFragment().getCoverBitmap();
                if (coverBitmap != null) {
                    blurView.setImageBitmap(coverBitmap);
                } else {
                    blurAndShowBackground(cachedBmp);
                }
            } else {
                CoverLoadTask coverLoadTask = new CoverLoadTask(cacheKey, absoluteUrl);
                coverLoadTask.executeOnExecutor(MyApplication.instance.cachedExecutor);
            }
        }
    }

    private void blurAndShowBackground(Bitmap bitmap) {
        new BlurBitmapTask().executeOnExecutor(MyApplication.instance.cachedExecutor, bitmap);
    }

    private void showDefaultBackground() {
        if (backgroundView != null) {
            backgroundView.setImageResource(R.mipmap.bg_course_multimedia);
        }
        // The blur layer falls back to a translucent colour rather than an image.
        blurView.setBackgroundColor(getResources().getColor(R.color.trans_white));
    }

    private void showRepeatHint() {
        // Both animators are cancelled and any pending hide is dropped, so pressing repeat again
        // within three seconds shows the hint again and restarts the three-second hide.
        if (showFooterAnimator.isRunning()) {
            showFooterAnimator.cancel();
        }
        if (hideFooterAnimator.isRunning()) {
            hideFooterAnimator.cancel();
        }
        handler.removeCallbacks(footerHideRunnable);
        showFooterAnimator.start();
        handler.postDelayed(footerHideRunnable, 3000L);
    }

    private void loadCurrentLesson() {
        Lesson currentLesson = getCurrentLesson();
        if (currentLesson == null) return;
        // mediaType 2 lessons take the lyric page path. Everything else takes the media path,
        // which only acts when a video fragment exists.
        if (currentLesson.mediaType == 2) {
            prepareLessonPages(currentLesson);
        } else {
            prepareLessonMedia(currentLesson);
        }
    }

    private void loadMediaSource() {
        // Needs parsed lyrics and a lyric page. The task finds the line for the current position
        // and reports it through onPageChanged.
        if (service != null && mediaInfo != null && hasPages) {
            new AudioPlayTask(mediaInfo.lines, service.positionMs, this)
                    .executeOnExecutor(MyApplication.instance.cachedExecutor);
        }
    }

    private AudioPageFragment currentPageFragment() {
        // The lyric page always sits at pager position 1, next to the book page at 0.
        return (AudioPageFragment) pagerAdapter.getPageFragment(viewPager, 1);
    }

    private void clearLrc() {
        mediaInfo = null;
        AudioPageFragment pageFragment = currentPageFragment();
        if (pageFragment != null) {
            pageFragment.clearLrc();
        }
    }

    /**
     * Preview rules: payStatus 2 always plays in full. Otherwise chargeType 3 is limited, and so
     * is chargeType 2 when the push setting's userType is 2. For example, with limitedPreview and
     * freePages 3, playableCount becomes 3, and a currentNo of 5 or 0 is reset to 1.
     */
    private void prepareMediaState() {
        if (book.payStatus == 2) {
            mediaState.limitedPreview = false;
        } else {
            if (book.chargeType == 3) {
                mediaState.limitedPreview = true;
            } else if (book.chargeType == 2 && MyApplication.instance.pushSetting != null && MyApplication.instance.pushSetting.userType == 2) {
                mediaState.limitedPreview = true;
            } else {
                mediaState.limitedPreview = false;
            }
        }

        if (mediaState.limitedPreview) {
            mediaState.playableCount = course.freePages;
        } else {
            mediaState.playableCount = course.lessonCount;
        }

        if (course.currentNo < 1 || course.currentNo > mediaState.playableCount) {
            course.currentNo = 1;
        }
    }

    @Override
    protected void onBookPaySuccess(int id, int type) {
        // && binds tighter than ||, so this matches either a type 1 payment for this book, or a
        // type 2 payment for this series when appType is 4. Either way the video info is refetched
        // for book.id.
        if (type == 1 && book != null && book.id == id
                || series != null && type == 2 && MyApplication.instance.appInfo.appType == 4 && id == series.id) {
            videoTask = (VideoInfoTask) new VideoInfoTask(this)
                    .executeOnExecutor(MyApplication.instance.cachedExecutor, book.id);
            // The task is stored in the retained data fragment so it outlives recreation.
            getDataFragment().setVideoInfoTask(videoTask);
        }
    }

    @Override
    protected void onLoginSuccess() {
        videoTask = (VideoInfoTask) new VideoInfoTask(this)
                .executeOnExecutor(MyApplication.instance.cachedExecutor, book.id);
        getDataFragment().setVideoInfoTask(videoTask);
    }

    /**
     * The service must be stopped explicitly because it was started, not only bound. This happens
     * after the lesson and position left are recorded, tasks are cancelled and caches cleared, and
     * just before finishing.
     */
    private void exitPlayer() {
        if (course != null) {
            // Recording the position needs the service, so with no bound service only the download
            // retry runs.
            DownloadManager.getInstance().retryLessonAsync(course.id);
            if (service != null) CourseViewHelper.recordPosition(course, service.positionMs);
        }

        cancelTasks();

        // The book cache and the cache directory files are dropped before the service stops.
        BookManager.getInstance().clearBookCache(book.id);
        BookManager.getInstance().deleteCacheFile(getCacheDir().getAbsolutePath());

        stopService(new Intent(this, MultimediaService.class));
        releaseApp();

        releaseViewer();
    }

    private void cancelTasks() {
        // Listeners are cleared before cancelling, so none of these tasks still has this activity
        // as its listener afterwards.
        detachTaskListeners();
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        clearImageTask();

        if (audioTask != null) {
            audioTask.cancel(true);
        }
        clearAudioTask();

        if (subtitleLoadTask != null) {
            subtitleLoadTask.cancel(true);
        }
        clearSubtitleTask();
    }

    private void clearImageTask() {
        // Clearing both the retained copy and the field lets loadLrc or prepareLessonMedia start a
        // fresh download later; the other two clear methods do the same for their tasks.
        getDataFragment().setDownloadTask(null);
        downloadTask = null;
    }

    private void clearAudioTask() {
        getDataFragment().setLrcLoader(null);
        audioTask = null;
    }

    private void clearSubtitleTask() {
        getDataFragment().setVideoLoadTask(null);
        subtitleLoadTask = null;
    }

    private void bindPlayerService() {
        // The service gets the course, the preview limits, the pause state and fullscreen before
        // it is told to prepare, so it starts with the right context.
        service.setLocation(course, mediaState);
        service.setPaused(paused);
        service.setFullscreen(zoomIn);
        service.setListener(this);
        // A fresh service prepares and starts playing. A service that was already prepared comes
        // from an earlier instance of this activity, so the play button is enabled at once and a
        // video paused by onPause is resumed, unless the activity is still paused.
        if (!service.isPrepared()) {

            service.prepare();
            service.startPlayback(true);
        } else {
            onPlayerReady();
            if (service.currentLesson == null) {
                service.prepare();
            }
            if (isVideo() && restorePlayVideo && service != null && !paused) {
                service.resume();
                restorePlayVideo = false;
            }
        }
        // With the service now known, the UI is rebuilt from its state, then the cover and the
        // next-lesson hint are loaded.
        refreshPlayer(false);
        loadCoverBackground();
        updateMediaHint();
    }

    private void enterFullscreen() {
        // zoomIn must be set before updateFooterHeight, which reads it to choose the fullscreen
        // footer height.
        zoomIn = true;
        if (service != null) {
            service.setFullscreen(true);
        }
        updateFooterHeight();
        refreshVideoControls();
    }

    private void exitFullscreen() {
        zoomIn = false;
        if (service != null) {
            service.setFullscreen(false);
        }
        updateFooterHeight();
        refreshVideoControls();
    }

    private void refreshVideoControls() {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            // The controls are disabled and then redrawn, so they take the new footer size.
            videoFrag.setEnabled(false);
            videoFrag.refreshControls();
        }
    }

    private void enableOrientationListener() {
        // Raw sensor angles come in even while the rotation is locked; handleOrientation turns
        // them into unlock decisions.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                handleOrientation(degrees);
            }
        };
        orientationListener.enable();
    }

    private void unlockLandscape() {
        // After a manual zoom to orientation 2, turning back to the natural upright position
        // clears the flag and returns rotation to the system. Without a manual zoom, portrait is
        // set only when autoRotate allows it.
        if (realZoomClicked) {
            if (realZoomOrientation == 2) {
                realZoomClicked = false;
                ScreenUtils.setUnspecifiedOrientation(this);
            }
        } else {
            if (!portrait) {
                if (autoRotate) {
                    portrait = true;
                }
            }
        }
    }

    private void unlockPortrait() {
        // After a manual zoom to orientation 1, turning the device sideways clears the flag and
        // pins sensor landscape. Without a manual zoom, portrait is simply cleared.
        if (realZoomClicked) {
            if (realZoomOrientation == 1) {
                realZoomClicked = false;
                ScreenUtils.setSensorLandscape(this);
            }
        } else {
            if (portrait) {
                portrait = false;
            }
        }
    }

    // degrees: -1 when the device orientation is unknown
    private void handleOrientation(int degrees) {
        if (degrees != -1) {
            // Angles within 10 degrees of 0 or 180 count as upright. Angles strictly between 80
            // and 100 or between 260 and 280 count as sideways, and anything else is ignored. For
            // example, 90 is sideways, 185 is upright and 45 does nothing. naturalLandscape swaps
            // which unlock method each case calls.
            if (degrees <= 350 && degrees >= 10 && (degrees <= 170 || degrees >= 190)) {
                if (degrees > 80 && degrees < 100 || degrees > 260 && degrees < 280) {
                    if (naturalLandscape) {
                        unlockLandscape();
                    } else {
                        unlockPortrait();
                    }
                }
            } else if (naturalLandscape) {
                unlockPortrait();
            } else {
                unlockLandscape();
            }
        }
    }

    private void initFields() {
        // Reads the saved repeat mode so the button matches it before the first draw.
        repeatMode = MultimediaPrefs.getAudioRepeatMode();
        seekMax = getResources().getInteger(R.integer.seek_bar_max);
        handler = new Handler();
        // Uses zoomIn as restored by initData, so a recreated landscape activity starts with the
        // fullscreen footer height.
        updateFooterHeight();
        footerOffset = getResources().getDimension(R.dimen.tv_audio_hint_translationY);
        footerHideRunnable = new FooterHideRunnable();
        computeDisplayMode();
    }

    private void updateFooterHeight() {
        if (zoomIn) {
            footerBarHeight = getResources().getDimension(R.dimen.rl_multimedia_footer_bar_fullscreen_height);
        } else {
            footerBarHeight = getResources().getDimension(R.dimen.rl_multimedia_footer_bar_height);
        }
    }

    private void createFooterAnimators() {
        // The hint slides from footerOffset to 0 to show and back to hide, 300 ms each way;
        // footerOffset must be set by initFields first.
        showFooterAnimator = ObjectAnimator.ofFloat(repeatHintView, "translationY", footerOffset, 0.0F).setDuration(300L);
        hideFooterAnimator = ObjectAnimator.ofFloat(repeatHintView, "translationY", 0.0F, footerOffset).setDuration(300L);
    }

    private void applyPlayLessonId() {
        // -1 means no lesson was requested. A lesson outside 1 to lessons.size(), or past
        // freePages under limited preview, falls back to lesson 1; with freePages 2, lesson 4
        // plays lesson 1. An unknown id or a missing mediaState leaves currentNo untouched.
        int lessonId = getIntent().getIntExtra("PLAY_LESSON_ID", -1);
        if (lessonId != -1) {
            int lessonNo = MultimediaHelper.getLessonIndex(course, lessonId);
            if (lessonNo != -1 && mediaState != null) {
                if (mediaState.limitedPreview && lessonNo > course.freePages || lessonNo < 1 || lessonNo > course.lessons.size()) {
                    course.currentNo = 1;
                } else {
                    course.currentNo = lessonNo;
                }
            }
        }
    }

    private void restoreTaskRefs() {
        ViewerDataFragment dataFragment = getDataFragment();
        if (dataFragment != null) {
            // Each retained task that exists gets this activity back as its listener; missing ones
            // leave the fields null.
            audioTask = dataFragment.getLrcLoader();
            if (audioTask != null) {
                audioTask.setListener(this);
            }
            subtitleLoadTask = dataFragment.getVideoLoadTask();
            if (subtitleLoadTask != null) {
                subtitleLoadTask.setListener(this);
            }
            downloadTask = dataFragment.getDownloadTask();
            if (downloadTask != null) {
                downloadTask.setListener(this);
            }
        }
    }

    /**
     * A task that finished while detached has lost its result, so the lesson's media is loaded
     * again.
     */
    private void reattachTasks() {
        boolean finished = false;
        // Each finished task is dropped from both the field and the data fragment before the
        // restore, so restoreTaskRefs does not reattach a spent task.
        if (audioTask != null && audioTask.getStatus() == AsyncTask.Status.FINISHED) {
            clearAudioTask();
            finished = true;
        }
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
            clearImageTask();
            finished = true;
        }
        if (subtitleLoadTask != null && subtitleLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            clearSubtitleTask();
            finished = true;
        }
        restoreTaskRefs();
        if (finished) {
            loadCurrentLesson();
        }
    }

    private void detachTaskListeners() {
        // Only listeners are removed here; the tasks keep running and stay stored in the data
        // fragment.
        if (audioTask != null) {
            audioTask.setListener(null);
        }
        if (downloadTask != null) {
            downloadTask.setListener(null);
        }
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(null);
        }
    }

    private void bindViews() {
        blurView = (ImageView) findViewById(R.id.iv_multimedia_blur);
        nextButton = findViewById(R.id.btn_multimedia_next);
        backButton = findViewById(R.id.btn_multimedia_back);
        prevButton = findViewById(R.id.btn_multimedia_prev);
        playListButton = findViewById(R.id.btn_multimedia_play_list);
        repeatButton = (ImageView) findViewById(R.id.btn_multimedia_repeat_mode);
        playButton = (ImageView) findViewById(R.id.btn_multimedia_play);
        seekBar = (SeekBar) findViewById(R.id.sb_multimedia);
        curTimeView = (TextView) findViewById(R.id.tv_multimedia_cur_time);
        totalTimeView = (TextView) findViewById(R.id.tv_multimedia_total_time);
        titleView = (TextView) findViewById(R.id.tv_multimedia_title);
        pageIndicator = (MultimediaCircleIndicator) findViewById(R.id.indicator_multimedia);
        viewPager = (ScrollableViewPager) findViewById(R.id.vp_multimedia);
        repeatHintView = (TextView) findViewById(R.id.tv_multimedia_repeat_hint);
    }

    private void initTexts() {
        // Time label, repeat button and pager are set before the service can report anything.
        curTimeView.setText(R.string.sts_20001);
        updateRepeatButton();
        initPager();
    }

    private void initPager() {
        pagerAdapter = new MultimediaPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Opens on the saved page after recreation, and the indicator follows the same index.
        viewPager.setCurrentItem(curPage);
        MultimediaHelper.updateIndicator(curPage, pageIndicator);
    }

    private void setupListeners() {
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        playListButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // The pager listener drives curPage, the title and the screen mode through onPageSelected.
        seekBar.setOnSeekBarChangeListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    private void refreshVideoPlayState() {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.updatePlayState();
        }
    }

    private void updateBookIds(Book bookData) {
        if (bookData != null) {
            bookId = bookData.id;
            bookType = bookData.type;
        }
    }

    private void updateLessonState(int lessonNo, int state) {
        // Updates the model first, then redraws just that row if the playlist is open.
        PlaylistFragment playlistFrag = findPlaylistFragment();
        int index = setLessonState(lessonNo, state);
        if (playlistFrag != null) {
            playlistFrag.refreshItem(index);
        }
    }

    private int setLessonState(int lessonNo, int state) {
        // previousIndex turns a lesson number into a list index. An index outside the lesson list
        // changes nothing, but it is still returned for the row refresh.
        int index = CourseViewHelper.previousIndex(lessonNo);
        if (index >= 0 && index < lessonCount()) {
            course.lessons.get(index).state = state;
        }
        return index;
    }

    /**
     * Rebuilds the whole UI from the service. Stale subtitles and lyrics are cleared before
     * loadCurrentLesson fetches the new ones, and the seek bar, time and video fragment get the
     * same progress. A second video refresh runs 500 ms later.
     */
    private void refreshPlayer(boolean switched) {
        updatePlayButton();
        if (getCurrentLesson() != null && service != null) {
            applyOrientation();
            updateVideoVisibility(false, switched);
            selectPlaylistLesson(service.currentLesson.lessonNo);
            CourseViewHelper.setDuration(totalTimeView, service.currentLesson.duration);
            PriceValidator.setTextOrEmpty(titleView, service.bookInfo.name);
            CourseViewHelper.setDuration(curTimeView, service.positionMs);
            // The computed progress both moves the bar and, through seekToProgress, sets
            // service.positionMs and syncs lyrics or subtitles.
            int progress = currentSeekProgress();
            seekBar.setProgress(progress);
            seekToProgress(progress);
            VideoFragment videoFrag = getVideoFragment();
            clearSubtitles();
            clearLrc();
            if (videoFrag != null) {
                videoFrag.bindLesson(service.currentLesson, service.positionMs, progress);
            }
            loadCurrentLesson();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshVideo();
                }
            }, 500L);
        }
    }

    private void updateLessonProgress(int lessonNo, int progress) {
        // For the playing lesson with mediaType 2, the download percent is shown as secondary
        // progress scaled by 1000, so 45 percent becomes 45000.
        if (lessonNo == course.currentNo) {
            Lesson lesson = CourseViewHelper.getLesson(course, lessonNo - 1);
            if (lesson != null && lesson.mediaType == 2) {
                seekBar.setSecondaryProgress(progress * 1000);
            }
        }
        int index = CourseViewHelper.previousIndex(lessonNo);
        // The model changes only for lessons the user may have: either the document is available
        // or the lesson is within the free pages. Any progress under 100 marks the lesson as state
        // 1.
        if (index < lessonCount() && (BookshelfWorker.isDocAvailable(book) || lessonNo <= course.freePages)) {
            Lesson lesson = course.lessons.get(index);
            lesson.downloadProgress = progress;
            if (progress < 100 && lesson.state != 1) {
                lesson.state = 1;
            }
        }
        PlaylistFragment playlistFrag = findPlaylistFragment();
        if (playlistFrag != null) {
            playlistFrag.refreshItem(index);
        }
    }

    private void resetProgress(Lesson lesson) {
        // Resets both bars, the time label and the video fragment, then shows the new lesson's
        // duration; lesson must not be null.
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        curTimeView.setText(R.string.sts_20001);
        CourseViewHelper.setDuration(totalTimeView, lesson.duration);
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.setProgress(0);
            videoFrag.setBufferProgress(0);
            videoFrag.updatePosition(0);
            videoFrag.setDuration(lesson.duration);
        }
    }

    private void prepareLessonMedia(Lesson lesson) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            // Only lessons with mediaFlag 1 get the subtitle switch. A missing file is downloaded
            // first; onDownloadSuccess then starts the VideoLoadTask.
            if (lesson != null && lesson.type == 1) {
                videoFrag.showSubtitleSwitch();
                videoFrag.updateSubtitleSwitch();
                if (videoFrag.subtitleEnabled) {
                    // Already-loaded subtitles are only re-synced; otherwise the missing file is
                    // downloaded or an existing one parsed, and at most one task of each kind
                    // runs.
                    if (subtitles != null && !subtitles.isEmpty()) {
                        syncSubtitle();
                    } else {
                        try {
                            File file = CacheFileUtil.getFileWithExtension(book.id, lesson.fileName);
                            if (file != null && !file.exists()) {
                                if (downloadTask == null) {
                                    downloadTask = (AudioDownloadTask) new AudioDownloadTask(book.id, lesson.fileName,
                                            this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                                    getDataFragment().setDownloadTask(downloadTask);
                                }
                            } else if (subtitleLoadTask == null) {
                                subtitleLoadTask = (VideoLoadTask) new VideoLoadTask(book.id,
                                        lesson.fileName, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                                getDataFragment().setVideoLoadTask(subtitleLoadTask);
                            }
                        } catch (StorageException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                videoFrag.hideSubtitleSwitch();
                videoFrag.updateSubtitleSwitch();
            }
        }
    }

    private void prepareLessonPages(Lesson lesson) {
        // The lyric page applies only to lessons of type 1 while the pager exists. Anything else
        // returns to page 0 with the indicator hidden and swiping off.
        if (pagerAdapter != null && lesson != null && lesson.type == 1) {
            pageIndicator.setVisibility(View.VISIBLE);
            viewPager.scrollEnabled = true;
            hasPages = true;
            loadLrc(lesson);
        } else {
            viewPager.setCurrentItem(0);
            pageIndicator.setVisibility(View.INVISIBLE);
            viewPager.scrollEnabled = false;
            hasPages = false;
        }
    }

    private void setControlsClickable(boolean clickable) {
        // The play button is left out on purpose, because its clickability follows
        // onPlayerPreparing and onPlayerReady instead.
        nextButton.setClickable(clickable);
        prevButton.setClickable(clickable);
        playListButton.setClickable(clickable);
    }

    private void loadLrc(Lesson lesson) {
        // Lyrics parsed for another file are dropped. Lyrics still valid for this lesson skip
        // loading and only re-sync to the current position.
        if (mediaInfo != null && !mediaInfo.resourceName.equals(lesson.fileName)) {
            mediaInfo = null;
        }
        if (mediaInfo == null) {
            clearLrc();
            try {
                File file = CacheFileUtil.getFileWithExtension(book.id, lesson.fileName);
                // A missing file is downloaded first, and onDownloadSuccess then starts the
                // LrcLoader. An existing file is parsed right away.
                if (file != null && !file.exists()) {
                    if (downloadTask == null) {
                        downloadTask = (AudioDownloadTask) new AudioDownloadTask(book.id, lesson.fileName, this)
                                .executeOnExecutor(MyApplication.instance.cachedExecutor);
                        getDataFragment().setDownloadTask(downloadTask);
                    }
                } else if (audioTask == null) {
                    audioTask = (LrcLoader) new LrcLoader(book.id, lesson.fileName,
                            this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                    getDataFragment().setLrcLoader(audioTask);
                }
            } catch (StorageException e) {
                e.printStackTrace();
            }
        } else {
            loadMediaSource();
        }
    }

    private void updateVideoProgress(int progress) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.setProgress(progress);
        }
    }

    private void updateVideoBuffer(int progress) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.setBufferProgress(progress);
        }
    }

    private void selectPlaylistLesson(int lessonNo) {
        PlaylistFragment playlistFrag = findPlaylistFragment();
        if (playlistFrag != null) {
            // Playlist rows are zero-based, so the lesson number goes through previousIndex.
            playlistFrag.selectItem(CourseViewHelper.previousIndex(lessonNo));
        }
    }

    private void checkPreviewLimit(int lessonNo) {
        // Reaching a lesson past the free pages sends display mode 2 to the detail flow and mode 1
        // to the view-mode switch; other modes keep playing.
        if (lessonNo > course.freePages) {
            if (displayMode == 2) {
                reloadBookDetail();
            } else if (displayMode == 1) {
                reloadBookMode();
            }
        }
    }

    private void onLessonDownloaded(int lessonNo) {
        VideoFragment videoFrag = getVideoFragment();
        // Download notices only reach the video fragment when they are for the lesson now playing;
        // this and the next three methods follow the same rule.
        if (videoFrag != null && service != null && lessonNo == service.currentLessonNo) {
            videoFrag.onLessonDownloaded();
        }
    }

    private void onLessonDownloadStopped(int lessonNo) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null && service != null && lessonNo == service.currentLessonNo) {
            videoFrag.onLessonDownloadStopped();
        }
    }

    private void onLessonDownloadStarted(int lessonNo) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null && service != null && lessonNo == service.currentLessonNo) {
            videoFrag.onLessonDownloadStarted();
        }
    }

    private void onLessonDownloadDone(int lessonNo) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null && service != null && lessonNo == service.currentLessonNo) {
            videoFrag.onLessonDownloadChanged();
        }
    }

    //---------------------------------listeners----------------------------------------------------------

    @Override
    public void onLessonClick() {
        hidePlaylist();
    }

    @Override
    public void onPageChanged(int line) {
        // Called from AudioPlayTask with the lyric line for the current position; ignored when the
        // lesson has no lyric page.
        if (hasPages) {
            AudioPageFragment pageFragment = currentPageFragment();
            if (pageFragment != null) {
                pageFragment.highlightLine(line);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onDownloadSuccess(int bookId, String fileName) {
        // The download slot is freed first, so a later loadLrc or prepareLessonMedia can start a
        // new one.
        clearImageTask();
        if (service != null) {
            Lesson currentLesson = getCurrentLesson();
            // Parsing starts only if the downloaded file still belongs to the current type 1
            // lesson. Video lessons parse it as subtitles and audio lessons as lyrics.
            if (currentLesson != null && currentLesson.type == 1 && currentLesson.fileName.equals(fileName)) {
                if (isVideo()) {
                    subtitleLoadTask = (VideoLoadTask) new VideoLoadTask(bookId, fileName,
                            this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                    getDataFragment().setVideoLoadTask(subtitleLoadTask);
                } else {
                    audioTask = (LrcLoader) new LrcLoader(bookId, fileName, this)
                            .executeOnExecutor(MyApplication.instance.cachedExecutor);
                    getDataFragment().setLrcLoader(audioTask);
                }
            }
        }
    }

    @Override
    public void onLrcParsed(int bookId, String fileName, LrcInfo lrcInfo) {
        // The loader slot is always freed. The result is applied only if it matches the current
        // book, file and lesson kind, so lyrics for a lesson already left behind are dropped.
        clearAudioTask();
        if (service != null) {
            Lesson currentLesson = getCurrentLesson();
            if (currentLesson != null && currentLesson.mediaType == 2 && currentLesson.type == 1
                    && bookId == book.id && currentLesson.fileName.equals(fileName) && lrcInfo != null) {
                this.mediaInfo = lrcInfo;
                AudioPageFragment pageFragment = currentPageFragment();
                if (pageFragment != null) {
                    pageFragment.setLrc(lrcInfo, currentLesson.title);
                    pageFragment.showLrc();
                    loadMediaSource();
                }
            }
        }
    }

    @Override
    public void onSubtitlesLoaded(int bookId, String fileName, ArrayList<Subtitle> list) {
        clearSubtitleTask();
        Lesson currentLesson = getCurrentLesson();
        // As with lyrics, a result for another book or file, or an empty list, is dropped after
        // the task slot is freed.
        if (currentLesson != null && isVideo() && currentLesson.type == 1 && bookId == book.id
                && currentLesson.fileName.equals(fileName) && list != null && !list.isEmpty()) {
            subtitles = list;
            syncSubtitle();
        }
    }

    @Override
    public void onBookReady(Book bookData) {
        book = bookData;
        updateBookIds(bookData);
        // A chargeType 3 book with payStatus 1 goes straight to the detail flow.
        if (bookData.chargeType == 3 && bookData.payStatus == 1) {
            reloadBookDetail();
        }
        computeDisplayMode();
        prepareMediaState();
        PlaylistFragment playlistFrag = findPlaylistFragment();
        if (playlistFrag != null) {
            playlistFrag.setBook(bookData);
        }
        clearVideoTask();
        // Automatic lesson downloads start only when the display mode is neither 1 nor 2.
        if (displayMode != 2 && displayMode != 1) {
            DownloadManager.getInstance().startLessonAsync(course.id, course.type, mediaState.downloadAll);
        }
    }

    @Override
    public void onLoaded(Book bookData, Object extra, int state, boolean flag) {}

    @Override
    public void onLessonSelect(Lesson lesson) {
        // A lesson that is already playing is not restarted; otherwise the UI refreshes only if
        // the service accepted the switch.
        if (getCurrentLesson() != null && service != null
                && (!service.isPlaying() || service.currentLessonNo != lesson.lessonNo)
                && service.playLesson(lesson.lessonNo, false)) {
            refreshVideoVisibility();
            updateMediaHint();
        }
    }

    public void setBackgroundView(BackgroundView view) {
        backgroundView = view;
    }

    @Override
    public void onSubtitleChanged(Subtitle subtitle) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.showSubtitle(subtitle);
        }
    }

    @Override
    public void onVideoError(boolean showAlert) {
        // The play controls are refreshed and the video is stopped before the optional alert
        // appears.
        updatePlayButton();
        refreshVideoPlayState();
        stopVideo();
        if (showAlert) {
            AlertDialogFragment.newInstance("ALERT_VIDEO_ERROR", null, getString(R.string.sts_20002),
                    getString(R.string.sts_14028), null, true, true)
                    .show(getFragmentManager(), "ALERT_VIDEO_ERROR");
        }
    }

    @Override
    public void onLockedClick() {
        reloadBookDetail();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onDownloadFailed(int bookId, String fileName) {
        clearImageTask();
    }

    @Override
    public void onDownloadClick(Lesson lesson) {
        // Lessons beyond playableCount, for example past the free pages in preview, are never
        // queued.
        if (lesson.lessonNo <= mediaState.playableCount) {
            DownloadManager.getInstance().queueDownload(course.id, course.type, lesson.mediaType,
                    mediaState.downloadAll, lesson.lessonNo);
        }
    }

    @Override
    public void onPageSelected(int position) {
        curPage = position;
        // Page 0 titles the bar with the book name and any other page with the lesson title, each
        // only once the service has that data.
        if (position == 0) {
            if (service != null && service.bookInfo != null) {
                PriceValidator.setTextOrEmpty(titleView, service.bookInfo.name);
            }
        } else if (service != null && service.currentLesson != null) {
            PriceValidator.setTextOrEmpty(titleView, service.currentLesson.title);
        }
        MultimediaHelper.updateIndicator(curPage, pageIndicator);
        setScreenMode(curPage == 0 ? 0 : 1);
    }

    @Override
    public void onTryReadLockedClick() {
        reloadBookMode();
    }

    public void applyOption(int option) {
        if (service != null) {
            service.applyOption(option);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.setVideoSize(width, height);
        }
    }

    @Override
    public void onDownloadingClick(Lesson lesson) {
        // Clicking a lesson that is downloading stops its download.
        DownloadManager.getInstance().stopLessonAsync(course.id, lesson.lessonNo);
    }

    public void clearSubtitles() {
        // The list is emptied in place and the shown line cleared. findVideoFragment still returns
        // null for audio lessons.
        if (subtitles != null) {
            subtitles.clear();
        }
        VideoFragment videoFrag = findVideoFragment();
        if (videoFrag != null) {
            videoFrag.showSubtitle(null);
        }
    }

    // 0: 不保持点亮，1: 最后一次触摸后保持点亮4分钟，2: 一直保持点亮
    public void setScreenMode(int mode) {
        this.screenMode = mode;
        switch (mode) {
            case 0:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 1: {
                // Only one screen-off timeout is ever pending; each new mode 1 call replaces the
                // last.
                if (screenOffRunnable != null) {
                    handler.removeCallbacks(screenOffRunnable);
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                screenOffRunnable = new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                };
                handler.postDelayed(screenOffRunnable, 240000L);
                break;
            }
            case 2:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLessonChanged(Lesson lesson) {
        // A new lesson starts from zero progress and gets a fresh next-lesson hint.
        resetProgress(lesson);
        updateMediaHint();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each new touch in mode 1 restarts the four-minute keep-awake timeout.
        if (event.getAction() == MotionEvent.ACTION_DOWN && screenMode == 1) {
            setScreenMode(1);
        }
        return super.dispatchTouchEvent(event);
    }

    public void applyOrientation() {
        // Audio lessons are locked to portrait. Video follows the sensor while portrait and stays
        // in sensor landscape otherwise.
        if (isVideo()) {
            if (portrait) {
                ScreenUtils.setUnspecifiedOrientation(this);
            } else {// 横屏
                ScreenUtils.setSensorLandscape(this);
            }
        } else {
            ScreenUtils.setPortrait(this);
        }
    }

    @Override
    public void onBufferingUpdate(int bufferingProgress) {
        // The same buffer value goes to the footer seek bar and to the video fragment's own bar.
        seekBar.setSecondaryProgress(bufferingProgress);
        updateVideoBuffer(bufferingProgress);
    }

    @Override
    public void onLessonReset(Lesson lesson) {
        resetProgress(lesson);
    }

    @Override
    public void onPlayerPreparing() {
        playButton.setClickable(false);
    }

    @Override
    public void onPlayerReady() {
        playButton.setClickable(true);
    }

    @Override
    public void onProgressUpdate(int progress) {
        // While the user drags the thumb, service ticks are ignored so they don't fight the drag.
        if (!seeking) {
            seekBar.setProgress(progress);
            updateVideoProgress(progress);
            seekToProgress(progress);
        }
    }

    @Override
    public void onPlaybackStarted() {
        updatePlayButton();
        refreshVideoPlayState();
    }

    @Override
    public void onLessonStarted(int lessonNo) {
        // Each lesson start is checked against the preview limit.
        checkPreviewLimit(lessonNo);
    }

    @Override
    public void onPlaybackStopped() {
        updatePlayButton();
        refreshVideoPlayState();
    }

    /**
     * Converts a seek bar value to milliseconds with scaleProgress and writes it into
     * service.positionMs without calling seekTo. The time label, video position and lyric or
     * subtitle line then follow. A zero duration, meaning nothing is prepared, does nothing.
     */
    public void seekToProgress(int progress) {
        if (getCurrentLesson() != null && service != null && service.durationMs != 0) {
            int positionMs = CourseViewHelper.scaleProgress(progress, seekMax, service.durationMs);
            service.positionMs = positionMs;
            CourseViewHelper.setDuration(curTimeView, positionMs);
            VideoFragment videoFrag = getVideoFragment();
            if (videoFrag != null) videoFrag.updatePosition(positionMs);

            // mediaType 2 lessons re-sync lyrics and all others re-sync subtitles.
            if (service.currentLesson.mediaType == 2) {
                loadMediaSource();
            } else {
                syncSubtitle();
            }
        }
    }

    @Override
    public void onRefreshPages() {
        if (getCurrentLesson() != null && service != null) {
            prepareLessonPages(service.currentLesson);
        }
    }

    @Override
    public void onLastLessonReached() {
        ToastHelper.showPlainToast(this, getString(R.string.sts_17009));
    }

    @Override
    public void onFirstLessonReached() {
        ToastHelper.showPlainToast(this, getString(R.string.sts_17004));
    }

    @Override
    public void onVideoReset() {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) videoFrag.reset();
    }

    public boolean isVideo() {
        // Video means the service's current lesson has mediaType 3; with no lesson or no service
        // it is false.
        return getCurrentLesson() != null && service != null && service.currentLesson.mediaType == 3;
    }

    @Override
    public void onLessonSwitched() {
        // The rebuild waits 100 ms after the service reports the switch, and it passes
        // switched=true so the page range is left alone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPlayer(true);
            }
        }, 100L);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_multimedia_back://返回
                handleBack();
                break;
            case R.id.btn_multimedia_prev://上一课时
                playPrev();
                break;
            case R.id.btn_multimedia_play://播放/暂停
                togglePlay();
                break;
            case R.id.btn_multimedia_next://下一课时
                playNext();
                break;
            case R.id.btn_multimedia_play_list://播放列表
                togglePlaylist();
                break;
            case R.id.btn_multimedia_repeat_mode://循环模式
                toggleRepeatMode();
                break;
            default:
                break;
        }
    }

    /// seek bar listener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are acted on, so progress set by code does not loop back into
        // seekToProgress.
        if (fromUser) {
            seekProgress = progress;
            seekToProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        if (service != null && service.durationMs != 0) {
            // The real seek happens once, on release, using the last dragged value scaled from
            // seek bar range to milliseconds.
            int positionMs = CourseViewHelper.scaleProgress(seekProgress, seekMax, service.durationMs);
            service.seekTo(positionMs);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is local, so the service instance is used directly. It is bound into the UI
        // before the lesson buttons are enabled, and notifyBound comes last.
        service = ((MultimediaService.LocalBinder) binder).getService();
        bindPlayerService();
        setControlsClickable(true);
        service.notifyBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    private int currentSeekProgress() {
        int seekProgress = 0;
        if (service != null) {
            // Before the service knows the real duration, the lesson's stored duration is used, so
            // the bar can still show a restored position.
            int duration = service.durationMs == 0 ? service.currentLesson.duration : service.durationMs;
            seekProgress = CourseViewHelper.scaleProgress(service.positionMs, duration, seekMax);
        }
        return seekProgress;
    }

    public void refreshVideo() {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.refresh();
        }
    }

    public void stopVideo() {
        VideoFragment videoFrag = getVideoFragment();
        if (videoFrag != null) {
            videoFrag.stop();
        }
    }

    public Lesson getCurrentLesson() {
        // Null while unbound or before the service has chosen a lesson; many methods check this
        // first.
        return service != null && service.currentLesson != null ? service.currentLesson : null;
    }

    public void togglePlay() {
        if (service != null) {
            service.togglePlay();
        }
    }

    public void playNext() {
        // The UI is refreshed only when the service actually moved to another lesson. At either
        // end it reports through onLastLessonReached or onFirstLessonReached instead.
        if (service != null && service.playNext()) {
            refreshVideoVisibility();
            updateMediaHint();
        }
    }

    public void playPrev() {
        if (service != null && service.playPrev()) {
            refreshVideoVisibility();
            updateMediaHint();
        }
    }

    public void toggleRepeatMode() {
        // Flips between 2 and 1, stores the choice, then flashes the hint in the footer.
        if (repeatMode == 2) {
            repeatMode = 1;
        } else {
            repeatMode = 2;
        }
        MultimediaPrefs.setAudioRepeatMode(repeatMode);
        updateRepeatButton();
        showRepeatHint();
    }

    public void togglePlaylist() {
        PlaylistFragment playlistFrag = findPlaylistFragment();
        if (playlistFrag == null && getCurrentLesson() != null && service != null) {
            // Opens the list with the playing lesson selected, as a zero-based index; a second
            // toggle closes it.
            PlaylistFragment newFrag = PlaylistFragment.newInstance(course, book, service.currentLessonNo - 1);
            newFrag.setListener(this);
            createTransaction().add(R.id.frag_container_multimedia_playlist, newFrag, "FRAG_MULTIMEDIA_PLAYLIST")
                    .commitAllowingStateLoss();
        } else if (playlistFrag != null) {
            removePlaylist(playlistFrag);
        }
    }

    public void hidePlaylist() {
        PlaylistFragment playlistFrag = findPlaylistFragment();
        if (playlistFrag != null) {
            removePlaylist(playlistFrag);
        }
    }

    @Override
    public void onReloadLesson() {
        loadCurrentLesson();
    }

    /**
     * Blurs the cover off the main thread and stores the result in the data fragment for reuse
     * after recreation; a null result leaves the blur layer untouched.
     */
    class BlurBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return BitmapUtil.blur(params[0], 3, 2);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBlurred(bitmap);
        }

        private void showBlurred(Bitmap blurredBmp) {
            if (blurredBmp != null) {
                getDataFragment().setCoverBitmap(blurredBmp);

                blurView.setImageBitmap(blurredBmp);
            }
        }
    }

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without a course id or lesson number, or for another course, are ignored.
            int cid = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int index = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);
            if (cid == -1 || course == null || cid != course.id) return;
            if (index == -1) return;

            int requestCode = -1;
            // Each action string becomes a request code, which then selects the lesson state and
            // the video fragment notice. For example lesson_download_ok gives code 4: progress
            // 100, state 3, then onLessonDownloaded. An unknown action keeps code -1, so only the
            // final onLessonDownloadDone runs.
            switch (action) {
                case "lesson_download_stop":
                    requestCode = 1;
                    break;
                case "lesson_download_wait":
                    requestCode = 5;
                    break;
                case "lesson_download_error":
                    requestCode = 2;
                    break;
                case "lesson_download_start":
                    requestCode = 0;
                    break;
                case "lesson_download_update_progress":
                    requestCode = 3;
                    break;
                case "lesson_download_ok":
                    requestCode = 4;
                    break;
                default:
                    break;
            }
            switch (requestCode) {
                case 0:
                    updateLessonState(index, 1);
                    onLessonDownloadStarted(index);
                    break;
                case 1:
                    updateLessonState(index, 2);
                    onLessonDownloadStopped(index);
                    break;
                case 2:
                    updateLessonState(index, 5);
                    onLessonDownloadStopped(index);
                    break;
                case 3: {
                    // A missing progress extra counts as 0.
                    int progress = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    updateLessonProgress(index, progress);
                    break;
                }
                case 4:
                    updateLessonProgress(index, 100);
                    updateLessonState(index, 3);
                    onLessonDownloaded(index);
                    break;
                case 5:
                    updateLessonState(index, 4);
                    onLessonDownloadStarted(index);
                    break;
                default:
                    break;
            }
            // Runs for every accepted broadcast, whatever its action.
            onLessonDownloadDone(index);
        }
    }

    private class FooterHideRunnable implements Runnable {
        @Override
        public void run() {
            // Posted three seconds after showRepeatHint, it slides the hint back out.
            hideFooterAnimator.start();
        }
    }

    class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final String cacheKey;
        private final String url;

        public CoverLoadTask(String cacheKey, String url) {
            this.cacheKey = cacheKey;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The params are unused. The task only reads the memory cache off the main thread and
            // falls back to the network in onLoaded.
            return MyApplication.instance.memoryCache.get(cacheKey);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onLoaded(bitmap);
        }

        private void onLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                // A memory cache hit is promoted into appCache, so the next loadCoverBackground
                // finds it without a task.
                MyApplication.instance.appCache.put(cacheKey, bitmap);
                if (backgroundView != null) {
                    backgroundView.setImage(bitmap);
                }
                blurAndShowBackground(bitmap);
            } else {
                load(url, cacheKey);
            }
        }

        private void load(String url, final String cacheKey) {
            // Width and height of 0 tell Volley to decode the image at full size. A success fills
            // both caches and shows the image and its blur, and an error falls back to the bundled
            // background.
            ImageRequest request = new ImageRequest(url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            MyApplication.instance.appCache.put(cacheKey, response);
                            MyApplication.instance.memoryCache.put(cacheKey, response);
                            if (backgroundView != null) {
                                backgroundView.setImage(response);
                            }

                            blurAndShowBackground(response);
                        }
                    },
                    0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showDefaultBackground();
                        }
                    }
            );
            MyApplication.instance.volleyQueue.add(request);
        }
    }
}
