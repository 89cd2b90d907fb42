package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 16: the multimedia course (MultimediaActivity, MultimediaService). */
public class MultimediaActivityTest extends CourseTest {

    /** The lesson that plays is a video: the video page shows. */
    private boolean video() {
        Fragment page = shown.getFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
        return page != null && !page.isHidden() && page.getView().getVisibility() == View.VISIBLE;
    }

    /** An audio lesson shows its title over the cover. */
    private boolean audio(String lesson) {
        return !video() && shownText(shown.findViewById(R.id.vp_multimedia), lesson) != null;
    }

    private String subtitle() {
        return text(R.id.tv_video_fragment_subtitle);
    }

    private static int lastLesson(int courseId) {
        try {
            return BookDao2.getInstance().getCourseInfo(courseId).currentNo;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Drags the seek bar to this fraction of the lesson. */
    private void seek(MultimediaActivity player, float fraction) {
        SeekBar bar = player.findViewById(R.id.sb_multimedia);
        player.onStartTrackingTouch(bar);
        bar.setProgress((int) (bar.getMax() * fraction));
        player.onProgressChanged(bar, bar.getProgress(), true);
        player.onStopTrackingTouch(bar);
    }

    @Test
    public void playsVideoAndAudioLessonsWithSubtitlesLyricsRepeatAndPlaylist() throws Exception {
        detail(502, "mm002");
        MultimediaActivity player = read(R.id.btn_book_detail_free, MultimediaActivity.class);
        assertTrue(run(10000, () -> playing() && video()));
        assertEquals("Science Multimedia Course", text(R.id.tv_multimedia_title));
        ImageView blurred = player.findViewById(R.id.iv_multimedia_blur);
        assertTrue(run(10000, () -> blurred.getDrawable() instanceof BitmapDrawable));

        // Repeat the lesson: it plays again from its start, so each of its subtitles (sent
        // encrypted) comes round as the video plays.
        tap(R.id.btn_multimedia_repeat_mode);
        assertEquals("单曲循环", text(R.id.tv_multimedia_repeat_hint));
        assertEquals(2, MultimediaPrefs.getAudioRepeatMode());
        assertTrue(run(20000, () -> "Clouds form.".equals(subtitle())));
        seek(player, 0.95f);
        assertTrue(run(10000, () -> player().getCurrentPosition() < 1000 && playing()));
        assertTrue(video());

        // In order, the audio lesson follows, its lyrics following the play position.
        tap(R.id.btn_multimedia_repeat_mode);
        assertEquals("顺序播放", text(R.id.tv_multimedia_repeat_hint));
        assertTrue(run(20000, () -> audio("Listen: Planets") && playing()));
        tap(R.id.btn_multimedia_repeat_mode);
        RecyclerView lyrics = player.findViewById(R.id.rv_audio_page);
        assertTrue(run(20000, () -> "Earth is our home.".equals(highlighted(lyrics))));
        tap(R.id.btn_multimedia_repeat_mode);
        tap(R.id.btn_multimedia_play);
        assertFalse(playing());

        tap(R.id.btn_multimedia_prev);
        assertTrue(run(10000, () -> video() && playing()));
        tap(R.id.btn_multimedia_next);
        assertTrue(run(10000, () -> audio("Listen: Planets") && playing()));

        // The playlist plays the lesson tapped, and downloads a video lesson.
        tap(R.id.btn_multimedia_play_list);
        assertTrue(run(10000, () -> player.getFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_PLAYLIST") != null));
        RecyclerView lessons = player.findViewById(R.id.rv_playlist);
        tapLesson(lessons, "Watch: Water Cycle", true);
        assertTrue(run(10000, () -> served("mm002/lesson1.mp4 -> 206") == 1));
        tapLesson(lessons, "Watch: Water Cycle", false);
        assertTrue(run(10000, () -> video() && playing()));
    }

    @Test
    public void leftAndOpenedAgainTheCourseGoesOnAtTheLessonLeft() throws Exception {
        detail(502, "mm002");
        Activity store = shown;
        MultimediaActivity player = read(R.id.btn_book_detail_free, MultimediaActivity.class);
        assertTrue(run(10000, () -> playing() && video()));
        tap(R.id.btn_multimedia_next);
        assertTrue(run(10000, () -> audio("Listen: Planets") && playing()));

        // The lesson left is stored, so that it is found even when the service is gone.
        player.onBackPressed();
        assertTrue(run(3000, () -> player.isDestroyed() && lastLesson(502) == 2));
        shown = store;
        read(R.id.btn_book_detail_free, MultimediaActivity.class);
        assertTrue(run(10000, () -> audio("Listen: Planets") && playing()));
    }

    @Test
    public void aPaidCoursePlaysItsTrialLessonOnlyUntilItIsBought() throws Exception {
        detail(501, "mm001");
        MultimediaActivity player = read(R.id.btn_book_detail_add_collection, MultimediaActivity.class);
        assertTrue(run(10000, () -> audio("Listen: Hello") && playing()));

        // The video lesson 2 is past the trial: at the end of lesson 1 it does not play.
        seek(player, 0.95f);
        assertTrue(run(10000, () -> payDialog() != null));
        assertFalse(playing());
        assertFalse(video());
        run(10000, () -> text(R.id.tv_pay_item_name).length() > 0);
        tap(R.id.btn_pay_dismiss_dialog);
        assertTrue(run(10000, () -> payDialog() == null));
        tap(R.id.btn_multimedia_next);
        assertTrue(run(10000, () -> payDialog() != null));
        assertFalse(video());

        // Bought, it plays with its subtitles (repeated, so that they come round).
        buy("English Multimedia Course", 20.0);
        tap(R.id.btn_multimedia_repeat_mode);
        tap(R.id.btn_multimedia_next);
        assertTrue(run(20000, () -> video() && playing() && "Here is a board.".equals(subtitle())));
    }
}
