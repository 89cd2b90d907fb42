/*
 * Reads the PDF book pdf001 and checks each kind of link overlay on its pages against the
 * background music that PDFMediaService plays. Page 1 has an audio link, page 2 an image and a
 * text, and page 3 an in-page video. The test binds to the service itself so that it can ask
 * whether audio is playing at each step.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravano.vvportal.viewer.ReaderTest;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Job 12: the media of a PDF book's pages (link overlays and background music). */
public class LinkViewTest extends ReaderTest {

    /**
     * Set by the connection callback; null until the service has connected.
     */
    private PDFMediaService service;

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running, then polls for
     * up to 2 seconds until onServiceConnected has stored it.
     */
    private PDFMediaService service() throws Exception {
        app().bindService(new Intent(app(), PDFMediaService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The MediaBinder gives access to the service object, so the test can query its
                // playback state directly.
                service = ((PDFMediaService.MediaBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        run(2000, () -> service != null);
        return service;
    }

    /** The overlay of the shown pages that shows what the link's show type asks for. */
    private LinkView link(BookActivity book, int showType) {
        ViewGroup links = book.findViewById(R.id.fl_book_links);
        // Returns the first overlay whose media item type matches. The tests below use type 1 for
        // the audio link, 4 for the image and 3 for the in-page video.
        for (int i = 0; i < links.getChildCount(); i++) {
            LinkView link = (LinkView) links.getChildAt(i);
            if (link.getMediaItem().type == showType) {
                return link;
            }
        }
        // A missing overlay fails the test here, with the type named, rather than later as a null
        // pointer.
        throw new AssertionError("no link of show type " + showType);
    }

    /**
     * Finds the first direct child that is an instance of type, subclasses included. It returns
     * null when there is none, and the page-2 wait treats that as not loaded yet.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void linksPlayAudioShowImageTextAndVideoOverTheBackgroundMusic() throws Exception {
        detail(101, "pdf001");
        BookActivity book = read(R.id.btn_book_detail_free, BookActivity.class);
        PDFMediaService player = service();
        // The background music starts on its own once the book opens, and the bgm button is shown
        // with it.
        assertTrue(run(10000, player::isAudioPlaying));
        assertEquals(View.VISIBLE, find(R.id.btn_page_bgm).getVisibility());

        // page 1: an audio link plays its segment in place of the music, which comes back after it
        tapView(link(book, 1));
        // While the audio link plays, its music button is selected and the service reports audio
        // playing.
        assertTrue(find(R.id.btn_page_link_music).isSelected());
        assertTrue(player.isAudioPlaying());
        assertTrue(run(10000, () -> !find(R.id.btn_page_link_music).isSelected() && player.isAudioPlaying()));

        // page 2: an image and a text over the page
        tapAt(book.findViewById(R.id.fl_book_pages), 0.9f);
        // The wait covers both the page turn and the ImageView being added to the type-4 overlay,
        // which can come after the counter changes.
        assertTrue(run(5000, () -> "2/4".equals(text(R.id.tv_viewer_page_num))
                && child(link(book, 4), ImageView.class) != null));
        // The image has been loaded into a BitmapDrawable.
        assertTrue(child(link(book, 4), ImageView.class).getDrawable() instanceof BitmapDrawable);
        // trim() lets the text view hold surrounding whitespace.
        assertTrue(run(3000, () -> "An apple a day keeps the doctor away.".equals(text(R.id.tv_embed_view).trim())));

        // page 3: the video in the page plays where it is, and the music makes way for it
        tapAt(book.findViewById(R.id.fl_book_pages), 0.9f);
        assertTrue(run(5000, () -> "3/4".equals(text(R.id.tv_viewer_page_num))));
        LinkView video = link(book, 3);
        tapView(video.findViewById(R.id.vi_video_center_play));
        // The in-page player sits inside rl_small_video_layout of the video overlay.
        FullScreenVideoView view = child((ViewGroup) video.findViewById(R.id.rl_small_video_layout), FullScreenVideoView.class);
        ShadowVideoView device = shadowOf(view);
        assertNotNull(device.getVideoPath());
        // The shadow does not prepare by itself, so onPrepared is fired by hand.
        device.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, device.getCurrentVideoState());
        // Once started, the first-frame image is hidden with INVISIBLE, which keeps its space in
        // the layout.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.iv_video_first_image).getVisibility());
        // The service's music has stopped for the video.
        assertFalse(player.isAudioPlaying());
    }
}
