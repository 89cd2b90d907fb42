/*
 * Checks a book's download against the local PortalServer using ReaderTest's helpers. detail opens
 * book 101's detail page, readBook taps read and waits through ViewerLoadingActivity into
 * BookActivity, and served gives the number of server requests that match a text. The tests track
 * which files were fetched and by which ranges, the stored download status, the cached pages and
 * the stored update time. They cover first reading, leaving, resuming from the shelf, a
 * half-written .tmp file, a changed server book, cancelling, a tablet rotation and a stopped
 * server.
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.viewer.ReaderTest;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.pdf.bitmap.PageLayoutUtil;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** Job 10: a book's download (book info, files by HTTP Range, progress, stop, resume, cancel, update check). */
public class DownloadManagerTest extends ReaderTest {

    /**
     * Start of the log entry for a ranged 206 answer on the book's PDF body; each page cut from
     * the body adds one such entry.
     */
    private static final String BODY_RANGE = "pdf001/pdf -> 206 (8";

    /**
     * The loading activity, kept after it is replaced so that its final progress text can still be
     * read.
     */
    private Activity loading;

    private Book openBook() throws Exception {
        detail(101, "pdf001");
        return readBook();
    }

    /**
     * Needs the detail page already shown; returns the book row as stored once the reader is open.
     */
    private Book readBook() throws Exception {
        tap(R.id.btn_book_detail_free);
        assertTrue(run(5000, () -> shown instanceof ViewerLoadingActivity));
        loading = shown;
        assertTrue(run(40000, () -> shown instanceof BookActivity));
        return BookDao.getInstance().getBookWithPay(101);
    }

    /** The book's stored download state: 1 started, 2 stopped, 3 done, 4 waiting. */
    private static int status() {
        try {
            return BookDao.getInstance().getBookWithPay(101).downloadStatus;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long updateTime() {
        try {
            return BookDao2.getInstance().getBookUpdateTime(101);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void readButtonFetchesTheBookInfoAndTheFirstPagesByRangeWithProgress() throws Exception {
        openBook();

        assertEquals("100%", ((android.widget.TextView) loading.findViewById(R.id.tv_progress)).getText().toString());
        // A first open fetches the book info as one update-list call and one book_link.json.
        assertEquals(1, served("(updateList)"));
        assertEquals(1, served("pdf001/res/book_link.json"));
        // the first three pages are cut out of the book's body, each by its own range
        assertEquals(3, served(BODY_RANGE));
        // Only pages 1 to 3 are cached at first; page 4 waits for the full download.
        assertTrue(PageLayoutUtil.isPageCached(101, 3));
        assertFalse(PageLayoutUtil.isPageCached(101, 4));
        assertEquals(1700000101L, updateTime());
    }

    @Test
    public void readingStopsAfterThePagesReadAndTheShelfButtonResumesTheRest() throws Exception {
        Book book = openBook();
        // Leaving the reader stops the download partway, stored as status 2, before the page video
        // is fetched.
        shown.onBackPressed();
        assertTrue(run(10000, () -> status() == 2));
        assertEquals(0, served("m2.mp4"));

        // Wraps the stored book in a shelf item; startDownload resumes it until status 3 (done).
        ShelfItem item = new ShelfItem(1, 0, 0, book, false);
        BookManager.getInstance().startDownload(item);
        assertTrue(run(30000, () -> status() == 3));
        assertEquals(100, BookDao.getInstance().getBookWithPay(101).downloadProgress);
        assertTrue(PageLayoutUtil.isPageCached(101, 4));
        // only what was missing: page 4 and the page video
        assertEquals(4, served(BODY_RANGE));
        assertEquals(1, served("pdf001/pdf/m2.mp4 -> 206"));

        // the shelf's stop leaves a finished book finished
        BookManager.getInstance().syncBookData(item);
        // Gives syncBookData up to 2 s to act; the condition never holds, so this only waits.
        run(2000, () -> false);
        assertEquals(3, status());
    }

    @Test
    public void aFileLeftHalfFetchedIsCompletedFromWhereItStopped() throws Exception {
        detail(101, "pdf001");
        byte[] auth;
        // Reads the whole getAuthKey file from the server to learn its bytes and length.
        try (InputStream in = new URL("http://127.0.0.1:" + PortalServer.port()
                + "/res/files/bravano/pdf/pdf001/getAuthKey").openStream()) {
            auth = in.readAllBytes();
        }
        // as left by an app that was stopped in the middle of the file
        try (FileOutputStream out = new FileOutputStream(CacheFileUtil.getHashedFile(101, "getAuthKey") + ".tmp")) {
            // Leaves the first 100 bytes in the .tmp file beside the hashed cache path, as a
            // download cut short would.
            out.write(Arrays.copyOf(auth, 100));
        }

        readBook();

        // The resume asks only for the rest: for a 1000-byte file the entry reads 900 of 1000.
        assertEquals(1, served("getAuthKey -> 206 (" + (auth.length - 100) + " of " + auth.length));
        assertTrue(PageLayoutUtil.isPageCached(101, 1));
    }

    @Test
    public void theUpdateCheckFetchesTheBookInfoAgainOnlyAfterTheServerChangedIt() throws Exception {
        detail(101, "pdf001");
        Activity store = shown;
        readBook();
        shown.onBackPressed();
        run(2000, () -> false);
        // Reopening with the server unchanged calls update-list again (2 in all) but does not
        // fetch book_link.json again.
        BookManager.getInstance().openBookDefault(store, 101, false, 101, "bravano", "pdf001", 0);
        assertTrue(run(20000, () -> served("(updateList)") == 2 && shown instanceof BookActivity && !shown.isFinishing()));
        assertEquals(1, served("pdf001/res/book_link.json"));

        // touchBook changes the server's copy of book 101, so the next open fetches book_link.json
        // again and stores a later update time.
        PortalServer.touchBook(101);
        shown.onBackPressed();
        run(2000, () -> false);
        BookManager.getInstance().openBookDefault(store, 101, false, 101, "bravano", "pdf001", 0);
        assertTrue(run(20000, () -> served("pdf001/res/book_link.json") == 2));
        assertTrue(run(10000, () -> updateTime() > 1700000101L));
    }

    @Test
    public void backOnTheLoadingScreenCancelsTheDownloadAndOpensNoBook() throws Exception {
        detail(101, "pdf001");
        tap(R.id.btn_book_detail_free);
        assertTrue(run(5000, () -> shown instanceof ViewerLoadingActivity));
        // Back on the loading screen cancels the task: no reader opens within 10 s, no task is
        // left active, and the status is stopped (2).
        shown.onBackPressed();

        assertFalse(run(10000, () -> shown instanceof BookActivity));
        assertNull(DownloadManager.getInstance().findActiveTask(101));
        assertEquals(2, status());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletTurnedWhileTheBookDownloadsOpensItWhenDone() throws Exception {
        detail(101, "pdf001");
        tap(R.id.btn_book_detail_free);
        // Waits until the progress reads 1% to 99%, so the rotation happens in the middle of the
        // download.
        assertTrue(run(5000, () -> shown instanceof ViewerLoadingActivity && text(R.id.tv_progress).matches("[1-9][0-9]?%")));
        turn();

        assertTrue(run(40000, () -> shown instanceof BookActivity));
    }

    @Test
    public void withoutTheServerTheLoadingScreenClosesAndTheDownloadStops() throws Exception {
        detail(101, "pdf001");
        // With the server stopped before the tap, the download cannot proceed; the loading screen
        // must finish itself and leave status 2.
        PortalServer.stop();
        tap(R.id.btn_book_detail_free);
        assertTrue(run(5000, () -> shown instanceof ViewerLoadingActivity));

        assertTrue(run(20000, () -> shown.isFinishing()));
        assertFalse(shown instanceof BookActivity);
        assertEquals(2, status());
    }
}
