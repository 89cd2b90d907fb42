/*
 * Plays one video from a PDF page full-screen in landscape, with subtitles, a control toolbar and
 * download status. The video view comes from the bound PDFMediaService. Once the service connects,
 * the view goes into the container and its data source is chosen: a local file if it exists,
 * otherwise the network URI. Subtitle loading starts 500 ms later. The ControlFragment toolbar
 * reports play, seek, subtitle and download actions back through listener callbacks. A handler
 * polls playback progress every 500 ms. Subtitle download and parse tasks are kept in a
 * ViewerDataFragment so they can be reattached after recreation, and playback state is broadcast
 * on exit.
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
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.ecnup.app.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.download.AudioDownloadTask;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.StorageException;
import com.bravano.vvportal.listener.VideoSizeChangeListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.viewer.audio.ControlFragment;
import com.bravano.vvportal.viewer.fragment.ViewerDataFragment;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.video.Subtitle;
import com.bravano.vvportal.viewer.video.SubtitleSyncTask;
import com.bravano.vvportal.viewer.video.VideoLoadTask;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the listener for the media player, the toolbar, the gesture view and the subtitle
 * download, parse and sync tasks, so every callback changes the same fields below.
 */
public class PDFVideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, AudioDownloadTask.AudioDownloadListener, VideoSizeChangeListener, ControlFragment.ControlListener, SubtitleSyncTask.SubtitleListener, VideoLoadTask.VideoLoadListener, FullScreenVideoView.GestureListener {

    private ControlFragment controlFragment;
    private FragmentManager fragmentManager;
    /**
     * Owns the video view; stays null until MediaConnection.onServiceConnected runs, so code that
     * touches videoView must wait for it.
     */
    private PDFMediaService mediaService;
    private MediaConnection mediaConnection;
    private Handler handler;
    private ToolbarHider toolbarHider;
    private ProgressUpdater progressUpdater;
    private ExecutorService executor;
    private RelativeLayout videoContainer;
    private FullScreenVideoView videoView;
    private TextView subtitleText;
    private View subtitleLayout;
    private ImageView firstImage;
    private float btnVideoCtrlSize;
    /**
     * Upper bound of the toolbar seek bar from resources; positions are scaled between
     * milliseconds and this range.
     */
    public int seekBarMax;

    //intent params
    private String subtitleUrl;
    /**
     * Subtitles are used only when this is 1 and subtitleUrl is non-empty, except that
     * loadSubtitles also accepts any non-zero value.
     */
    private int hasSubtitle;
    private int bookId;
    private int mediaId;

    /**
     * Holds the subtitle download and parse tasks across activity recreation;
     * onRestoreInstanceState and prepareSubtitles read them back from here.
     */
    private ViewerDataFragment dataFragment;
    private VideoLoadTask subtitleLoadTask;
    private AudioDownloadTask videoDownloadTask;

    /**
     * Receives the service binder; the video view can only be set up here, because it belongs to
     * the service.
     */
    class MediaConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PDFMediaService.MediaBinder binder = (PDFMediaService.MediaBinder) service;
            mediaService = binder.getService();

            setupVideoView();

            // Subtitle preparation is delayed 500 ms after the view is set up, rather than run
            // right after connection.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareSubtitles();
                }
            }, 500);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Periodic tick that pushes buffered and played progress to the toolbar and reposts itself
     * every 500 ms.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            //滚动条
            int bufferingPercentage = videoView.getBufferPercentage() * 1000;
            controlFragment.setSecondaryProgress(bufferingPercentage);

            int currentPosition = videoView.getCurrentPosition();
            // The player reports 0 before preparation or after suspend; the last known position is
            // used then, so the bar does not jump back to the start.
            if (currentPosition == 0) {
                currentPosition = PDFVideoActivity.this.currentPosition;
            }

            int progress = 0;
            // Skips scaling while the duration is still unknown (0), which avoids dividing by it;
            // the progress stays 0.
            if (duration != 0) {
                progress = CourseViewHelper.scaleProgress(currentPosition, duration, seekBarMax);
            }
            controlFragment.setProgress(progress);

            // Reposting stops once both the buffer and the playback values reach seekBarMax;
            // otherwise the tick keeps rescheduling itself.
            if (bufferingPercentage < seekBarMax || progress < seekBarMax) {
                handler.postDelayed(this, 500);
            }
        }
    }

    /**
     * Posted with a delay by scheduleToolbarHide; it is cancelled when a gesture starts and on
     * destroy.
     */
    class ToolbarHider implements Runnable {

        @Override
        public void run() {
            hideControlFragment();
        }
    }

    //videoView
    private String imageLocalPath;
    private String imageUrl;
    private String videoLocalPath;
    private String videoNetPath;

    private int linkId;
    /**
     * 1 means playing and 2 means paused; startPlayback and pausePlayback are the only methods
     * that set it, and 2 is the default when no state is given.
     */
    private int playState;
    /**
     * Last known playback position in milliseconds; it is saved, restored, broadcast on exit and
     * used to resume after preparation or resume.
     */
    private int currentPosition;
    public int duration;
    /**
     * Download state shown on the toolbar. The receiver maps broadcasts to it: 1 downloading, 2
     * stopped, 3 done, 4 waiting, 5 error, 0 unknown.
     */
    private int fileStatus;
    private boolean hasWindowFocus;
    private boolean toolbarShown;
    /**
     * Set in onPause when the video was playing, so that the next gain of window focus restarts
     * playback once.
     */
    private boolean restorePlayVideo;
    private boolean zoomEnabled;
    private boolean offlineRead;
    private DownloadReceiver downloadReceiver;
    public boolean subtitleOn;
    /**
     * Seek-bar value given by the toolbar through setPendingSeekPosition; onSeekFinished turns it
     * into the seek target.
     */
    private int pendingSeekPosition;
    private boolean subtitleMoved;
    private boolean usingNetworkVideo;
    /**
     * Guards prepareVideoSource so the data source is set only once. It survives recreation and is
     * cleared only by stopVideoPlayback.
     */
    private boolean dataSourceSet;
    private FileStatusTask fileStatusTask;
    private ArrayList<Subtitle> subtitleData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and locks the orientation to sensor landscape before any view is
        // bound.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pdf_video);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The service is bound first; its callback can only arrive after onCreate returns, by
        // which time the extras, fragments and views it uses are ready.
        bindMediaService();
        registerDownloadReceiver();
        readIntentExtras(savedInstanceState);
        initDataFragment();
        initControlFragment();
        bindViews();
    }

    private void bindViews() {
        videoContainer = findViewById(R.id.pdf_video);
        subtitleText = findViewById(R.id.tv_video_subtitle);
        subtitleLayout = findViewById(R.id.rl_video_subtitle);
        firstImage = findViewById(R.id.iv_video_first_image);
    }

    public ViewerDataFragment getDataFragment() {
        return dataFragment;
    }

    /**
     * Shows the poster image and attaches the service's video view. It then sets the data source,
     * resumes playback if needed, and starts the file-status query.
     */
    private void setupVideoView() {
        // Uses the cached poster when the file exists; otherwise it fetches the poster from
        // imageUrl and caches it to the same path.
        if (!TextUtils.isEmpty(imageLocalPath)) {
            File file = new File(imageLocalPath);
            if (file.exists()) {
                firstImage.setImageURI(Uri.fromFile(file));
            } else {
                loadFirstImage();
            }
        }
        // Hides the poster when the video is already playing or has a saved position, so the
        // poster does not cover a resumed frame.
        if (playState == 1 || currentPosition > 0) {
            firstImage.setVisibility(View.INVISIBLE);
        }

        if (mediaService != null) {
            videoView = mediaService.getVideoView();

            if (videoView != null) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoView.setLayoutParams(lp);
                // The view is inserted at index 0 so the subtitle layer and the poster in the same
                // container stay drawn above it.
                videoContainer.addView(videoView, 0);
                videoView.setKeepScreenOn(true);
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setFSVVGestureListener(this);
                videoView.setVideoSizeChangeListener(this);

                prepareVideoSource();
                // The window may have had its focus before the service connected.
                if (playState == 1 && hasWindowFocus) {
                    startPlayback();
                }
                updateFileStatus();
                startFileStatusTask();

                //加载字幕图层
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (subtitleOn) {
                            showSubtitleLayer();
                        } else {
                            hideSubtitleLayer();
                        }
                    }
                }, 500);
            }
        }
    }

    private void loadFirstImage() {
        // Volley request for the poster. Max width and height of 0 ask for no downscaling, and
        // errors are ignored, so the poster simply stays empty.
        ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                cacheFirstImage(imageLocalPath, bitmap);
                firstImage.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        MyApplication.instance.volleyQueue.add(imageRequest);
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 on the shared cached executor. It is skipped when
     * the path is empty, the bitmap is null or the SD card is not mounted.
     */
    private void cacheFirstImage(final String path, final Bitmap bitmap) {
        if (!TextUtils.isEmpty(path)) {
            MyApplication.instance.cachedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null && CacheFileUtil.isSdCardMounted()) {
                        File file = new File(path);

                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file.getAbsolutePath());
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.flush();
                        } catch (IOException e) {
                            ErrorLogger.log(e);
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Cancels any earlier query first, so only one file-status task is running at a time.
     */
    private void startFileStatusTask() {
        cancelFileStatusTask();

        fileStatusTask = new FileStatusTask();
        fileStatusTask.executeOnExecutor(MyApplication.instance.cachedExecutor);
    }

    private void cancelFileStatusTask() {
        if (fileStatusTask != null) {
            fileStatusTask.cancel(true);
            fileStatusTask = null;
        }
    }

    /**
     * Reads the media file's download state from the database off the main thread, then shows it
     * on the toolbar.
     */
    private class FileStatusTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A failed lookup is logged and leaves fileStatus unchanged; onPostExecute still
                // pushes the current value.
                fileStatus = BookDao2.getInstance().getMediaFileState(bookId, mediaId);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips the toolbar update when the activity was destroyed while the query ran.
            if (!isDestroyed()) {
                updateFileStatus();
            }
        }
    }

    /**
     * Sets up the handler, runnables and executor, and reads the launch extras. Playback state
     * comes from the saved bundle when there is one, otherwise from the intent.
     */
    private void readIntentExtras(Bundle savedInstanceState) {
        subtitleOn = MultimediaPrefs.isSubtitleOn();

        fragmentManager = getFragmentManager();
        seekBarMax = getResources().getInteger(R.integer.seek_bar_max);
        btnVideoCtrlSize = getResources().getDimension(R.dimen.btn_video_ctrl_size);
        handler = new Handler();
        toolbarHider = new ToolbarHider();
        progressUpdater = new ProgressUpdater();
        executor = Executors.newCachedThreadPool();

        //read args
        Intent intent = getIntent();
        hasSubtitle = intent.getIntExtra("KEY_HAS_SUBTITLE", 0);
        subtitleUrl = intent.getStringExtra("KEY_SUBTITLE_URL");
        bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
        offlineRead = intent.getBooleanExtra("KEY_OFFLINE_READ", false);
        mediaId = intent.getIntExtra("KEY_MEDIA_ID", -1);
        linkId = intent.getIntExtra("KEY_LINK_ID", -1);
        imageUrl = intent.getStringExtra("KEY_IMAGE_URL");
        imageLocalPath = intent.getStringExtra("KEY_IMAGE_LOCAL_PATH");
        zoomEnabled = intent.getBooleanExtra("KEY_PDF_VIDEO_ZOOM", false);
        videoLocalPath = intent.getStringExtra("KEY_VIDEO_LOCAL_PATH");
        videoNetPath = intent.getStringExtra("KEY_VIDEO_NTE_PATH");

        if (savedInstanceState != null) {
            toolbarShown = savedInstanceState.getBoolean("KEY_TOOLBAR_SHOW", true);
            subtitleData = (ArrayList<Subtitle>) savedInstanceState.getSerializable("KEY_SUBTITLE_DATA");
            playState = savedInstanceState.getInt("KEY_PLAY_STATE", 2);
            currentPosition = savedInstanceState.getInt("KEY_CURRENT_POSITION", 0);
            fileStatus = savedInstanceState.getInt("KEY_FILE_STATUS", 0);
            restorePlayVideo = savedInstanceState.getBoolean("KEY_RESTORE_PLAY_VIDEO", false);
            // Duration is restored only from the saved state; on a fresh launch it stays 0 until
            // onPrepared reads it from the player.
            duration = savedInstanceState.getInt("KEY_DURATION");
            dataSourceSet = savedInstanceState.getBoolean("KEY_IS_SET_DATA_SOURCE");
        } else {
            toolbarShown = true;
            subtitleData = null;
            playState = intent.getIntExtra("KEY_PLAY_STATE", 2);
            currentPosition = intent.getIntExtra("KEY_CURRENT_MEDIA_POSITION", 0);
            fileStatus = intent.getIntExtra("KEY_FILE_STATUS", 0);
            dataSourceSet = intent.getBooleanExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", false);
        }
    }

    private void initDataFragment() {
        // Reuses the data fragment left by an earlier instance under the same tag, so its tasks
        // survive rotation.
        dataFragment = (ViewerDataFragment) fragmentManager.findFragmentByTag("frag_viewer_data_video");

        if (dataFragment == null) {
            dataFragment = new ViewerDataFragment();
            fragmentManager.beginTransaction().add(dataFragment, "frag_viewer_data_video").commit();
        }
    }

    /**
     * Finds an existing video toolbar after recreation; a new one is created only when none is
     * found, and the listener is reattached in both cases.
     */
    private void initControlFragment() {
        controlFragment = CourseViewHelper.findVideoToolbar(fragmentManager);

        FragmentTransaction ft = FragmentNavigator.createAlphaTransaction(fragmentManager);
        if (controlFragment == null) {
            controlFragment = ControlFragment.newInstance(true, zoomEnabled);
            CourseViewHelper.addVideoToolbar(ft, controlFragment);
        }

        controlFragment.setControlListener(this);
    }

    private void bindMediaService() {
        mediaConnection = new MediaConnection();
        bindService(new Intent(PDFVideoActivity.this, PDFMediaService.class), mediaConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Listens for lesson download state, whole-book download stop, and pause/stop requests for
     * this link from other pages.
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lesson_download_wait");
        intentFilter.addAction("lesson_download_start");
        intentFilter.addAction("lesson_download_stop");
        intentFilter.addAction("lesson_download_update_progress");
        intentFilter.addAction("download_stop");
        intentFilter.addAction("lesson_download_error");
        intentFilter.addAction("lesson_download_ok");
        intentFilter.addAction("pdf_fullscreen_video_pause");
        intentFilter.addAction("pdf_fullscreen_video_stop");
        BroadcastUtil.registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        hasWindowFocus = hasFocus;

        // Starts playback directly when the state says playing and both focus and the view are
        // present; this covers focus arriving after the view exists.
        if (playState == 1 && hasWindowFocus && videoView != null) {
            firstImage.setVisibility(View.INVISIBLE);
            videoView.start();
        }

        // Restarts playback paused by onPause. The flag is cleared first, so this happens once per
        // pause.
        if (restorePlayVideo && hasWindowFocus) {
            restorePlayVideo = false;
            startPlayback();
            updateControlState();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reattaches this instance as listener of the tasks kept in the data fragment, so their
        // results reach the new activity.
        subtitleLoadTask = getDataFragment().getVideoLoadTask();
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(this);
        }

        videoDownloadTask = getDataFragment().getDownloadTask();
        if (videoDownloadTask != null) {
            videoDownloadTask.setListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("KEY_TOOLBAR_SHOW", toolbarShown);
        outState.putInt("KEY_CURRENT_POSITION", currentPosition);
        outState.putInt("KEY_FILE_STATUS", fileStatus);
        outState.putInt("KEY_PLAY_STATE", playState);
        outState.putSerializable("KEY_SUBTITLE_DATA", subtitleData);
        outState.putBoolean("KEY_RESTORE_PLAY_VIDEO", restorePlayVideo);
        outState.putInt("KEY_DURATION", duration);
        outState.putBoolean("KEY_IS_SET_DATA_SOURCE", dataSourceSet);

        // Detaches the task listeners so a task finishing after this point does not call back into
        // this instance.
        clearTaskListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-applies immersive mode every time the activity returns to the foreground.
        ScreenUtils.setImmersive(getWindow().getDecorView());

        if (videoView != null) {
            // Resumes the view suspended in onPause.
            videoView.resume();
        }

        // the video view only exists once the media service is connected
        if (videoView != null && currentPosition != 0) {
            videoView.seekTo(currentPosition);
        }

        // Picks up any task results that finished while detached, and restarts the 500 ms progress
        // polling.
        reattachTaskListeners();
        schedulePositionUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position is taken before pausing; a 0 reading keeps the earlier value instead of
        // overwriting it.
        int timeLine = videoView != null ? videoView.getCurrentPosition() : 0;

        if (timeLine != 0) {
            currentPosition = timeLine;
        }

        // Pauses a playing video but remembers to restart it when window focus returns.
        if (playState == 1 && videoView != null) {
            restorePlayVideo = true;
            pausePlayback();
            updateControlState();
        }

        cancelPositionUpdate();

        if (videoView != null) {
            videoView.suspend();
        }
    }

    /**
     * Unbinds the service, unregisters the receiver, and drops every pending handler callback,
     * including the progress tick, toolbar hider and delayed setup runnables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMediaService();

        BroadcastUtil.unregisterReceiver(downloadReceiver);
        handler.removeCallbacksAndMessages(null);
        cancelFileStatusTask();

        // The view belongs to the service, so it is detached from this layout to avoid keeping
        // this activity's hierarchy alive.
        if (videoView != null && videoView.getParent() != null) {
            videoContainer.removeView(videoView);
        }

        videoView = null;
    }

    private void unbindMediaService() {
        unbindService(mediaConnection);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Pops the fragment back stack first; the page is closed only when the back stack is empty.
     */
    private void handleBackPress() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            closeVideoPage();
        } else {
            super.onBackPressed();
        }
    }

    private void closeVideoPage() {
        super.onBackPressed();
        finishVideoPage();
    }

    /**
     * Detaches the shared view and broadcasts the play state, link, position and toolbar
     * visibility so the PDF page can continue from here. Then it cancels the subtitle tasks and
     * clears the book cache.
     */
    private void finishVideoPage() {
        if (videoView != null) {
            videoContainer.removeView(videoView);
            clearVideoListeners();
        }

        Intent intent = new Intent("com.bravano.vvportal.viewer.exist.fullscreen.video");
        intent.putExtra("KEY_MEDIA_PLAY_STATE", playState);
        intent.putExtra("KEY_MEDIA_LINK_ID", linkId);
        intent.putExtra("KEY_MEDIA_PLAY_POSITION", currentPosition);
        intent.putExtra("KEY_MEDIA_SHOW_TOOL_BAR", toolbarShown);
        BroadcastUtil.sendBroadcast(intent);

        clearTaskListeners();
        if (videoDownloadTask != null) {
            videoDownloadTask.cancel(true);
            releaseDownloadTask();
        }
        if (subtitleLoadTask != null) {
            subtitleLoadTask.cancel(true);
            releaseSubtitleTask();
        }
        BookManager.getInstance().clearBookCache(bookId);
    }

    /**
     * Clears every listener this activity set on the shared view, so it no longer calls back into
     * a closed page.
     */
    private void clearVideoListeners() {
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setFSVVGestureListener(null);
        videoView.setVideoSizeChangeListener(null);
    }

    @Override
    public void onDownloadSuccess(int bookId, String url) {
        releaseDownloadTask();

        // Only the subtitle file is downloaded through this listener. A matching URL starts the
        // parse task, and the task is stored in the data fragment.
        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1 && subtitleUrl.equals(url)) {
            subtitleLoadTask = (VideoLoadTask) new VideoLoadTask(bookId, url, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
            getDataFragment().setVideoLoadTask(subtitleLoadTask);
        }
    }

    @Override
    public void onDownloadFailed(int bookId, String url) {
        releaseDownloadTask();
    }

    @Override
    public void onSubtitlesLoaded(int bookId, String url, ArrayList<Subtitle> data) {
        releaseSubtitleTask();
        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1
                && bookId == this.bookId && subtitleUrl.equals(url) && data != null && !data.isEmpty()) {
            subtitleData = data;
            loadSubtitles();
        }
    }

    @Override
    public void setPendingSeekPosition(int args) {
        pendingSeekPosition = args;
    }

    @Override
    public void onSubtitleChanged(Subtitle s) {
        showSubtitleLine(s);
    }

    @Override
    public void onSubtitleSlide() {
        // Moves the subtitle layer up by the video view's top offset; it snaps when the toolbar is
        // shown and animates for 300 ms otherwise.
        float offset = videoView.getY();
        if (toolbarShown) {
            subtitleLayout.setTranslationY(-offset);
            adjustSubtitlePosition(true);
        } else {
            ObjectAnimator.ofFloat(subtitleLayout, "translationY", 0, -offset).setDuration(300).start();
        }
    }

    @Override
    public void onCloseClicked() {
        closeVideoPage();
    }

    /**
     * Toggles between pausing and resuming the download. If downloading (1), it goes to stopped
     * (2) and the lesson is set to wait; otherwise it becomes downloading (1), the download
     * resumes, and the shown progress is cleared.
     */
    @Override
    public void onDownloadClicked() {
        if (fileStatus == 1) {
            fileStatus = 2;
            DownloadManager.getInstance().waitLessonAsync(bookId, mediaId);
        } else {
            fileStatus = 1;
            DownloadManager.getInstance().queueResume(bookId, offlineRead, mediaId);
            resetControls();
        }
        updateFileStatus();
    }

    @Override
    public void onBackClicked() {
        handleBackPress();
    }

    @Override
    public void onSettingsClicked() {

    }

    @Override
    public void onPlayToggle() {
        if (playState == 1) {
            pausePlayback();
        } else {
            startPlayback();
        }

        refreshControls();
    }

    @Override
    public void onSubtitleToggle() {
        if (subtitleOn) {
            subtitleOn = false;
            controlFragment.showSubtitleDisabled();
            hideSubtitleLayer();
        } else {
            subtitleOn = true;
            controlFragment.showSubtitleEnabled();
            showSubtitleLayer();
            prepareSubtitles();
        }

        MultimediaPrefs.setSubtitleEnableSilently(subtitleOn);

        refreshControls();
    }

    @Override
    public void onTouchCenter() {
        toggleToolbar();

        scheduleToolbarHide(false);
    }

    @Override
    public void onGestureStart() {
        cancelToolbarHide();
    }

    @Override
    public void onGestureIdle() {

    }

    @Override
    public void onFullscreenChange() {

    }

    /**
     * Converts the seek-bar value to milliseconds while dragging and resyncs the shown subtitle to
     * that time.
     */
    @Override
    public void onSeekChanged(int progress, boolean changed) {
        currentPosition = CourseViewHelper.scaleProgress(progress, seekBarMax, duration);
        loadSubtitles();
    }

    @Override
    public void onSeekFinished() {
        scheduleToolbarHide(false);

        // Seeking needs a known duration. The target comes from pendingSeekPosition, not from the
        // last onSeekChanged value, and the data source is ensured before seekTo.
        if (duration != 0) {
            currentPosition = CourseViewHelper.scaleProgress(pendingSeekPosition, seekBarMax, duration);
            prepareVideoSource();
            videoView.seekTo(currentPosition);
        }

        // Resumes playback only when it was playing before the seek.
        if (playState == 1) {
            startPlayback();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        pausePlayback();
        updateControlState();
        resetPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Duration is known only once the player is prepared; until then, progress scaling and
        // seek handling are skipped.
        duration = videoView.getDuration();
        int progress = CourseViewHelper.scaleProgress(currentPosition, duration, seekBarMax);
        controlFragment.setProgress(progress);

        // Resumes at the saved position only when there is one, the window has focus and the state
        // says playing.
        if (currentPosition != 0 && hasWindowFocus && playState == 1) {
            videoView.seekTo(currentPosition);
            startPlayback();
        }

        refreshControls();
        setControlDuration();
        schedulePositionUpdate();
    }

    /**
     * Ensures a data source before pausing, sets the paused state and stops the progress tick.
     */
    private void pausePlayback() {
        prepareVideoSource();
        videoView.pause();
        playState = 2;
        cancelPositionUpdate();
    }

    private void startPlayback() {
        prepareVideoSource();
        firstImage.setVisibility(View.INVISIBLE);
        videoView.start();

        // A position equal to the duration means the video ended, so it is rewound to 0 right
        // after start.
        if (currentPosition == duration) {
            resetPlayback();
        }

        playState = 1;
        schedulePositionUpdate();
    }

    /**
     * Prefers the local file when its path exists on disk, otherwise streams videoNetPath.
     * usingNetworkVideo records which one was chosen.
     */
    private void prepareVideoSource() {
        if (!dataSourceSet) {
            if (!TextUtils.isEmpty(videoLocalPath) && new File(videoLocalPath).exists()) {
                videoView.setVideoPath(videoLocalPath);
                usingNetworkVideo = false;
            } else {
                videoView.setVideoURI(Uri.parse(videoNetPath));
                usingNetworkVideo = true;
            }

            dataSourceSet = true;
        }
    }

    private void resetPlayback() {
        prepareVideoSource();
        currentPosition = 0;
        videoView.seekTo(currentPosition);
        controlFragment.resetProgress();
    }

    private void loadSubtitles() {
        if (subtitleOn && !TextUtils.isEmpty(subtitleUrl) && hasSubtitle != 0) {
            // Finds the subtitle for currentPosition on this activity's thread pool; the result
            // comes back through onSubtitleChanged.
            new SubtitleSyncTask(subtitleData, currentPosition, this).executeOnExecutor(executor);
        }
    }

    /**
     * Removes any queued tick before posting, so repeated calls never run two progress loops at
     * once.
     */
    private void schedulePositionUpdate() {
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 500);
    }

    private void cancelPositionUpdate() {
        handler.removeCallbacks(progressUpdater);
    }

    private void refreshControls() {
        // Updates the play/pause button and clears any pending auto-hide; with the false flag no
        // new hide is queued.
        updateControlState();
        scheduleToolbarHide(false);
    }

    private void updateControlState() {
        if (playState == 1) {
            controlFragment.showPlayingState();
        } else {
            controlFragment.showPausedState();
        }
    }

    private void resetControls() {
        if (controlFragment != null) {
            controlFragment.clearDownloadProgress();
        }
    }

    private void cancelToolbarHide() {
        handler.removeCallbacks(toolbarHider);
    }

    private void showSubtitleLine(Subtitle subtitle) {
        // A null subtitle clears the text, so no caption remains on screen between timed lines.
        if (subtitle != null) {
            subtitleText.setText(subtitle.text);
        } else {
            subtitleText.setText("");
        }
    }

    private void hideSubtitleLayer() {
        subtitleLayout.setVisibility(View.INVISIBLE);
    }

    private void showSubtitleLayer() {
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void updateFileStatus() {
        if (controlFragment != null) {
            controlFragment.setFileStatus(fileStatus);
        }
    }

    /**
     * Returns the new visibility after toggling.
     */
    private boolean toggleToolbar() {
        if (toolbarShown) {
            hideControlFragment();
        } else {
            showControlFragment();
        }
        return toolbarShown;
    }

    /**
     * Hides with an alpha transaction committed with state loss allowed, so it can run from
     * delayed runnables after state is saved. Then the subtitle lowers back.
     */
    private void hideControlFragment() {
        if (controlFragment != null) {
            toolbarShown = false;

            FragmentTransaction fragmentTransaction = FragmentNavigator.createAlphaTransaction(fragmentManager);
            fragmentTransaction.hide(controlFragment);
            fragmentTransaction.commitAllowingStateLoss();

            adjustSubtitlePosition(false);
        }
    }

    private void showControlFragment() {
        if (controlFragment != null) {
            toolbarShown = true;

            FragmentTransaction fragmentTransaction = FragmentNavigator.createAlphaTransaction(fragmentManager);
            fragmentTransaction.show(controlFragment);
            fragmentTransaction.commitAllowingStateLoss();

            adjustSubtitlePosition(true);
        }
    }

    /**
     * When the toolbar appears and the subtitle bottom lies within btnVideoCtrlSize of the screen
     * bottom, or is not laid out yet (0), the subtitle is raised by that size. For example, a
     * screen of 1080, a bottom of 1000 and a size of 120 give a gap of 80, which is less than 120,
     * so it is raised. Hiding the toolbar moves it back only if it was raised.
     */
    private void adjustSubtitlePosition(boolean controlShown) {
        int bottom = subtitleLayout.getBottom();
        int screenHeight = DisplayUtil.getScreenHeight();

        if (controlShown) {
            if (bottom == 0 || (screenHeight - bottom) < (btnVideoCtrlSize)) {
                float offset = subtitleLayout.getTranslationY();
                ObjectAnimator.ofFloat(subtitleLayout, "translationY", offset, -btnVideoCtrlSize).setDuration(300).start();
                subtitleMoved = true;
            }
        } else {
            if (subtitleMoved) {
                slideSubtitleOut();
                subtitleMoved = false;
            }
        }
    }

    private void slideSubtitleOut() {
        // Returns the subtitle to the offset of the video view's top edge, the same offset
        // onSubtitleSlide uses, animated over 300 ms.
        float offset = videoView.getY();
        ObjectAnimator.ofFloat(subtitleLayout, "translationY", subtitleLayout.getTranslationY(), -offset).setDuration(300).start();
    }

    /**
     * Always removes the pending hider; a new 5-second hide is queued only when force is true.
     */
    private void scheduleToolbarHide(boolean force) {
        handler.removeCallbacks(toolbarHider);
        if (force) {
            handler.postDelayed(toolbarHider, 5000);
        }
    }

    /**
     * Shows the subtitle button only for videos with subtitles. When subtitles are on, it reuses
     * parsed data, downloads the file if it is not cached, or parses the cached file. An existing
     * task is not started twice.
     */
    private void prepareSubtitles() {
        if (!TextUtils.isEmpty(subtitleUrl) && hasSubtitle == 1) {
            controlFragment.showSubtitleButton();

            if (subtitleOn) {
                if (subtitleData != null && !subtitleData.isEmpty())
                    loadSubtitles();
                else {
                    try {
                        File file = CacheFileUtil.getFileWithExtension(bookId, subtitleUrl);
                        // A non-null file that is missing triggers the download. A null file falls
                        // through to the parse branch.
                        if (file != null && !file.exists()) {
                            if (videoDownloadTask == null) {
                                videoDownloadTask = (AudioDownloadTask) new AudioDownloadTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                                getDataFragment().setDownloadTask(videoDownloadTask);
                            }
                        } else if (subtitleLoadTask == null) {
                            subtitleLoadTask = (VideoLoadTask) new VideoLoadTask(bookId, subtitleUrl, this).executeOnExecutor(MyApplication.instance.cachedExecutor);
                            getDataFragment().setVideoLoadTask(subtitleLoadTask);
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            controlFragment.hideSubtitleButton();
        }
    }

    /**
     * Drops both references, the field and the copy in the data fragment, so a later
     * prepareSubtitles may start a new task.
     */
    private void releaseSubtitleTask() {
        getDataFragment().setVideoLoadTask(null);
        subtitleLoadTask = null;
    }

    private void releaseDownloadTask() {
        getDataFragment().setDownloadTask(null);
        videoDownloadTask = null;
    }

    /**
     * Re-listens to tasks kept across pause or recreation. A task that finished while detached
     * lost its callback, so it is released and prepareSubtitles runs again to load from the cache
     * or download again.
     */
    private void reattachTaskListeners() {
        boolean finished = false;
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(this);
            if (subtitleLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                releaseSubtitleTask();
                finished = true;
            }
        }

        if (videoDownloadTask != null) {
            videoDownloadTask.setListener(this);
            if (videoDownloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                releaseDownloadTask();
                finished = true;
            }
        }

        if (finished) {
            prepareSubtitles();
        }
    }

    private void clearTaskListeners() {
        if (subtitleLoadTask != null) {
            subtitleLoadTask.setListener(null);
        }

        if (videoDownloadTask != null) {
            videoDownloadTask.setListener(null);
        }
    }

    private void setControlDuration() {
        controlFragment.setDuration(videoView.getDuration());
    }

    /**
     * Handles download progress and state for this book and media, and pause or stop requests
     * aimed at this link id.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int downloadState;

            String action = intent.getAction();
            // Download broadcasts carry the book and media ids in these extras; only those
            // matching this page change the status.
            int lessonId = intent.getIntExtra("KEY_BOOK_ID", -1);
            int slideId = intent.getIntExtra("KEY_MEDIA_ID", -1);

            if ("lesson_download_update_progress".equals(action)) {

                if (lessonId == bookId && slideId == mediaId) {
                    float progress = intent.getFloatExtra("KEY_SINGLE_VIDEO_PROGRESS", 0);
                    showDownloadProgress(progress);
                }
            } else if ("download_stop".equals(action)) {

                // The whole-book stop uses a different extra. It marks this file as stopped unless
                // the file is already complete (3).
                int bookId = intent.getIntExtra("key_download_id", -1);
                if (bookId == PDFVideoActivity.this.bookId) {
                    if (fileStatus != 3) {
                        fileStatus = 2;
                        updateFileStatus();
                    }
                }
            } else if ("pdf_fullscreen_video_pause".equals(action)) {
                int paramLinkId = intent.getIntExtra("KEY_LINK_ID", -1);

                // Another page asks to pause or stop only the video with the same link id.
                if (linkId == paramLinkId) {
                    pausePlayback();
                }
            } else if ("pdf_fullscreen_video_stop".equals(action)) {
                int paramLinkId = intent.getIntExtra("KEY_LINK_ID", -1);

                if (linkId == paramLinkId) {
                    stopVideoPlayback();
                }
            } else if (lessonId == bookId && slideId == mediaId) {

                switch (action) {
                    case "lesson_download_start":
                        downloadState = 1;
                        break;
                    case "lesson_download_stop":
                        downloadState = 2;
                        break;
                    case "lesson_download_wait":
                        downloadState = 0;
                        break;
                    case "lesson_download_ok":
                        downloadState = 4;
                        break;
                    case "lesson_download_error":
                        downloadState = 3;
                        break;
                    default:
                        downloadState = -1;
                        break;
                }

                switch (downloadState) {
                    case 4:
                        fileStatus = 3;
                        showDownloadProgress(100);
                        break;
                    case 1:
                        fileStatus = 1;
                        break;
                    case 3:
                        fileStatus = 5;
                        break;
                    case 2:
                        fileStatus = 2;
                        break;
                    case 0:
                        fileStatus = 4;
                        break;
                    default:
                        fileStatus = 0;
                        break;
                }

                updateFileStatus();
            }
        }
    }

    /**
     * Pauses, then releases the player, and clears dataSourceSet so the next play sets the source
     * again.
     */
    private void stopVideoPlayback() {
        pausePlayback();
        updateControlState();
        if (videoView != null) {
            videoView.stopPlayback();
            dataSourceSet = false;
        }
    }

    /**
     * Caps the value at 100 and shows it as a whole percent, so 57.8 becomes "57%".
     */
    private void showDownloadProgress(final float progress) {
        if (controlFragment != null) {
            float scaledProgress = progress;
            if (scaledProgress > 100) {
                scaledProgress = 100;
            }
            controlFragment.setDownloadProgress(String.format("%d%%", (int) scaledProgress));
        }
    }
}
