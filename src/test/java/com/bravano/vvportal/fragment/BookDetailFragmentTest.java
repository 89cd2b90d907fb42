/*
 * Drives a book's detail page through the store UI against the local portal server. It checks what
 * the page shows and which action each of its three buttons offers for each charge and purchase
 * state. Every test launches the app, reaches the page from the Recommend list or a search, and
 * reads texts by view id. The tests also check what the taps leave behind: the shelf record in
 * BookDao, the pay dialog, the viewer's intent, and the reload after the server has been stopped.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 5: a book's detail page (72935), opened from a book of the Recommend list. */
public class BookDetailFragmentTest extends StorePageTest {

    /**
     * Waiting for the name in the title keeps the reads that follow from running before the detail
     * has arrived.
     */
    private void openDetail(String name) throws Exception {
        tapItem(recommendList(), name);
        assertTrue(waitText(R.id.tv_book_detail_book_name, name));
    }

    @Test
    public void showsTheBookWithItsPriceAndBuysCollectsOrTriesIt() throws Exception {
        launch();
        openDetail("Math Workbook Grade 3");
        assertEquals("Li Ming", text(R.id.tv_book_detail_author));
        // the discount runs: its price beside the base price
        assertEquals("¥9.90", text(R.id.tv_book_detail_current_price));
        assertEquals("¥15.00", text(R.id.tv_book_detail_original_price));
        assertEquals("28人购买", text(R.id.tv_book_detail_buy_count));
        assertNotNull(shownText(find(R.id.book_detail_flow_layout), "Workbook"));
        assertNotNull(shownText(find(R.id.pager_book_detail), "Stories of Numbers"));

        // sold and not bought: buy, add to the shelf, try its trial pages
        assertEquals("购买", text(R.id.btn_book_detail_free));
        tap(R.id.btn_book_detail_free);
        assertTrue(waitText(R.id.tv_pay_item_name, "Math Workbook Grade 3"));
        tap(R.id.btn_pay_dismiss_dialog);
        assertEquals("加入书架", text(R.id.btn_book_detail_shidu));
        tap(R.id.btn_book_detail_shidu);
        assertTrue(waitText(R.id.btn_book_detail_shidu, "已在书架"));
        // The shelf button writes the record: book 102, with 1 as its second key, now counts as
        // collected for the member the app holds.
        assertEquals(1, BookDao.getInstance().isCollected(102, 1, MyApplication.instance.pushSetting.memberId));
        assertEquals("试读", text(R.id.btn_book_detail_add_collection));
        tap(R.id.btn_book_detail_add_collection);
        // The trial button leaves the store for the viewer's loading activity, with up to five
        // seconds allowed for the switch.
        assertTrue(run(5000, () -> shown instanceof ViewerLoadingActivity));
        // The viewer gets the book's id as an extra; -1 would mean the extra was never put.
        assertEquals(102, shown.getIntent().getIntExtra("KEY_BOOK_ID", -1));
    }

    @Test
    public void readLogInOrBuyFollowTheChargeAndThePurchase() throws Exception {
        launch();
        openDetail("English Reader Book 1");
        assertEquals("开始阅读", text(R.id.btn_book_detail_free));
        // A null text is what this page gives for a button it does not offer, as for a book that
        // is read rather than bought.
        assertNull(text(R.id.btn_book_detail_shidu));
        assertEquals("加入书架", text(R.id.btn_book_detail_add_collection));
        shown.onBackPressed();
        // free for members: a guest is asked to log in, then reads
        openDetail("Physics Picture Atlas");
        assertEquals("登录", text(R.id.btn_book_detail_free));
        tap(R.id.btn_book_detail_free);
        assertTrue(run(3000, () -> text(R.id.btn_login_login) != null));
        type(R.id.et_login_account, "13800000001");
        type(R.id.et_login_password, "123456");
        tap(R.id.btn_login_login);
        // After the login the same detail page comes back, now offering to read.
        assertTrue(waitText(R.id.btn_book_detail_free, "开始阅读"));
        shown.onBackPressed();

        // the member's series that holds the book ran out: sold again; a book bought for good: read
        tap(R.id.tv_store_tab_rec);
        openDetail("Math in Motion");
        assertEquals("购买", text(R.id.btn_book_detail_free));
        shown.onBackPressed();
        // The search button sits inside the Recommend title bar, so it is looked up there and not
        // across the whole activity.
        tapView(shown.findViewById(R.id.stb_rec).findViewById(R.id.btn_stb_search));
        type(R.id.et_search_search, "Poems");
        tap(R.id.btn_search_search);
        tapItem(R.id.rv_search_result, "Chinese Poems Collection");
        assertTrue(waitText(R.id.tv_book_detail_book_name, "Chinese Poems Collection"));
        assertEquals("开始阅读", text(R.id.btn_book_detail_free));
        assertNull(text(R.id.btn_book_detail_shidu));
    }

    @Test
    public void aFailedLoadOffersToLoadAgain() throws Exception {
        launch();
        PortalServer.stop();
        tapItem(recommendList(), "English Reader Book 1");
        // With the server stopped the load fails and the page shows its retry view; eight seconds
        // cover the failed request.
        assertTrue(run(8000, () -> find(R.id.rl_book_detail_cry).isShown()));
        // a book put on the shelf elsewhere meanwhile: the page without a detail stays as it is
        BroadcastUtil.sendBookDetailAddCollSuccess(103);
        // The broadcast names another book, 103, and the page with no detail loaded keeps its
        // retry view.
        assertTrue(run(2000, () -> find(R.id.rl_book_detail_cry).isShown()));
        restartServer();
        // Once the server is back, tapping the retry view loads the detail again.
        tap(R.id.rl_book_detail_cry);
        assertTrue(waitText(R.id.tv_book_detail_book_name, "English Reader Book 1"));
        assertEquals("开始阅读", text(R.id.btn_book_detail_free));
        // a tag searches the books that carry it
        tapView(shownText(find(R.id.book_detail_flow_layout), "Reader"));
        // The tag's word lands in the search field of the page it opens.
        assertTrue(waitText(R.id.et_search_search, "Reader"));
        tapItem(R.id.rv_search_result, "English Reader Book 1");
    }
}
