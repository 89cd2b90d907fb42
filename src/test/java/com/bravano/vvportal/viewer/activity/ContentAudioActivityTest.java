package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.export.MultimediaPrefs;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 14: the audio course (ContentAudioActivity, LessonAudioPlayService). */
public class ContentAudioActivityTest extends CourseTest {

    private String lesson() {
        return text(R.id.tv_audio_cur_track);
    }

    /** Drags the seek bar to this fraction of the lesson. */
    private void seek(ContentAudioActivity audio, float fraction) {
        SeekBar bar = audio.findViewById(R.id.sb_content_audio);
        audio.onStartTrackingTouch(bar);
        bar.setProgress((int) (bar.getMax() * fraction));
        audio.onStopTrackingTouch(bar);
    }

    /** The playlist, opened when it is not. */
    private RecyclerView playlist(ContentAudioActivity audio) throws Exception {
        if (audio.getFragmentManager().findFragmentByTag("FRAG_AUDIO_PLAYLIST") == null) {
            tap(R.id.btn_audio_playlist);
        }
        assertTrue(run(10000, () -> audio.getFragmentManager().findFragmentByTag("FRAG_AUDIO_PLAYLIST") != null));
        DialogFragment list = (DialogFragment) audio.getFragmentManager().findFragmentByTag("FRAG_AUDIO_PLAYLIST");
        return list.getDialog().findViewById(R.id.rv_audio_playlist);
    }

    @Test
    public void playsPausesSeeksRepeatsAndMovesThroughTheLessonsWithTheirLyrics() throws Exception {
        detail(301, "aud001");
        ContentAudioActivity audio = read(R.id.btn_book_detail_free, ContentAudioActivity.class);
        assertTrue(run(10000, () -> playing() && "Greetings".equals(lesson())));
        assertEquals("Listening English 1", text(R.id.tv_audio_title));
        tap(R.id.btn_audio_play);
        assertFalse(playing());

        // The lyrics page: the lesson's lyrics (the server sends them encrypted), the line at the
        // play position highlighted; a tap on a line, or a drag of the seek bar, moves the position.
        RecyclerView lyrics = audio.findViewById(R.id.rv_lrc);
        assertTrue(run(10000, () -> lyrics.getAdapter().getItemCount() == 3 && highlighted(lyrics) != null));
        seek(audio, 0);
        tap(R.id.btn_audio_play);
        assertTrue(playing());
        tapView(shownText(lyrics, "How are you?"));
        assertTrue(run(10000, () -> "How are you?".equals(highlighted(lyrics))));
        assertTrue(player().getCurrentPosition() >= 2000);
        tap(R.id.btn_audio_play);
        seek(audio, 0.25f);
        assertTrue(run(5000, () -> player().getCurrentPosition() == 1250));
        tap(R.id.btn_audio_play);
        assertTrue(run(10000, () -> "Good morning.".equals(highlighted(lyrics))));
        tap(R.id.btn_audio_play);
        assertFalse(playing());

        // Repeat the lesson: at its end it plays again; sequential: the next lesson follows.
        tap(R.id.btn_audio_repeat_switch);
        assertEquals(2, MultimediaPrefs.getAudioRepeatMode());
        assertEquals("单曲循环", text(R.id.tv_audio_hint));
        seek(audio, 0.95f);
        tap(R.id.btn_audio_play);
        assertTrue(run(10000, () -> player().getCurrentPosition() < 1000 && playing()));
        assertEquals("Greetings", lesson());
        tap(R.id.btn_audio_repeat_switch);
        assertEquals("顺序播放", text(R.id.tv_audio_hint));
        assertTrue(run(10000, () -> "At School".equals(lesson()) && playing()));
        assertTrue(run(10000, () -> "This is my desk.".equals(highlighted(lyrics))));

        tap(R.id.btn_audio_play);
        tap(R.id.btn_audio_next);
        assertTrue(run(10000, () -> "At Home".equals(lesson()) && playing()));
        tap(R.id.btn_audio_play);
        tap(R.id.btn_audio_pre);
        assertTrue(run(10000, () -> "At School".equals(lesson()) && playing()));

        // The playlist plays the lesson tapped; before the first lesson there is none to play.
        tapLesson(playlist(audio), "Greetings", false);
        assertTrue(run(10000, () -> "Greetings".equals(lesson()) && playing()));
        tap(R.id.btn_audio_playlist);
        assertTrue(run(10000, () -> audio.getFragmentManager().findFragmentByTag("FRAG_AUDIO_PLAYLIST") == null));
        tap(R.id.btn_audio_play);
        tap(R.id.btn_audio_pre);
        assertEquals("暂无可播放的课时", toast());
        assertEquals("Greetings", lesson());
    }

    @Test
    public void aPaidCoursePlaysItsTrialLessonsOnlyUntilItIsBought() throws Exception {
        detail(302, "aud002");
        assertEquals("试听", text(R.id.btn_book_detail_add_collection));
        ContentAudioActivity audio = read(R.id.btn_book_detail_add_collection, ContentAudioActivity.class);
        assertTrue(run(10000, () -> playing() && "Quiet Night".equals(lesson())));

        // Lesson 2 is past the trial: at the end of lesson 1 it does not play, the buy dialog shows.
        seek(audio, 0.95f);
        assertTrue(run(10000, () -> payDialog() != null));
        assertFalse(playing());
        assertEquals("Quiet Night", lesson());
        run(10000, () -> text(R.id.tv_pay_item_name).length() > 0);
        tap(R.id.btn_pay_dismiss_dialog);
        assertTrue(run(10000, () -> payDialog() == null));
        tap(R.id.btn_audio_next);
        assertTrue(run(10000, () -> payDialog() != null));
        assertEquals("Quiet Night", lesson());

        // Bought in that dialog, the course plays on.
        buy("Poems Read Aloud", 5.0);
        tap(R.id.btn_audio_next);
        assertTrue(run(10000, () -> "Spring Dawn".equals(lesson()) && playing()));
    }

    @Test
    public void aCourseFreeAfterLoginAsksAGuestToLogInAndThenPlays() throws Exception {
        detail(303, "aud003");
        // Opened as the bookshelf opens it: a guest may play none of its lessons.
        BookManager.getInstance().openBookDefault(shown, 303, false, 101, "bravano", "aud003", 2);
        assertTrue(run(40000, () -> shown instanceof ContentAudioActivity));
        ContentAudioActivity audio = (ContentAudioActivity) shown;
        assertTrue(run(10000, () -> "暂无可播放的课时".equals(toast())));

        // A locked lesson of the playlist brings the login page of the main screen.
        tapLesson(playlist(audio), "The Moon Boat", false);
        assertTrue(run(10000, () -> shown != audio && text(R.id.btn_login_login).length() > 0));
        ((EditText) find(R.id.et_login_account)).setText("13800000001");
        ((EditText) find(R.id.et_login_password)).setText("123456");
        tap(R.id.btn_login_login);
        assertTrue(run(10000, () -> MyApplication.instance.pushSetting.memberId == 1001));

        shown = audio;
        tapLesson(playlist(audio), "The Moon Boat", false);
        assertTrue(run(10000, () -> "The Moon Boat".equals(lesson()) && playing()));
        assertNull(payDialog());
    }
}
