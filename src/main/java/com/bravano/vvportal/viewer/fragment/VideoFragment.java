/*
 * Shows a multimedia course's video lesson on a SurfaceView together with its subtitle line, its
 * download state and a control bar that taps on the video show or hide. The surface goes to
 * MultimediaActivity's service through setDisplay only while it exists, the service is present and
 * the activity reports a video lesson, and surfaceDestroyed takes it back. The surface is sized to
 * the video's proportions again whenever the frame's size or the video size changes. The activity
 * pushes in progress, position, length, subtitles and download events; the fragment calls back
 * into the activity to toggle play, seek and turn the screen, and through Listener to reload
 * subtitles once they are switched on. The setters check their views for null, and the flags for
 * the switch and the control bar are kept in fields that onCreateView applies.
 */
package com.bravano.vvportal.viewer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.course.model.Lesson;
import com.bravano.vvportal.viewer.video.Subtitle;

/**
 * The video of a multimedia course's video lesson: the surface that MultimediaService plays on,
 * the subtitle line, the lesson's download state, and a control bar (play, seek, subtitle switch,
 * zoom) that a tap on the video shows or hides. MultimediaActivity drives it.
 */
public class VideoFragment extends BaseFragment implements SurfaceHolder.Callback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Subtitles of the video lessons are shown (MultimediaPrefs subtitle_enable).
     */
    public boolean subtitleEnabled;

    private MultimediaActivity activity;
    private Listener listener;

    private FrameLayout videoFrame;
    private SurfaceView surfaceView;
    private TextView subtitleView;
    private TextView statusView;
    private View controlBar;
    private ImageView playButton;
    private TextView curTimeView;
    private TextView durationView;
    private SeekBar seekBar;
    private TextView subtitleSwitch;

    /**
     * Set between surfaceCreated and surfaceDestroyed; attachDisplay hands over the holder only
     * while this is true.
     */
    private boolean surfaceReady;
    /**
     * True while the user drags the seek bar; setProgress skips updates meanwhile so the player's
     * progress does not move the thumb under the finger.
     */
    private boolean tracking;
    private boolean controlsShown = true;
    /**
     * Remembered so that onCreateView can apply a show or hide requested before the view existed.
     */
    private boolean subtitleSwitchShown;
    /**
     * The 1×1 default makes layoutSurface size the surface as a square until a real size arrives,
     * and keeps both divisors there from being zero.
     */
    private int videoWidth = 1;
    private int videoHeight = 1;

    /**
     * What the video asks of the player.
     */
    public interface Listener {
        /**
         * Subtitles were switched on: the lesson's subtitles are to be loaded.
         */
        void onReloadLesson();
    }

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (MultimediaActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored subtitle preference is read once when the fragment is created; the switch in
        // onClick writes it back.
        subtitleEnabled = MultimediaPrefs.isSubtitleEnable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_video, container, false);
        videoFrame = (FrameLayout) result.findViewById(R.id.fl_video_fragment);
        surfaceView = (SurfaceView) result.findViewById(R.id.sv_video_fragment);
        subtitleView = (TextView) result.findViewById(R.id.tv_video_fragment_subtitle);
        statusView = (TextView) result.findViewById(R.id.tv_video_fragment_status);
        controlBar = result.findViewById(R.id.ll_video_fragment_controls);
        playButton = (ImageView) result.findViewById(R.id.btn_video_fragment_play);
        curTimeView = (TextView) result.findViewById(R.id.tv_video_fragment_cur_time);
        durationView = (TextView) result.findViewById(R.id.tv_video_fragment_duration);
        seekBar = (SeekBar) result.findViewById(R.id.sb_video_fragment);
        subtitleSwitch = (TextView) result.findViewById(R.id.btn_video_fragment_subtitle);

        surfaceView.getHolder().addCallback(this);
        videoFrame.setOnClickListener(this);
        playButton.setOnClickListener(this);
        subtitleSwitch.setOnClickListener(this);
        result.findViewById(R.id.btn_video_fragment_zoom).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of size counts, not a move. The refit is posted, so the surface's
                // layout params change after the current layout pass rather than inside it.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutSurface();
                        }
                    });
                }
            }
        });

        // Applies a showSubtitleSwitch or hideSubtitleSwitch call made before the view existed.
        subtitleSwitch.setVisibility(subtitleSwitchShown ? View.VISIBLE : View.GONE);
        updateSubtitleSwitch();
        refreshControls();
        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        attachDisplay();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (activity != null && activity.service != null) {
            // Takes the holder away from the service, so it does not keep drawing to a surface
            // that is gone.
            activity.service.setDisplay(null);
        }
    }

    private void attachDisplay() {
        // Any missing condition simply skips the call; surfaceCreated, onShow and refresh each try
        // again later.
        if (surfaceReady && activity != null && activity.service != null && activity.isVideo()) {
            activity.service.setDisplay(surfaceView.getHolder());
        }
    }

    /**
     * Fits the surface into the frame with the video's proportions.
     */
    private void layoutSurface() {
        if (videoFrame == null) return;
        int frameWidth = videoFrame.getWidth();
        int frameHeight = videoFrame.getHeight();
        // The frame has no size before its first layout; the layout change listener calls back
        // once it does.
        if (frameWidth == 0 || frameHeight == 0) return;
        int width = frameWidth;
        // Fits the width first and falls back to the height. E.g. a 1080×1920 frame with 1280×720
        // video gives height 1080·720/1280 = 607, which fits. A 1920×1080 frame with 720×1280
        // video gives 3413 > 1080, so height becomes 1080 and width 1080·720/1280 = 607. Long
        // arithmetic keeps large products from overflowing.
        int height = (int) ((long) frameWidth * videoHeight / videoWidth);
        if (height > frameHeight) {
            height = frameHeight;
            width = (int) ((long) frameHeight * videoWidth / videoHeight);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The params are set only when the size changes, which spares a needless relayout of the
        // surface.
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            surfaceView.setLayoutParams(lp);
        }
    }

    /**
     * The fragment is shown for a video lesson.
     */
    public void onShow() {
        attachDisplay();
        updatePlayState();
        refreshControls();
    }

    /**
     * The video's width and height as the lesson gives them, used until the player reports the
     * real size.
     */
    public void setPageRange(int width, int height) {
        setVideoSize(width, height);
    }

    public void setVideoSize(int width, int height) {
        // A zero or negative size is ignored and the last size is kept, so videoWidth and
        // videoHeight never become zero.
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
            layoutSurface();
        }
    }

    /**
     * A lesson is loaded: position in ms, progress 0 to the seek bar's max.
     */
    public void bindLesson(Lesson lesson, int position, int progress) {
        // The subtitle is cleared so no line from the previous lesson remains, and the status
        // shows the current lesson's download state.
        setDuration(lesson.duration);
        setProgress(progress);
        updatePosition(position);
        showSubtitle(null);
        updateDownloadState();
    }

    public void setProgress(int progress) {
        // The seek bar may not exist yet, and it is not moved while the user drags it.
        if (seekBar != null && !tracking) {
            seekBar.setProgress(progress);
        }
    }

    public void setBufferProgress(int progress) {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(progress);
        }
    }

    /**
     * The play position in ms.
     */
    public void updatePosition(int position) {
        if (curTimeView != null) {
            CourseViewHelper.setDuration(curTimeView, position);
        }
    }

    /**
     * The length in ms.
     */
    public void setDuration(int duration) {
        if (durationView != null) {
            CourseViewHelper.setDuration(durationView, duration);
        }
    }

    /**
     * null clears the line.
     */
    public void showSubtitle(Subtitle subtitle) {
        if (subtitleView != null) {
            // With subtitles disabled the line stays empty even when a subtitle is passed in.
            subtitleView.setText(subtitle != null && subtitleEnabled ? subtitle.text : "");
        }
    }

    public void showSubtitleSwitch() {
        // Stored so that onCreateView shows the switch if it is called before the view exists.
        subtitleSwitchShown = true;
        if (subtitleSwitch != null) {
            subtitleSwitch.setVisibility(View.VISIBLE);
        }
    }

    public void hideSubtitleSwitch() {
        subtitleSwitchShown = false;
        if (subtitleSwitch != null) {
            subtitleSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the switch's state; with subtitles off the line is cleared.
     */
    public void updateSubtitleSwitch() {
        if (subtitleSwitch == null) return;
        // The switch's text is blue while subtitles are on and takes the control text colour while
        // they are off.
        subtitleSwitch.setTextColor(getResources().getColor(subtitleEnabled ? R.color.blue : R.color.course_control_text));
        // INVISIBLE keeps the subtitle line's space, so the video layout does not shift when
        // subtitles are toggled.
        subtitleView.setVisibility(subtitleEnabled ? View.VISIBLE : View.INVISIBLE);
        if (!subtitleEnabled) {
            showSubtitle(null);
        }
    }

    /**
     * Whether the control bar shows; refreshControls applies it.
     */
    public void setEnabled(boolean enabled) {
        controlsShown = enabled;
    }

    public void refreshControls() {
        if (controlBar != null) {
            controlBar.setVisibility(controlsShown ? View.VISIBLE : View.GONE);
        }
    }

    public void updatePlayState() {
        if (playButton == null) return;
        // A missing activity or service counts as not playing, so the play icon is shown.
        boolean playing = activity != null && activity.service != null && activity.service.isPlaying();
        playButton.setImageResource(playing ? R.mipmap.viewer_btn_video_pause : R.mipmap.viewer_btn_video_play);
    }

    /**
     * After a lesson switch: the surface goes to the player again and is fitted to the video.
     */
    public void refresh() {
        attachDisplay();
        layoutSurface();
        updatePlayState();
        updateDownloadState();
    }

    /**
     * The video stops showing (another lesson, or an error).
     */
    public void stop() {
        showSubtitle(null);
        updatePlayState();
    }

    public void reset() {
        // Puts the seek bar, buffer, time and subtitle back to their start and shows the button
        // for the current play state.
        setProgress(0);
        setBufferProgress(0);
        updatePosition(0);
        showSubtitle(null);
        updatePlayState();
    }

    public void onLessonDownloaded() {
        updateDownloadState();
    }

    public void onLessonDownloadStopped() {
        updateDownloadState();
    }

    public void onLessonDownloadStarted() {
        updateDownloadState();
    }

    public void onLessonDownloadChanged() {
        updateDownloadState();
    }

    /**
     * Shows the download state of the playing lesson: its progress while it loads, else its state.
     */
    private void updateDownloadState() {
        // The status view is absent before onCreateView, and the activity is absent before attach;
        // either case returns early.
        if (statusView == null || activity == null) return;
        Lesson lesson = activity.getCurrentLesson();
        String text = "";
        if (lesson != null) {
            // Maps Lesson.state: 1 (loading) shows the percentage, e.g. downloadProgress 42 gives
            // "42%", and 2 to 5 each show a fixed string. Any other value leaves the status empty.
            switch (lesson.state) {
                case 1:
                    text = lesson.downloadProgress + "%";
                    break;
                case 2:
                    text = getString(R.string.sts_18001);
                    break;
                case 3:
                    text = getString(R.string.sts_18010);
                    break;
                case 4:
                    text = getString(R.string.course_download_wait);
                    break;
                case 5:
                    text = getString(R.string.sts_18007);
                    break;
                default:
                    break;
            }
        }
        statusView.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_video_fragment:
                // A tap on the video flips the control bar between shown and hidden.
                setEnabled(!controlsShown);
                refreshControls();
                break;
            case R.id.btn_video_fragment_play:
                activity.togglePlay();
                break;
            case R.id.btn_video_fragment_subtitle:
                // The new setting is saved first and then shown. Only switching on asks the
                // listener to reload the lesson's subtitles; switching off just clears the line
                // through updateSubtitleSwitch.
                subtitleEnabled = !subtitleEnabled;
                MultimediaPrefs.setSubtitleEnable(subtitleEnabled);
                updateSubtitleSwitch();
                if (subtitleEnabled && listener != null) {
                    listener.onReloadLesson();
                }
                break;
            case R.id.btn_video_fragment_zoom:
                // The orientation is forced until the device is turned the same way
                // (MultimediaActivity.unlockPortrait / unlockLandscape).
                activity.realZoomClicked = true;
                // realZoomOrientation records the way the screen was turned: 1 when going from
                // portrait to landscape, 2 when going from landscape to portrait.
                if (activity.portrait) {
                    activity.realZoomOrientation = 1;
                    ScreenUtils.setSensorLandscape(activity);
                } else {
                    activity.realZoomOrientation = 2;
                    ScreenUtils.setPortrait(activity);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags seek; progress set in code arrives with fromUser false, so
        // setProgress does not start a seek.
        if (fromUser && activity != null) {
            activity.seekToProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        // On release the final thumb position is turned into milliseconds over the service's
        // duration and sought. A duration of 0 (length not known) skips the seek.
        if (activity != null && activity.service != null && activity.service.durationMs != 0) {
            activity.service.seekTo(CourseViewHelper.scaleProgress(seekBar.getProgress(), seekBar.getMax(), activity.service.durationMs));
        }
    }
}
