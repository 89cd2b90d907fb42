/*
 * Opens PDF books from the store's detail screen through ReaderTest, and checks BookActivity's
 * page label after taps, menu picks and search hits. The first test also checks a bookmark saved
 * through BookDao2, and that the last page is restored when the book opens again. The second seeds
 * a last page past a trial's free pages, runs into the trial's end, then records a purchase and
 * sends the pay-success broadcast so that later pages open. The third shows a guest trial that
 * asks for a login at its end and carries on once the login has succeeded.
 */
package com.bravano.vvportal.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.bookshelf.query.BookDao2;
import com.bravano.vvportal.bookshelf.query.PurchaseDataManager;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.viewer.ReaderTest;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the PDF book (pages, page turn, catalogue, search, share, bookmarks, last page, trial). */
public class BookActivityTest extends ReaderTest {

    /**
     * Taps the page container at a fraction of its width: 0.9 turns forward and 0.1 turns back.
     */
    private void tapPages(BookActivity book, float fraction) {
        tapAt(book.findViewById(R.id.fl_book_pages), fraction);
    }

    /**
     * Opens the viewer menu and waits for its dialog fragment by tag; the list it returns is the
     * catalogue, with its chapters first and its bookmarks after them.
     */
    private ListView menu(Activity book) throws Exception {
        tap(R.id.btn_viewer_menu);
        assertTrue(run(3000, () -> book.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu") != null));
        DialogFragment menu = (DialogFragment) book.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu");
        return (ListView) menu.getDialog().findViewById(R.id.lv_viewer_menu);
    }

    @Test
    public void pagesTurnByTapCatalogueAndSearchAndTheBookmarkAndLastPageAreKept() throws Exception {
        detail(101, "pdf001");
        Activity store = shown;
        BookActivity book = read(R.id.btn_book_detail_free, BookActivity.class);
        ImageView left = book.findViewById(R.id.iv_book_page_left);
        // The label reads current page over total, and this book has four pages.
        assertEquals("1/4", text(R.id.tv_viewer_page_num));
        // The page bitmap arrives after the activity shows, so the left image is polled for up to
        // 5 s.
        assertTrue(run(5000, () -> left.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) left.getDrawable()).getBitmap().getWidth() != 150));

        tapPages(book, 0.9f);
        assertTrue(run(3000, () -> "2/4".equals(text(R.id.tv_viewer_page_num))));
        tapPages(book, 0.1f);
        assertTrue(run(3000, () -> "1/4".equals(text(R.id.tv_viewer_page_num))));

        ListView catalogue = menu(book);
        // There are four rows, one per chapter; row 2 is the third chapter, so picking it lands on
        // 3/4.
        assertEquals(4, catalogue.getCount());
        assertTrue(((String) catalogue.getItemAtPosition(2)).startsWith("Unit 3 Numbers"));
        catalogue.performItemClick(catalogue, 2, 2);
        assertTrue(run(3000, () -> "3/4".equals(text(R.id.tv_viewer_page_num))));

        tap(R.id.tv_book_bookmark);
        assertTrue(find(R.id.tv_book_bookmark).isSelected());
        int member = MyApplication.instance.pushSetting.memberId;
        // Reads the bookmark pages of book 101 for this member; bookmarks turns any storage
        // failure into an AssertionError, which ends the wait at once.
        assertTrue(run(3000, () -> bookmarks(member).contains(3)));

        tap(R.id.btn_viewer_search);
        assertTrue(run(3000, () -> find(R.id.et_viewer_search) != null));
        ((TextView) find(R.id.et_viewer_search)).setText("apple");
        tap(R.id.btn_viewer_search_go);
        // The status must equal the formatted count string for 2 hits, and result row 1 holds the
        // sentence on page 2.
        assertTrue(run(5000, () -> text(R.id.tv_viewer_search_status).equals(book.getString(R.string.viewer_search_count, 2))));
        ListView results = book.findViewById(R.id.lv_viewer_search_result);
        assertTrue(((String) results.getItemAtPosition(1)).contains("The apple is red."));
        results.performItemClick(results, 1, 1);
        // Picking a result turns to its page and clears the searching flag in viewerState.
        assertTrue(run(3000, () -> "2/4".equals(text(R.id.tv_viewer_page_num)) && !book.viewerState.isSearching));

        tap(R.id.btn_viewer_share);
        assertTrue(run(2000, () -> book.getFragmentManager().findFragmentByTag("FRAG_VVP_SHARE") != null));

        // closed and opened again: at the last page, with the bookmark in the catalogue
        book.onBackPressed();
        // Waiting for destruction lets the book store its last page first; shown is then set back
        // to the store so the free button can be found.
        assertTrue(run(3000, book::isDestroyed));
        shown = store;
        BookActivity again = read(R.id.btn_book_detail_free, BookActivity.class);
        assertEquals("2/4", text(R.id.tv_viewer_page_num));
        ListView catalogueAgain = menu(again);
        // Row 4 comes after the four chapters, and it is the bookmark for page 3 in the bookmark
        // string's format.
        assertEquals(again.getString(R.string.viewer_bookmark_page, 3), catalogueAgain.getItemAtPosition(4));
    }

    private static java.util.ArrayList<Integer> bookmarks(int member) {
        try {
            return BookDao2.getInstance().getBookmarkPages(101, member);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aTrialStopsAtItsFreePagesUntilTheBookIsBought() throws Exception {
        detail(102, "pdf002");
        // a last page past the free ones, as kept from before, opens the trial at its first page
        BookDao.getInstance().saveLastReadPage(102, 4);
        // The cover image opens this book as a trial, unlike the free button used by the first
        // test.
        BookActivity book = read(R.id.iv_book_detail_book, BookActivity.class);
        assertEquals("1/4", text(R.id.tv_viewer_page_num));
        tapPages(book, 0.9f);
        assertTrue(run(3000, () -> "2/4".equals(text(R.id.tv_viewer_page_num))));

        tapPages(book, 0.9f);
        run(2000, () -> false);
        // The page stays at 2/4, so the trial allows two pages, and its end shows a toast and the
        // pay dialog.
        assertEquals("2/4", text(R.id.tv_viewer_page_num));
        assertEquals(book.getString(R.string.viewer_trial_end), ShadowToast.getTextOfLatestToast());
        assertNotNull(book.getFragmentManager().findFragmentByTag("FRAG_PAY"));
        assertFalse(book.viewerState.isPurchased);

        // the pay dialog's success: the purchase recorded, then the viewer told
        long now = System.currentTimeMillis() / 1000;
        // Saves a purchase of book 102 for this member, running from now until one day later (now
        // + 86400 seconds).
        PurchaseDataManager.getInstance().savePurchase(1, 102, MyApplication.instance.pushSetting.memberId, 101,
                "bravano", "pdf002", "Math Workbook Grade 3", now, 9.9, "Li Ming", "", "cover", 0, now + 86400, 0);
        // The broadcast is what updates viewerState, so the purchase must be saved before it is
        // sent.
        BroadcastUtil.handlePaySuccess(102, 1);
        assertTrue(run(5000, () -> book.viewerState.isPurchased));
        tapPages(book, 0.9f);
        assertTrue(run(3000, () -> "3/4".equals(text(R.id.tv_viewer_page_num))));
    }

    @Test
    public void aBookFreeOnceLoggedInIsATrialForTheGuestUntilTheLogin() throws Exception {
        detail(103, "pdf003");
        BookActivity book = read(R.id.iv_book_detail_book, BookActivity.class);
        // This book has three pages, and the guest gets only the first.
        assertEquals("1/3", text(R.id.tv_viewer_page_num));
        tapPages(book, 0.9f);

        // the trial's end asks for the login, and the book goes on after it
        assertTrue(run(5000, () -> find(R.id.btn_login_login) != null && find(R.id.btn_login_login).isShown()));
        // The label is read from the book itself, because shown is now the login screen.
        assertEquals("1/3", ((TextView) book.findViewById(R.id.tv_viewer_page_num)).getText().toString());
        ((TextView) find(R.id.et_login_account)).setText("13800000001");
        ((TextView) find(R.id.et_login_password)).setText("123456");
        tap(R.id.btn_login_login);
        assertTrue(run(10000, () -> !book.viewerState.isTrial));
        // shown is set back to the book so that text reads the book's page label again.
        shown = book;
        tapPages(book, 0.9f);
        assertTrue(run(3000, () -> "2/3".equals(text(R.id.tv_viewer_page_num))));
    }
}
