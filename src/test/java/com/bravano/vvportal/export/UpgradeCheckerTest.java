/*
 * Opens EPUB book 201 so that its database row and book directory exist, then calls checkUpgrade
 * with several earlier versions. Versions 2.17.0 and 2.18.1 must leave both in place. 2.9 must
 * delete both, which shows that the version parts are compared as numbers, not as text.
 */
package com.bravano.vvportal.export;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

import java.io.File;

/**
 * Job 32: a start after an upgrade from a source version below 2.17.0 removes the EPUB books'
 * data (MyApplication hands the stored version to checkUpgrade).
 */
public class UpgradeCheckerTest extends AppTest {

    /**
     * The EPUB data counts as kept only while the id list still holds 201 and its directory under
     * the book dir exists.
     */
    private static boolean epubKept() throws Exception {
        return BookDao2.getInstance().getEpubBookIds().contains(201) && new File(CacheFileUtil.getBookDir(), "201").exists();
    }

    @Test
    public void epubDataIsRemovedOnlyBelowVersion2170() throws Exception {
        launch();
        ((BookStoreActivity) shown).openDetail(201, 1, "epub001", 101, "bravano");
        assertTrue(run(8000, () -> find(R.id.btn_book_detail_free) != null && find(R.id.btn_book_detail_free).isShown()));
        tap(R.id.btn_book_detail_free);
        assertTrue(run(60000, () -> shown instanceof EpubActivity));
        // Polled with a variant that answers false on errors, since the data may still be written
        // while the reader starts.
        assertTrue(run(5000, UpgradeCheckerTest::epubKeptQuietly));

        // At or above 2.17.0 the data stays.
        UpgradeChecker.getInstance().checkUpgrade("2.17.0");
        UpgradeChecker.getInstance().checkUpgrade("2.18.1");
        // Waits up to 2 s, so any removal started by those calls would have finished before the
        // check.
        run(2000, () -> false);
        assertTrue(epubKept());

        // The parts compare as numbers: 2.9 is below 2.17.0.
        UpgradeChecker.getInstance().checkUpgrade("2.9");
        assertTrue(run(5000, () -> !new File(CacheFileUtil.getBookDir(), "201").exists()));
        assertFalse(BookDao2.getInstance().getEpubBookIds().contains(201));
    }

    /**
     * Returns false instead of throwing, so run keeps polling through a failed query.
     */
    private static boolean epubKeptQuietly() {
        try {
            return epubKept();
        } catch (Exception e) {
            return false;
        }
    }
}
