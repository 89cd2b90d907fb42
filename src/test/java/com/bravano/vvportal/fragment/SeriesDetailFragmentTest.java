/*
 * Drives the store from launch into a series' detail page through the Recommend list, and checks
 * its header, book list and buttons against the stub portal server's data. The first test follows
 * a series that is for sale: collecting it is checked both on screen and in BookDao for the
 * current member, and then the action button opens the pay dialog. The second stops the server so
 * the page opens in its error view, and checks that a collect broadcast leaves that view as it is.
 * It then restarts the server, retries through the error view, and follows the open button into
 * the series' shelf grid.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 6: a series' detail page (72906), opened from a series of the Recommend list. */
public class SeriesDetailFragmentTest extends StorePageTest {

    /**
     * tapItem only taps, so the header showing the same name is what confirms that the page
     * opened; waitText gives it up to 8 s.
     */
    private void openSeries(String name) throws Exception {
        tapItem(recommendList(), name);
        assertTrue(waitText(R.id.tv_series_header_name, name));
    }

    @Test
    public void showsTheSeriesAndItsBooksAndCollectsOrBuysIt() throws Exception {
        launch();
        openSeries("Math and Science");
        assertEquals("¥25.00", text(R.id.tv_series_header_price));
        assertEquals("加入书架", text(R.id.btn_series_header_collect));
        tap(R.id.btn_series_header_collect);
        assertTrue(waitText(R.id.btn_series_header_collect, "已在书架"));
        // The label change alone does not prove storage, so isCollected must return 1 for id 1002,
        // with 2 as its second argument, for the current member.
        assertEquals(1, BookDao.getInstance().isCollected(1002, 2, MyApplication.instance.pushSetting.memberId));
        RecyclerView books = (RecyclerView) find(R.id.rv_series_detail);
        assertNotNull(listText(books, "Physics Picture Atlas"));
        assertNotNull(listText(books, "Science Multimedia Course"));
        // for sale and not bought: the pay dialog of the series
        books.scrollToPosition(0);
        // The list goes back to its top first so that the header row, which holds the action
        // button, is laid out again; the button must show its buy label before it is tapped.
        assertTrue(waitText(R.id.btn_series_header_action, "立即购买"));
        tap(R.id.btn_series_header_action);
        // The pay dialog shows the series' name as its item, which proves it was opened for the
        // series and not for one of its books.
        assertTrue(waitText(R.id.tv_pay_item_name, "Math and Science"));
    }

    @Test
    public void aSeriesNotForSaleOpensItsBooksWithTheirOwnPurchaseState() throws Exception {
        launch();
        // With the stub server stopped, the detail request fails, and the page falls back to its
        // error view within up to 8 s.
        PortalServer.stop();
        tapItem(recommendList(), "English Starter Pack");
        assertTrue(run(8000, () -> find(R.id.rl_book_detail_cry).isShown()));
        // a series put on the shelf elsewhere meanwhile: the page without a detail stays as it is
        BroadcastUtil.sendSeriesDetailAddCollSuccess(1002);
        // After the collect broadcast for 1002, the error view must still be shown, so a page
        // without a detail is not rebuilt by it.
        assertTrue(run(2000, () -> find(R.id.rl_book_detail_cry).isShown()));
        restartServer();
        // With the server back, tapping the error view retries the request, which now fills in the
        // header.
        tap(R.id.rl_book_detail_cry);
        assertTrue(waitText(R.id.tv_series_header_name, "English Starter Pack"));
        // A series that is not for sale has no price text, so text yields null, and its action
        // button offers to open the series instead of buying it.
        assertNull(text(R.id.tv_series_header_price));
        assertEquals("打开", text(R.id.btn_series_header_action));
        tap(R.id.btn_series_header_action);
        // the series grid: free books to download, a sold one to buy
        assertEquals("下载", rowText(R.id.rv_book_shelf_series, "English Reader Book 1", R.id.tv_shelf_book_state));
        assertEquals("购买", rowText(R.id.rv_book_shelf_series, "English Multimedia Course", R.id.tv_shelf_book_state));
    }
}
