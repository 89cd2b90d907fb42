/*
 * Drives the reader from the detail page of book 101 (pdf001) to page 3, opens that page's
 * full-screen video link, and checks the player. It checks subtitles that follow the playback
 * position, the duration label, pausing, the download button and closing. The test gets hold of
 * the FullScreenVideoView's Robolectric shadow, sets the duration and fires onPrepared itself.
 */
package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.bravano.vvportal.viewer.ReaderTest;
import com.bravano.vvportal.viewer.pdf.mediacontroll.link.LinkView;
import com.bravano.vvportal.viewer.video.view.FullScreenVideoView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

/** Job 12: a page link's video full screen, with its subtitles and its download button. */
public class PDFVideoActivityTest extends ReaderTest {

    @Test
    public void theLinkedVideoPlaysFullScreenWithSubtitlesAndIsDownloadedOnRequest() throws Exception {
        detail(101, "pdf001");
        BookActivity book = read(R.id.btn_book_detail_free, BookActivity.class);
        // Two taps at 0.9f across the pages view turn from page 1 to page 3, as the 3/4 counter
        // then confirms.
        tapAt(book.findViewById(R.id.fl_book_pages), 0.9f);
        tapAt(book.findViewById(R.id.fl_book_pages), 0.9f);
        assertEquals("3/4", text(R.id.tv_viewer_page_num));
        ViewGroup links = book.findViewById(R.id.fl_book_links);
        // Page 3 has two link overlays, and their order is not relied on.
        assertTrue(run(5000, () -> links.getChildCount() == 2));
        LinkView videoLink = (LinkView) links.getChildAt(0);
        // The overlay whose media item has mode 4 is the one that opens PDFVideoActivity.
        if (videoLink.getMediaItem().mode != 4) {
            videoLink = (LinkView) links.getChildAt(1);
        }
        tapView(videoLink);
        assertTrue(run(5000, () -> shown instanceof PDFVideoActivity));
        PDFVideoActivity video = (PDFVideoActivity) shown;

        // it plays at once, with the subtitle of the start, then of where the player has got to
        assertTrue(run(5000, () -> "Look at the picture.".equals(text(R.id.tv_video_subtitle))));
        FullScreenVideoView view = (FullScreenVideoView) ((ViewGroup) video.findViewById(R.id.pdf_video)).getChildAt(0);
        ShadowVideoView device = shadowOf(view);
        // The player is already started before onPrepared has been fired.
        assertEquals(ShadowVideoView.START, device.getCurrentVideoState());
        // A duration of 3000 ms is shown as mm:ss, so the label reads 00:03.
        device.setDuration(3000);
        device.getOnPreparedListener().onPrepared(null);
        assertEquals("00:03", text(R.id.tv_video_control_duration));
        // 1500 ms is half way in, where the second subtitle line applies.
        view.seekTo(1500);
        assertTrue(run(5000, () -> "What do you see?".equals(text(R.id.tv_video_subtitle))));
        // The play button toggles, so pressing it while playing pauses.
        tap(R.id.btn_video_control_play);
        assertEquals(ShadowVideoView.PAUSE, device.getCurrentVideoState());

        // streamed until the download button fetches the file
        assertEquals(0, served("m2.mp4"));
        // Before the tap, the server has answered nothing for m2.mp4, and the button shows the
        // download label sts_14010.
        assertEquals(video.getString(R.string.sts_14010), text(R.id.btn_video_control_download));
        tap(R.id.btn_video_control_download);
        // The download has ended when the progress text shows sts_18010.
        assertTrue(run(10000, () -> video.getString(R.string.sts_18010).equals(text(R.id.tv_video_control_download_progress))));
        // Exactly one request for the file was served, answered 206 (HTTP Partial Content).
        assertEquals(1, served("pdf001/pdf/m2.mp4 -> 206"));

        tap(R.id.btn_video_control_close);
        // Close must finish the activity, not just stop the video.
        assertTrue(run(3000, video::isDestroyed));
    }
}
