/*
 * Shows the controls over a full-screen video and passes the user's clicks, seek-bar drags and
 * touches to the ControlListener that the host sets with setControlListener. Title, duration, play
 * state, subtitle visibility and file status are kept in fields, so setters called before the
 * views exist take effect when onCreateView runs, and onSaveInstanceState keeps them when the
 * fragment is recreated. The host drives the seek bar with setProgress while the user's drag is
 * tracked separately, so the player's updates don't fight the finger.
 */
package com.bravano.vvportal.viewer.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.control.CourseViewHelper;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.bravano.vvportal.viewer.course.model.Course;

/**
 * The controls over a full-screen video: back, title, play/pause, seek bar with times and the
 * subtitle switch. The video course (newInstance(Course)) adds next lesson, playlist and share;
 * a PDF page's video (newInstance(true, zoom)) adds close and its download button.
 */
public class ControlFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Null until setControlListener is called, and every callback checks for null, so events
     * before then are dropped.
     */
    private ControlListener listener;

    private TextView titleView;
    private TextView curTimeView;
    private TextView durationView;
    private TextView subtitleButton;
    private TextView downloadButton;
    private TextView downloadProgressView;
    private ImageView playButton;
    private SeekBar seekBar;

    /**
     * These fields mirror what the views show, so values set before onCreateView, or restored
     * after recreation, can be applied to fresh views.
     */
    private int duration;
    private int fileStatus;
    private String title;
    private boolean playing;
    private boolean subtitleShown;
    /**
     * True from onStartTrackingTouch to onStopTrackingTouch; setProgress ignores the player's
     * updates meanwhile.
     */
    private boolean tracking;
    /**
     * The previous seek-bar value, used to tell onSeekChanged the direction; for example 40 then
     * 55 gives forward true, and 55 then 30 gives false.
     */
    private int lastProgress;

    /**
     * A null course gives a null title, which setTextOrEmpty shows as empty text.
     */
    public static ControlFragment newInstance(Course course) {
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_PDF_VIDEO", false);
        args.putString("KEY_TITLE", course != null ? course.name : null);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * pdf true: the controls of a PDF page's video. The controls offer no zoom of their own, so
     * zoom changes nothing here.
     */
    public static ControlFragment newInstance(boolean pdf, boolean zoom) {
        // No KEY_TITLE is stored, so the title stays null until setTitle is called.
        ControlFragment fragment = new ControlFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_PDF_VIDEO", pdf);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state, when present, overrides the argument's title, because setTitle may have
        // changed it after creation.
        title = getArguments().getString("KEY_TITLE");
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("KEY_TITLE");
            duration = savedInstanceState.getInt("KEY_DURATION");
            fileStatus = savedInstanceState.getInt("KEY_FILE_STATUS");
            playing = savedInstanceState.getBoolean("KEY_PLAYING");
            subtitleShown = savedInstanceState.getBoolean("KEY_SUBTITLE_SHOWN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_video_control, container, false);
        boolean pdf = getArguments().getBoolean("KEY_PDF_VIDEO");

        titleView = (TextView) result.findViewById(R.id.tv_video_control_title);
        curTimeView = (TextView) result.findViewById(R.id.tv_video_control_cur_time);
        durationView = (TextView) result.findViewById(R.id.tv_video_control_duration);
        subtitleButton = (TextView) result.findViewById(R.id.btn_video_control_subtitle);
        downloadButton = (TextView) result.findViewById(R.id.btn_video_control_download);
        downloadProgressView = (TextView) result.findViewById(R.id.tv_video_control_download_progress);
        playButton = (ImageView) result.findViewById(R.id.btn_video_control_play);
        seekBar = (SeekBar) result.findViewById(R.id.sb_video_control);
        View nextButton = result.findViewById(R.id.btn_video_control_next);
        View playlistButton = result.findViewById(R.id.btn_video_control_playlist);
        View shareButton = result.findViewById(R.id.btn_video_control_share);
        View closeButton = result.findViewById(R.id.btn_video_control_close);

        result.findViewById(R.id.btn_video_control_back).setOnClickListener(this);
        playButton.setOnClickListener(this);
        subtitleButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // PDF mode hides next, playlist and share and wires close and download; course mode does
        // the opposite, including the download progress text.
        if (pdf) {
            nextButton.setVisibility(View.GONE);
            playlistButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
        } else {
            closeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            downloadProgressView.setVisibility(View.GONE);
            nextButton.setOnClickListener(this);
            playlistButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            BookSetUiHelper.updateVisibility(shareButton);
        }

        // Any touch on the bars keeps them from hiding.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                    listener.onGestureStart();
                }
                // Returning false leaves the event unconsumed, so the layout's normal touch
                // handling goes on after onGestureStart.
                return false;
            }
        };
        result.findViewById(R.id.ll_video_control_top).setOnTouchListener(touchListener);
        result.findViewById(R.id.ll_video_control_bottom).setOnTouchListener(touchListener);

        // Replays the stored state onto the new views, since setters called before this point only
        // updated fields.
        PriceValidator.setTextOrEmpty(titleView, title);
        setDuration(duration);
        if (playing) {
            showPlayingState();
        } else {
            showPausedState();
        }
        // Whether subtitles are on comes from MultimediaPrefs, not from saved state, so it follows
        // the stored preference.
        if (MultimediaPrefs.isSubtitleEnable()) {
            showSubtitleEnabled();
        } else {
            showSubtitleDisabled();
        }
        subtitleButton.setVisibility(subtitleShown ? View.VISIBLE : View.GONE);
        // Only PDF mode shows the download views; in course mode they are gone and fileStatus is
        // not applied.
        if (pdf) {
            setFileStatus(fileStatus);
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; progress is not saved and comes again from the
        // player.
        outState.putString("KEY_TITLE", title);
        outState.putInt("KEY_DURATION", duration);
        outState.putInt("KEY_FILE_STATUS", fileStatus);
        outState.putBoolean("KEY_PLAYING", playing);
        outState.putBoolean("KEY_SUBTITLE_SHOWN", subtitleShown);
    }

    public void setControlListener(ControlListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        // The view may not exist yet; the field still holds the title for onCreateView.
        if (titleView != null) {
            PriceValidator.setTextOrEmpty(titleView, title);
        }
    }

    /**
     * The video's length in ms.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        if (durationView != null) {
            CourseViewHelper.setDuration(durationView, duration);
        }
    }

    /**
     * Progress runs from 0 to the seek bar's max (integer seek_bar_max). It is ignored while the
     * user drags the bar.
     */
    public void setProgress(int progress) {
        // While the user drags, the player's position would snap the thumb back, so it is skipped.
        if (seekBar != null && !tracking) {
            seekBar.setProgress(progress);
            showCurrentTime(progress);
        }
    }

    /**
     * The secondary progress uses the same scale as the primary one, 0 to the seek bar's max.
     */
    public void setSecondaryProgress(int progress) {
        if (seekBar != null) {
            seekBar.setSecondaryProgress(progress);
        }
    }

    /**
     * Zeroing lastProgress makes the next change count as forward.
     */
    public void resetProgress() {
        lastProgress = 0;
        if (seekBar != null) {
            seekBar.setProgress(0);
            showCurrentTime(0);
        }
    }

    private void showCurrentTime(int progress) {
        if (duration > 0) {
            // Maps the seek value to ms through scaleProgress with the bar's max and the duration
            // in ms.
            CourseViewHelper.setDuration(curTimeView, CourseViewHelper.scaleProgress(progress, seekBar.getMax(), duration));
        } else {
            // With no known duration (0, or negative), the time shows as 0 rather than being
            // scaled.
            CourseViewHelper.setDuration(curTimeView, 0);
        }
    }

    public void showPlayingState() {
        // Stored so onCreateView and saved state can restore the right icon.
        playing = true;
        if (playButton != null) {
            playButton.setImageResource(R.mipmap.viewer_btn_video_pause);
        }
    }

    public void showPausedState() {
        playing = false;
        if (playButton != null) {
            playButton.setImageResource(R.mipmap.viewer_btn_video_play);
        }
    }

    public void showSubtitleEnabled() {
        if (subtitleButton != null) {
            // Selected state and text color together mark subtitles as on; showSubtitleDisabled
            // undoes both.
            subtitleButton.setSelected(true);
            subtitleButton.setTextColor(getResources().getColor(R.color.blue));
        }
    }

    public void showSubtitleDisabled() {
        if (subtitleButton != null) {
            subtitleButton.setSelected(false);
            subtitleButton.setTextColor(getResources().getColor(R.color.course_control_text));
        }
    }

    public void showSubtitleButton() {
        // Stored so the button's visibility survives view recreation and saved state.
        subtitleShown = true;
        if (subtitleButton != null) {
            subtitleButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideSubtitleButton() {
        subtitleShown = false;
        if (subtitleButton != null) {
            subtitleButton.setVisibility(View.GONE);
        }
    }

    /**
     * The download state of a PDF page's video: 1 downloading, 2 stopped, 3 done, 4 waiting,
     * 5 failed, 0 not started.
     */
    public void setFileStatus(int status) {
        // Stored before the null check so onCreateView can replay it once the button exists.
        fileStatus = status;
        if (downloadButton == null) return;
        switch (status) {
            case 1:
            // 1 and 4 both show the pause text.
            case 4:
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.course_download_pause);
                break;
            case 3:
                // Case 3 hides the button and writes a fixed text into the progress view instead.
                downloadButton.setVisibility(View.GONE);
                downloadProgressView.setText(R.string.sts_18010);
                break;
            case 5:
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.sts_18007);
                break;
            // 0, 2 and any other value show the button with the same text.
            default:
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setText(R.string.sts_14010);
                break;
        }
    }

    public void setDownloadProgress(String progress) {
        if (downloadProgressView != null) {
            downloadProgressView.setText(progress);
        }
    }

    public void clearDownloadProgress() {
        if (downloadProgressView != null) {
            // An empty string blanks the progress text but keeps the view in place.
            downloadProgressView.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // Without a listener no click has any effect.
        if (listener == null) return;
        switch (v.getId()) {
            case R.id.btn_video_control_back:
                listener.onBackClicked();
                break;
            case R.id.btn_video_control_play:
                listener.onPlayToggle();
                break;
            case R.id.btn_video_control_subtitle:
                listener.onSubtitleToggle();
                break;
            case R.id.btn_video_control_next:
                listener.onNextLessonRequested();
                break;
            case R.id.btn_video_control_playlist:
                listener.onPlaylistToggle();
                break;
            // The share button asks the listener for onBuyLessonRequested.
            case R.id.btn_video_control_share:
                listener.onBuyLessonRequested();
                break;
            case R.id.btn_video_control_close:
                listener.onCloseClicked();
                break;
            case R.id.btn_video_control_download:
                listener.onDownloadClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For a drag, the time text and the pending seek position follow the thumb at once, before
        // the drag ends.
        if (fromUser) {
            showCurrentTime(progress);
            if (listener != null) {
                listener.setPendingSeekPosition(progress);
            }
        }
        // The player's own progress moves the position as well, so the subtitle follows playback.
        if (listener != null) {
            // Called for every change, from the user or from setProgress and resetProgress; an
            // equal value counts as not forward.
            listener.onSeekChanged(progress, progress > lastProgress);
        }
        lastProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set before onGestureStart so the player's progress can't move the thumb during the drag.
        tracking = true;
        if (listener != null) {
            listener.onGestureStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        if (listener != null) {
            // The final thumb value is set as the pending position just before onSeekFinished, so
            // the seek goes where the drag stopped.
            listener.setPendingSeekPosition(seekBar.getProgress());
            listener.onSeekFinished();
        }
    }

    /**
     * The player behind the controls. The video course and the PDF page's video each have buttons
     * of their own, so those callbacks do nothing unless the player takes them.
     */
    public interface ControlListener {

        /**
         * The seek bar's value that onSeekFinished seeks to.
         */
        void setPendingSeekPosition(int progress);

        /**
         * The seek bar moved, by the user's drag or the player's progress; forward tells the
         * direction.
         */
        void onSeekChanged(int progress, boolean forward);

        /**
         * Called when a drag ends, after setPendingSeekPosition; the player seeks to the pending
         * position then.
         */
        void onSeekFinished();

        void onBackClicked();

        void onPlayToggle();

        void onSubtitleToggle();

        /**
         * The user touches the controls, which then stay shown.
         */
        void onGestureStart();

        /**
         * These defaults do nothing, so an implementation overrides only the callbacks of the
         * buttons its mode shows.
         */
        default void onGestureIdle() {
        }

        default void onNextLessonRequested() {
        }

        default void onPlaylistToggle() {
        }

        default void onBuyLessonRequested() {
        }

        default void onCloseClicked() {
        }

        default void onDownloadClicked() {
        }

        default void onSettingsClicked() {
        }

        /**
         * Has a do-nothing default like the others, so implementations need not override it.
         */
        default void onFullscreenChange() {
        }
    }
}
