/*
 * Shows a video embedded in a PDF page: a cover image with a centre play button, a video surface
 * and a bottom control bar that hides itself after a delay. init must run first; it builds the
 * views, creates the Handler and starts a background load of the cover. The media file name is
 * looked up on the app's cached executor, and results come back as Handler messages, so views are
 * only touched on the thread that called init. For full screen the video view is handed to the
 * BookActivity and a PDFVideoActivity is started; attachVideoView takes it back, with the play
 * position carried in seekPosition.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.statistic.ShareStatistics;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.PDFVideoActivity;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;
import com.bravano.vvportal.viewer.pdf.bitmap.ImageViewUtil;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;

import java.io.File;

/**
 * 小视频
 */
public class SmallVideoView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Handler.Callback, View.OnClickListener, FullScreenVideoView.GestureListener {

    /**
     * Set only by init; getViews, getVideoView and setupViews all depend on it, so none of them
     * may run earlier.
     */
    private Context context;

    /** 阅读activity */
    private BookActivity activity;

    /** 内部 Item 容器 */
    public RelativeLayout container;

    /** 布局 inflater */
    private LayoutInflater inflater;

    /** 视频 view */
    private FullScreenVideoView videoView;

    /** 封面图片 */
    private ImageView firstImage;

    /** 播放按钮 */
    private ImageView centerPlayButton;

    /** 全屏按钮 */
    private ImageView zoomButton;

    /** 底部框 */
    private RelativeLayout controlBar;

    /** 播放暂停按钮 */
    private ImageView playPauseButton;

    /** message handler */
    private Handler handler;

    /** 监听 */
    private LinkView.LinkListener linkEventListener;

    /** 播放信息 */
    private BookState page;

    /** 视频 item */
    private MediaItem mediaItem;

    /** 视频播放地址 */
    private String videoUrl;

    /** 视频在网络上路径 */
    private String videoNetPath;

    /** 视频在本地路径 */
    private String videoLocalPath;

    /** 封面图片网络路径 */
    private String imageUrl;

    /** 封面图片本地路径 */
    private String imageLocalPath;

    /** 文件名 */
    private String fileName;

    /** 播放位置(全屏切换时用到） */
    public int seekPosition;

    /** 媒體 id */
    private int mediaId;

    /** 播放状态 */
    private boolean playing;

    /** 图片是否存在 */
    private boolean imageExists;

    /** 是否双页 */
    private boolean doublePage;

    /** 是否放大模式 */
    private boolean zoomedPage;

    /** 是否打开了 vv 播放器全屏播放 */
    private boolean activityOpened;

    /** 视频已经prepared */
    private boolean prepared;

    /** 视频是否初始化过 */
    private boolean urlLoaded;

    /** message */
    private final int MSG_PLAY = 2;

    /**
     * Queued with CONTROL_HIDE_DELAY each time the bar is shown; handleMessage hides the bar only
     * if it is still visible.
     */
    private final int MSG_HIDE_CONTROLS = 3;

    /**
     * Carries the decoded cover Bitmap in msg.obj from the background decode to the handler
     * thread.
     */
    private final int MSG_SHOW_IMAGE = 4;

    /**
     * Passed to fetchVideoUrl by zoomToFullScreen; unlike the play message it is posted even when
     * nothing is playing.
     */
    private final int MSG_OPEN_FULL_SCREEN = 5;

    /** 静默时间 */
    private final int CONTROL_HIDE_DELAY = 3000;

    /**
     * Only stores the activity and registers it as the link listener; no child views exist until
     * init is called.
     */
    public SmallVideoView(BookActivity activity) {
        super(activity, null);
        this.activity = activity;
        setLinkEventListener(activity);
    }

    /** 获取视频资源地址 */
    private void fetchVideoUrl(final int msgWhat) {

        // The database lookup runs off the calling thread, and its result reaches the views only
        // through a handler message.
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the lookup throws, fileName keeps any value from an earlier call, and the
                    // next step continues only if it is non-empty.
                    fileName = BookDao2.getInstance().getMediaUrl(page.bookId, mediaId);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                try {
                    if (!TextUtils.isEmpty(fileName)) {

                        // Fills imageLocalPath, imageUrl and videoNetPath; if it throws, the catch
                        // below logs it and no message is sent.
                        setLocalPaths();

                        // A play request is dropped if pause ran while the lookup was in flight,
                        // because playing is then false; a full-screen request is always posted.
                        if (playing || msgWhat == MSG_OPEN_FULL_SCREEN) {
                            handler.sendMessage(handler.obtainMessage(msgWhat));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /** 显示图片 */
    private void showImage(Bitmap bitmap) {
        firstImage.setImageBitmap(bitmap);
    }

    /** 播放视频 */
    private void playVideo(String url, boolean isNetPath) {

        if (videoView == null) {
            return;
        }

        // The first call with a url sets the data source, and playback begins later in onPrepared.
        // Once urlLoaded is true, or when url is empty, it resumes from seekPosition instead.
        if (!TextUtils.isEmpty(url) && !urlLoaded) {
            videoUrl = url;

            if (isNetPath) {
                // Set before any network source is used; restoreIfPlaying reads this flag.
                MyApplication.instance.isPayPending = true;

                // When this returns true the stream is not started; stopPlayback resets urlLoaded
                // and playing, so the next play attempt starts over.
                if (NetworkApi.refreshCacheIfNeeded()) {
                    stopPlayback();
                    return;
                }
                videoView.setVideoURI(Uri.parse(videoUrl));
            } else {
                videoView.setVideoPath(videoUrl);
            }
            // Stays true until stopPlayback clears it, so repeated plays only seek and start.
            urlLoaded = true;
        } else {
            videoView.seekTo(seekPosition);
            videoView.start();
        }

        // false shows the pause image, since the video is now playing or about to play.
        setPlayIcon(false);

        //视频统计
        ShareStatistics.recordVideoPlay(
                page.bookId,
                page.book.companyId,
                mediaItem.sortIndex,
                page.currentPage,
                mediaId
        );
    }

    /** 设置播放按钮 */
    private void setPlayIcon(boolean toPlay) {

        // true shows the play image, false the pause image.
        if (toPlay) {
            playPauseButton.setImageResource(R.mipmap.viewer_btn_video_play);
        } else {
            playPauseButton.setImageResource(R.mipmap.viewer_btn_video_pause);
        }
    }

    /** 拿到第一张图片并显示 */
    private void getFirstImageUrlAndShow() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // 文件路径为空时先查询媒体路径
                    if (TextUtils.isEmpty(fileName)) {
                        // The name is cached in the field, so later fetchVideoUrl and play calls
                        // can reuse it; setLocalPaths then fills videoNetPath, and play skips the
                        // lookup.
                        fileName = BookDao2.getInstance().getMediaUrl(page.bookId, mediaId);
                    }

                    if (!TextUtils.isEmpty(fileName)) {

                        setLocalPaths();

                        float pW = page.pageW;
                        float pH = page.pageH;

                        float maxW;

                        // In two-page view without zoom each page gets half of pageW. For example,
                        // with pageW 1200 and mediaItem.right 0.5 the target width is 300 rather
                        // than 600.
                        if (doublePage && !zoomedPage) {
                            maxW = page.pageW / 2.0F;
                        } else {
                            maxW = pW;
                        }

                        // Recorded so reloadImageIfMissing retries only while the cover file is
                        // absent.
                        imageExists = new File(imageLocalPath).exists();

                        // Decodes only from the local cache path; imageUrl is not fetched here.
                        Bitmap bitmap = BitmapUtil.decodeSampledBitmap(imageLocalPath, (int) (maxW * mediaItem.right), (int) (pH * mediaItem.bottom));

                        // A null bitmap is still posted; handleMessage ignores it.
                        handler.sendMessage(handler.obtainMessage(MSG_SHOW_IMAGE, bitmap));
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    /** 初始化视频 view */
    private void getVideoView() {

        // A new view is made on each init. Index 0 keeps it beneath the cover, play button and bar
        // that come from the layout.
        videoView = new FullScreenVideoView(context);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        lp.addRule(CENTER_IN_PARENT);

        videoView.setLayoutParams(lp);

        container.addView(videoView, 0);
    }

    /** 获取view */
    private void getViews() {
        inflater = LayoutInflater.from(context);

        // Inflated without a parent; setupViews attaches it to this view.
        container = (RelativeLayout) inflater.inflate(R.layout.viewer_layout_small_video, null);

        // Must follow inflation, because the video view is added into container.
        getVideoView();

        firstImage = container.findViewById(R.id.iv_video_first_image);

        centerPlayButton = container.findViewById(R.id.vi_video_center_play);

        zoomButton = container.findViewById(R.id.iv_video_zoom_button);

        controlBar = container.findViewById(R.id.ll_video_bottom_bar);

        playPauseButton = container.findViewById(R.id.iv_video_play_pause_button);
    }

    /** 设置 view */
    private void setupViews() {
        Resources r = context.getResources();

        container.setBackgroundColor(r.getColor(R.color.viewer_video_background));

        //视频监听
        setVideoListeners();

        centerPlayButton.setOnClickListener(this);

        playPauseButton.setOnClickListener(this);

        zoomButton.setVisibility(View.VISIBLE);
        zoomButton.setOnClickListener(this);

        // Giving the bar its own listener lets it take taps itself; onClick has no case for it, so
        // such taps do nothing.
        controlBar.setOnClickListener(this);
        container.setOnClickListener(this);

        // Starts hidden; a tap on the container or on the video centre shows it.
        controlBar.setVisibility(View.INVISIBLE);

        addView(container);
    }

    /**
     * 本地图片路径和网络地址
     * 扩展名替换为 .jpg
     * */
    private void setLocalPaths() {
        // The cover name is the media name with its last extension replaced, e.g. clip.v1.mp4
        // becomes clip.v1.jpg. A name with no dot makes lastIndexOf return -1, so substring
        // throws.
        String tmpImageName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";

        // The cached cover is stored per book, under the file that CacheFileUtil.getHashedFile
        // gives for the name.
        imageLocalPath = CacheFileUtil.getHashedFile(page.bookId, tmpImageName).getAbsolutePath();

        // Both network addresses join the app's rootPath with the relative media file name.
        imageUrl = MyApplication.instance.appInfo.rootPath + "/" + tmpImageName;
        videoNetPath = MyApplication.instance.appInfo.rootPath + "/" + fileName;
    }

    private void zoomToFullScreen() {
        linkEventListener.onMediaZoom(mediaItem);

        // Until a lookup has filled videoNetPath, the name is fetched first and the full-screen
        // screen is opened from handleMessage.
        if (TextUtils.isEmpty(videoNetPath)) {
            fetchVideoUrl(MSG_OPEN_FULL_SCREEN);
        } else {
            startVideoActivity();
        }
    }

    /**
     * Detaches this view from the video view before it is handed over, so its callbacks no longer
     * change this view's state.
     */
    private void clearVideoListeners() {
        if (videoView != null) {
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setFSVVGestureListener(null);
        }
    }

    private void setVideoListeners() {
        if (videoView != null) {
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setFSVVGestureListener(this);
        }
    }

    /** 终止视频播放 */
    private void stopPlayback() {
        // Reports state 1 to the activity, the same value that pause uses.
        activity.setVideoPlayState(1);

        setPlayIcon(true);

        // Clearing urlLoaded makes the next playVideo set the data source again rather than seek.
        urlLoaded = false;
        playing = false;

        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /** 切换视频底部栏是否显示 */
    private void toggleControls() {
        if (controlBar.getVisibility() == View.VISIBLE) {
            controlBar.setVisibility(View.INVISIBLE);
        } else {
            controlBar.setVisibility(View.VISIBLE);

            // Restarts the timer, so the bar stays up a full CONTROL_HIDE_DELAY after each show.
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_CONTROLS), CONTROL_HIDE_DELAY);
        }
    }

    /** 隐藏底部栏 */
    private void hideControls() {
        if (controlBar.getVisibility() == View.VISIBLE) {
            controlBar.setVisibility(View.INVISIBLE);

            // The pending hide is cancelled because the bar is already hidden.
            handler.removeMessages(MSG_HIDE_CONTROLS);
        }
    }

    /** 释放资源 */
    public void release() {
        // Removes every pending message so none runs after release. The cover bitmap is then
        // recycled, so this should be the last call on the view.
        handler.removeCallbacksAndMessages(null);
        ImageViewUtil.recycleImage(firstImage);
    }

    /**
     * Takes back the video view the activity held while in full screen; playState 1 means playing.
     * The cover and centre button are hidden when the video is playing or has a position, so the
     * video frame shows. activityOpened is cleared even when the activity holds no view.
     */
    public void attachVideoView(int playState, int currentPos, boolean showControllers) {
        videoView = activity.getHeldVideoView();

        if (videoView != null) {

            //播放状态
            playing = playState == 1;

            if (playing) {
                activity.setVideoPlayState(2);
            } else {
                activity.setVideoPlayState(1);
            }

            if (playing || currentPos > 0) {
                firstImage.setVisibility(View.INVISIBLE);
                centerPlayButton.setVisibility(View.INVISIBLE);
            }

            seekPosition = currentPos;

            // Index 0 keeps it beneath the cover and controls, as in getVideoView.
            container.addView(videoView, 0);

            // Restores the listeners that startVideoActivity cleared.
            setVideoListeners();

            if (showControllers) {
                showControls();
            } else {
                hideControls();
            }
        }
        activityOpened = false;
    }

    public void init(Context context,
                  BookState page,
                  MediaItem mediaItem,
                  boolean doublePage,
                  boolean zoomedPage
    ) {
        this.context = context;

        this.mediaItem = mediaItem;

        try {
            // For type 3 the media id comes from path and the local file from name; otherwise they
            // come from url and localPath. An empty string gives id 0.
            if (this.mediaItem.type == 3) {
                this.mediaId = TextUtils.isEmpty(this.mediaItem.path) ? 0 : Integer.parseInt(this.mediaItem.path);
                videoLocalPath = this.mediaItem.name;
            } else {
                this.mediaId = TextUtils.isEmpty(this.mediaItem.url) ? 0 : Integer.parseInt(this.mediaItem.url);
                videoLocalPath = this.mediaItem.localPath;
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
            // When parsing fails, the videoLocalPath assignment after it in the same branch is
            // skipped.
            this.mediaId = 0;
        }

        this.doublePage = doublePage;

        this.zoomedPage = zoomedPage;

        this.page = page;

        // The handler uses the calling thread's looper, so init needs a thread with a looper,
        // normally the UI thread; all background results are delivered there.
        handler = new Handler(this);

        // getViews must come before setupViews, which uses the views it finds.
        getViews();

        setupViews();

        //get video first image and play URL
        getFirstImageUrlAndShow();
    }

    /** 封面图片不存在时重新加载 */
    public void reloadImageIfMissing() {
        // Re-runs the background load only when the last attempt found no cover file on disk.
        if (!imageExists) {
            getFirstImageUrlAndShow();
        }
    }

    /**
     * Does nothing while there is no video view, e.g. while it is held for full screen. It uses
     * the local file if it exists, then the known network path; if neither is available it looks
     * up the name and plays from handleMessage.
     */
    public void play() {
        if(videoView != null) {
            activity.setVideoPlayState(2);

            linkEventListener.onMediaPlay(mediaItem);

            // Records on the page state which media item is playing.
            page.playingIndex = mediaItem.sortIndex;

            videoView.setVisibility(View.VISIBLE);

            // Set before the lookup starts, so fetchVideoUrl posts MSG_PLAY only if no pause
            // happens in between.
            playing = true;

            if (!BitmapUtil.fileExists(videoLocalPath)) {
                if (TextUtils.isEmpty(videoNetPath)) {
                    fetchVideoUrl(MSG_PLAY);
                } else {
                    playVideo(videoNetPath, true);
                }
            } else {
                playVideo(videoLocalPath, false);
            }
        }
    }

    public void pause() {
        if (videoView != null) {
            //暂停视频
            activity.setVideoPlayState(1);

            playing = false;

            setPlayIcon(true);

            // The position is saved only if the video was actually playing. A zero position is
            // ignored so an earlier valid position is kept.
            if (videoView.isPlaying()) {
                videoView.pause();

                int position = videoView.getCurrentPosition();
                if (position > 0) {
                    seekPosition = position;
                }
            }
        }
    }

    /** 挂起视频 */
    public void suspend() {
        // The position is read only after onPrepared has run at least once.
        if (videoView != null && prepared) {
            int position = videoView.getCurrentPosition();
            if (position > 0) {
                seekPosition = position;
            }
            //停止处理播放
            videoView.suspend();
        }
    }

    /** 重新开始接收视频播放 */
    public void resume() {
        // Resumes only after playVideo has set a source.
        if (videoView != null && !TextUtils.isEmpty(videoUrl)) {
            videoView.resume();
        }
    }

    /** 播放过网络视频且未打开全屏播放时，停止播放 */
    public void restoreIfPlaying() {
        // Stops playback only when a network play has happened and the full-screen screen is not
        // open.
        if (MyApplication.instance.isPayPending && !activityOpened) {
            pause();
            stopPlayback();
        }
    }

    public void showVideo() {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the handler thread. Returning false lets the Handler also run its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {

            case MSG_PLAY:

                // Drops duplicate queued requests so the stream is started once.
                handler.removeMessages(MSG_PLAY);

                // By now fetchVideoUrl has filled videoNetPath through setLocalPaths.
                playVideo(videoNetPath, true);

                break;
            case MSG_HIDE_CONTROLS:
                handler.removeMessages(MSG_HIDE_CONTROLS);

                if (controlBar.getVisibility() == View.VISIBLE) {
                    toggleControls();
                }

                break;
            case MSG_SHOW_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    showImage(bitmap);
                }
                break;
            case MSG_OPEN_FULL_SCREEN:
                handler.removeMessages(MSG_OPEN_FULL_SCREEN);

                startVideoActivity();

                break;
        }

        return false;
    }

    /**
     * Moves ownership of the view to the activity: it is held with holdVideoView, removed from the
     * container and its listeners cleared. videoView is then set to null, so play, pause and
     * suspend here do nothing until attachVideoView runs. Does nothing when no view is attached.
     */
    public void startVideoActivity() {

        if (videoView != null) {
            seekPosition = videoView.getCurrentPosition();

            //把 videoView 交给 activity 保存
            activity.holdVideoView(videoView);

            //将videoview视频从容器中移除
            container.removeView(videoView);

            //clear video listeners
            clearVideoListeners();

            // The extras carry the position, play state, ids and paths that PDFVideoActivity
            // needs. KEY_PLAY_STATE is 1 when playing and 2 otherwise, matching the check in
            // attachVideoView.
            Intent intent = new Intent(activity, PDFVideoActivity.class);

            //是否有字幕
            intent.putExtra("KEY_HAS_SUBTITLE", TextUtils.isEmpty(mediaItem.key) ? 0 : 1);

            //字幕地址
            intent.putExtra("KEY_SUBTITLE_URL", mediaItem.key);

            //是否有本地文件
            intent.putExtra("KEY_FILE_STATUS", mediaItem.count);

            //书籍 id
            intent.putExtra("KEY_BOOK_ID", page.bookId);

            // 播放状态
            intent.putExtra("KEY_PLAY_STATE", playing ? 1 : 2);

            //当前播放位置
            intent.putExtra("KEY_CURRENT_MEDIA_POSITION", seekPosition);

            // 是否离线阅读
            intent.putExtra("KEY_OFFLINE_READ", page.offlineRead);

            //媒体 id
            intent.putExtra("KEY_MEDIA_ID", mediaId);

            //外链 id
            intent.putExtra("KEY_LINK_ID", mediaItem.resourceId);

            //封面地址
            intent.putExtra("KEY_IMAGE_URL", imageUrl);

            //封面图片保存地址
            intent.putExtra("KEY_IMAGE_LOCAL_PATH", imageLocalPath);

            //视频本地路径
            intent.putExtra("KEY_VIDEO_LOCAL_PATH", videoLocalPath);

            //PDF 视频放大
            intent.putExtra("KEY_PDF_VIDEO_ZOOM", true);

            //视频网络地址
            intent.putExtra("KEY_VIDEO_NTE_PATH", videoNetPath);

            //是否已经设置数据源
            intent.putExtra("KEY_VIDEO_IS_SET_DATA_SOURCE", urlLoaded);

            activity.startActivity(intent);

            // From here on, the view belongs to the activity.
            videoView = null;

            // restoreIfPlaying reads this flag; attachVideoView clears it.
            activityOpened = true;
        }
    }

    /**
     * Starts the same auto-hide timer as toggleControls, and only if the bar was hidden.
     */
    public void showControls() {
        if (controlBar.getVisibility() == View.INVISIBLE) {
            controlBar.setVisibility(View.VISIBLE);

            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_CONTROLS), CONTROL_HIDE_DELAY);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.vi_video_center_play:

                linkEventListener.onMediaCenterPlay(mediaItem);

                play();

                break;

            case R.id.iv_video_play_pause_button:

                // The surface is made visible before deciding, so a resumed video is shown.
                showVideo();

                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }

                break;

            case R.id.iv_video_zoom_button:

                zoomToFullScreen();

                break;

            // A tap on the layout background toggles the bar.
            case R.id.rl_small_video_layout:

                toggleControls();

                break;
        }
    }

    /** 点击视频中心 */
    @Override
    public void onTouchCenter() {
        // A tap on the video centre behaves like a tap on the container.
        toggleControls();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // seekPosition is reset, so with urlLoaded still set the next play seeks to 0 and starts
        // again.
        setPlayIcon(true);

        seekPosition = 0;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stopPlayback();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // If play was requested, the cover and button are hidden and playback starts at
        // seekPosition; otherwise the video stays paused.
        if (videoView != null) {
            prepared = true;
            setPlayIcon(!playing);
            if (playing) {
                firstImage.setVisibility(View.INVISIBLE);
                centerPlayButton.setVisibility(View.INVISIBLE);
                videoView.seekTo(seekPosition);
                videoView.start();
            } else {
                videoView.pause();
            }
        }
    }


    public void setLinkEventListener(LinkView.LinkListener linkEventListener) {
        this.linkEventListener = linkEventListener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Keeps the video surface in step with this view. GONE also pauses, which reports state 1
        // to the activity.
        if (videoView != null) {
            videoView.setVisibility(visibility);
        }

        if (View.GONE == visibility) {
            pause();
        }
    }
}
