package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import com.bravano.vvportal.export.MultimediaPrefs;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Job 15: the video course (ContentVideoActivity). */
public class ContentVideoActivityTest extends CourseTest {

    private ShadowVideoView video() {
        return shadowOf((VideoView) shown.findViewById(R.id.vv_content_video));
    }

    /** The video course as its user sees it: its window has the focus, so the video starts. */
    private ContentVideoActivity open(int button) throws Exception {
        ContentVideoActivity player = read(button, ContentVideoActivity.class);
        player.onWindowFocusChanged(true);
        return player;
    }

    /** The host's video player has the lesson's video ready. */
    private void prepared() {
        video().setDuration(3000);
        video().getOnPreparedListener().onPrepared(null);
    }

    /** The lesson's video has played to this position (ms). */
    private void playedTo(int position) {
        ((VideoView) shown.findViewById(R.id.vv_content_video)).seekTo(position);
    }

    private boolean plays(String lesson) {
        String uri = video().getVideoURIString();
        return uri != null && uri.endsWith(lesson + ".mp4") && video().getCurrentVideoState() == ShadowVideoView.START;
    }

    /**
     * Taps a button of the controls, shown first by a tap on the video when they hid; the tap comes
     * right after the check, before the controls' own hide timer can run.
     */
    private void control(int id) throws Exception {
        for (int i = 0; i < 3; i++) {
            waitClickable();
            if (shown.findViewById(id).isShown()) {
                shown.findViewById(id).performClick();
                return;
            }
            tapAt(shown.findViewById(R.id.vv_content_video), 0.5f);
            run(2000, () -> shown.findViewById(id).isShown());
        }
        throw new AssertionError("not shown: " + app().getResources().getResourceEntryName(id));
    }

    private RecyclerView playlist() throws Exception {
        control(R.id.btn_video_control_playlist);
        assertTrue(run(10000, () -> shown.getFragmentManager().findFragmentByTag("FRAG_VIDEO_PLAYLIST") != null));
        return shown.findViewById(R.id.rv_playlist);
    }

    @Test
    public void playsWithSubtitlesAndPlaylistAndKeepsTheProgress() throws Exception {
        detail(402, "vid002");
        Activity store = shown;
        ContentVideoActivity player = open(R.id.btn_book_detail_free);
        assertTrue(plays("vid002/lesson1"));
        prepared();
        assertTrue(run(10000, () -> "Floating Egg".equals(text(R.id.tv_video_control_title))
                && "00:03".equals(text(R.id.tv_video_control_duration))));

        // The subtitles (the server sends them encrypted) follow the video.
        playedTo(1200);
        assertTrue(run(10000, () -> "Add salt.".equals(text(R.id.tv_video_subtitle))));
        control(R.id.btn_video_control_subtitle);
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.rl_video_subtitle).getVisibility());
        assertFalse(MultimediaPrefs.isSubtitleEnable());
        control(R.id.btn_video_control_subtitle);
        playedTo(2100);
        assertTrue(run(10000, () -> "The egg floats!".equals(text(R.id.tv_video_subtitle))));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.rl_video_subtitle).getVisibility());

        control(R.id.btn_video_control_play);
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        control(R.id.btn_video_control_play);
        assertTrue(plays("vid002/lesson1"));

        // At the end of a lesson the next one plays; the playlist plays the lesson tapped.
        video().getOnCompletionListener().onCompletion(null);
        assertTrue(run(10000, () -> plays("vid002/lesson2") && "Static Balloon".equals(text(R.id.tv_video_control_title))));
        tapLesson(playlist(), "Floating Egg", false);
        assertTrue(run(10000, () -> plays("vid002/lesson1")));
        control(R.id.btn_video_control_next);
        assertTrue(run(10000, () -> plays("vid002/lesson2")));
        prepared();
        playedTo(1500);
        assertTrue(run(10000, () -> "It sticks to the wall.".equals(text(R.id.tv_video_subtitle))));

        // Left and opened again, the course goes on where it was left.
        control(R.id.btn_video_control_back);
        assertTrue(player.isFinishing());
        shown = store;
        open(R.id.btn_book_detail_free);
        assertTrue(plays("vid002/lesson2"));
        prepared();
        assertTrue(run(10000, () -> "00:01".equals(text(R.id.tv_video_control_cur_time))));
        assertEquals(1500, ((VideoView) shown.findViewById(R.id.vv_content_video)).getCurrentPosition());
    }

    @Test
    public void aPaidCoursePlaysItsTrialLessonOnlyUntilBoughtThenALessonDownloads() throws Exception {
        detail(401, "vid001");
        open(R.id.btn_book_detail_add_collection);
        prepared();
        assertTrue(run(10000, () -> "Shapes".equals(text(R.id.tv_video_control_title))));

        // Lesson 2 is past the trial: neither its end, the next button nor the playlist plays it.
        video().getOnCompletionListener().onCompletion(null);
        assertTrue(run(10000, () -> payDialog() != null));
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        run(10000, () -> text(R.id.tv_pay_item_name).length() > 0);
        tap(R.id.btn_pay_dismiss_dialog);
        assertTrue(run(10000, () -> payDialog() == null));
        control(R.id.btn_video_control_next);
        assertTrue(run(10000, () -> payDialog() != null));
        assertTrue(video().getVideoURIString().endsWith("vid001/lesson1.mp4"));

        // Bought: lesson 2 downloads from the playlist and then plays from its file.
        buy("Math in Motion", 15.0);
        RecyclerView lessons = playlist();
        tapLesson(lessons, "Fractions", true);
        assertTrue(run(10000, () -> served("vid001/lesson2.mp4 -> 206") == 1));
        tapLesson(lessons, "Fractions", false);
        assertTrue(run(10000, () -> video().getVideoPath() != null && "Fractions".equals(text(R.id.tv_video_control_title))));
        assertNull(payDialog());
    }
}
