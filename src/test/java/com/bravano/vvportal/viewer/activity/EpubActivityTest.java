/*
 * Tests the EPUB reader through its screens and store. One test opens a book from its detail page,
 * turns a chapter, and toggles bookmarks, checked against the database. It then changes the font
 * size and night mode, and reopens the book to find all of these kept. Another test turns the
 * screen and checks the content width. A third checks that each page's stored position leads back
 * to that page. Each screen test calls detail before read.
 */
package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.control.EpubPrefs;
import com.bravano.vvportal.viewer.ReaderTest;
import com.bravano.vvportal.viewer.epub.layout.EpubPagination;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** Job 13: the EPUB book (chapters as pages, bookmarks, reading record, EpubPrefs settings). */
public class EpubActivityTest extends ReaderTest {

    /**
     * Reads the bookmarks of book 201 for this member straight from the database, so the count
     * doesn't rest on the button's state. A lookup failure is rethrown unchecked, so the method
     * declares no checked exception and can sit inside the conditions given to run.
     */
    private static int bookmarkCount(int member) {
        try {
            return BookDao2.getInstance().getEpubBookmarks(201, member).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chaptersTurnAndThePlaceBookmarksAndSettingsAreKept() throws Exception {
        detail(201, "epub001");
        // Keeps the detail page so that shown can be set back to it after the reader closes, and
        // its free-read button tapped again.
        Activity store = shown;
        EpubActivity book = read(R.id.btn_book_detail_free, EpubActivity.class);
        assertTrue(run(5000, () -> "1/3".equals(text(R.id.tv_epub_page_num))));
        assertTrue(text(R.id.tv_epub_page).startsWith("The Seed"));
        // the settings' defaults: brightness 125 of 255, font size 24
        assertEquals(125 / 255f, book.getWindow().getAttributes().screenBrightness, 0.001f);
        TextView page = book.findViewById(R.id.tv_epub_page);
        // The default 24 dip is turned into pixels with the device's own density, so the check
        // holds on any screen density.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, book.getResources().getDisplayMetrics()),
                page.getTextSize(), 0.5f);

        tap(R.id.btn_epub_next);
        assertEquals("2/3", text(R.id.tv_epub_page_num));
        tap(R.id.btn_epub_bookmark);
        assertTrue(find(R.id.btn_epub_bookmark).isSelected());
        int member = MyApplication.instance.pushSetting.memberId;
        // The stored count is polled rather than read once, so the check waits until the saved
        // bookmark appears in the database.
        assertTrue(run(3000, () -> bookmarkCount(member) == 1));
        tap(R.id.btn_epub_bookmark);
        assertTrue(run(3000, () -> !find(R.id.btn_epub_bookmark).isSelected() && bookmarkCount(member) == 0));
        // The third tap leaves exactly one bookmark, which the reopened book must show as
        // selected.
        tap(R.id.btn_epub_bookmark);
        assertTrue(run(3000, () -> bookmarkCount(member) == 1));
        tap(R.id.btn_epub_bookmarks);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(1, list.getListView().getCount());
        list.dismiss();

        tap(R.id.btn_epub_font_larger);
        tap(R.id.btn_epub_night);
        // One tap on the larger-font button takes the size from the default 24 to 26.
        assertEquals(26, EpubPrefs.getFontSize());
        assertTrue(EpubPrefs.isNightMode());

        // opened again at the chapter left, with its bookmark and the settings chosen
        book.onBackPressed();
        // Waits for the reader to be destroyed before the book is opened again from the kept
        // detail page.
        assertTrue(run(3000, book::isDestroyed));
        shown = store;
        EpubActivity again = read(R.id.btn_book_detail_free, EpubActivity.class);
        assertTrue(run(5000, () -> "2/3".equals(text(R.id.tv_epub_page_num))));
        assertTrue(find(R.id.btn_epub_bookmark).isSelected());
        assertTrue(find(R.id.btn_epub_night).isSelected());
        assertEquals(26, again.viewerState.fontSize);
    }

    @Test
    public void turnedTheBookLaysItsPagesOutForTheScreenAsItNowStands() throws Exception {
        detail(201, "epub001");
        read(R.id.btn_book_detail_free, EpubActivity.class);
        assertTrue(run(5000, () -> "1/3".equals(text(R.id.tv_epub_page_num))));
        turn();
        EpubActivity turned = (EpubActivity) shown;
        assertTrue(run(5000, () -> "1/3".equals(text(R.id.tv_epub_page_num))));
        // The new reader's content width is the screen width less both side borders; a 480 px
        // screen with 20 px borders gives 440.
        assertEquals(turned.getResources().getDisplayMetrics().widthPixels - 2 * turned.viewerState.borderLeftRight,
                turned.viewerState.contentWidth);
    }

    /** The reading place and bookmarks keep a page's start; each page of a long chapter is found from it again. */
    @Test
    public void everyPageOfALongChapterIsFoundAgainFromItsPlace() {
        ArrayList<CharSequence> chapters = new ArrayList<>();
        chapters.add("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13");
        EpubPagination pagination = EpubPagination.getInstance();
        pagination.paginate(chapters, new TextPaint(), 100, 1);
        // Each of the 13 short lines becomes a page of its own, as this count confirms.
        assertEquals(13, pagination.getPageCount());
        for (int page = 0; page < 13; page++) {
            // The page's start position is scaled down by POSITION_SCALE to a fraction, and
            // findPage must map that fraction back to the same page index, for every page from 0
            // to 12.
            assertEquals(page, pagination.findPage(0, pagination.getPagePosition(page) / (float) EpubPagination.POSITION_SCALE));
        }
    }
}
