package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/**
 * Job 8: the shelf tab: the books and series collected, the books read last, a series' books in
 * the series grid, the purchases and the series' new books synced from the server, removal.
 */
public class CollectionFragmentTest extends StorePageTest {

    /** Adds the series and then the book of the Recommend list to the shelf from their detail pages. */
    private void collect(String series, String book) throws Exception {
        tapItem(recommendList(), series);
        assertTrue(waitText(R.id.tv_series_header_name, series));
        tap(R.id.btn_series_header_collect);
        assertTrue(waitText(R.id.btn_series_header_collect, "已在书架"));
        shown.onBackPressed();
        if (book != null) {
            tapItem(recommendList(), book);
            assertTrue(waitText(R.id.tv_book_detail_book_name, book));
            tap(R.id.btn_book_detail_shidu);
            assertTrue(waitText(R.id.btn_book_detail_shidu, "已在书架"));
            shown.onBackPressed();
        }
    }

    private boolean requested(String code, int user) {
        return PortalServer.log().stream().anyMatch(line -> line.startsWith("code " + code + " ")
                && line.contains(" user " + user + " "));
    }

    @Test
    public void showsTheShelfWithNewBooksAndRecentReadsAndRemovesFromIt() throws Exception {
        launch();
        collect("English Starter Pack", "Math Workbook Grade 3");
        // a new book in the series, as the server tells the shelf
        PortalServer.addSeriesBook(1001, 104);
        tap(R.id.tv_store_tab_shelf);
        tapItem(R.id.rv_collection, "English Starter Pack（新增1本）");
        assertTrue(requested("72932", 50001) && requested("72911", 50001));
        assertEquals("购买", rowText(R.id.rv_book_shelf_series, "Chinese Poems Collection", R.id.tv_shelf_book_state));
        shown.onBackPressed();
        assertTrue(run(5000, () -> find(R.id.rv_book_shelf_series) == null));

        // the book read last, after the viewer
        Activity store = shown;
        tapItem(R.id.rv_collection, "Math Workbook Grade 3");
        assertTrue(run(30000, () -> shown instanceof BookActivity));
        shown.onBackPressed();
        shown = store;
        assertTrue(waitText(R.id.tv_collection_recent, "最近阅读"));
        assertNotNull(item(R.id.rv_collection_recent, "Math Workbook Grade 3"));

        // a long press takes an item off the shelf
        ((View) item(R.id.rv_collection, "Math Workbook Grade 3").getParent()).performLongClick();
        ((View) item(R.id.rv_collection, "English Starter Pack").getParent()).performLongClick();
        assertTrue(run(5000, () -> shownText(find(R.id.rv_collection), "English Starter Pack") == null
                && shownText(find(R.id.rv_collection), "Math Workbook Grade 3") == null
                && shownText(find(R.id.rv_collection_recent), "Math Workbook Grade 3") == null));
        tap(R.id.tv_store_tab_rec);
        tapItem(recommendList(), "Math Workbook Grade 3");
        assertTrue(waitText(R.id.btn_book_detail_shidu, "加入书架"));
    }

    @Test
    public void theMembersPurchasesSyncedShowWhatIsBoughtAndWhatRanOut() throws Exception {
        launch();
        logIn();
        tap(R.id.tv_store_tab_rec);
        collect("Stories and Poems", null);
        collect("Video Lab", null);
        tap(R.id.tv_store_tab_shelf);
        assertTrue(run(8000, () -> requested("72932", 1001)));
        // the book bought for good; the series bought for 180 days, long ago
        tapItem(R.id.rv_collection, "Stories and Poems");
        assertEquals("下载", rowText(R.id.rv_book_shelf_series, "Chinese Poems Collection", R.id.tv_shelf_book_state));
        assertEquals("购买", rowText(R.id.rv_book_shelf_series, "Poems Read Aloud", R.id.tv_shelf_book_state));
        shown.onBackPressed();
        tapItem(R.id.rv_collection, "Video Lab");
        assertEquals("购买", rowText(R.id.rv_book_shelf_series, "Math in Motion", R.id.tv_shelf_book_state));
        assertEquals("下载", rowText(R.id.rv_book_shelf_series, "Physics Experiments", R.id.tv_shelf_book_state));
        shown.onBackPressed();
        ((View) item(R.id.rv_collection, "Stories and Poems").getParent()).performLongClick();
        ((View) item(R.id.rv_collection, "Video Lab").getParent()).performLongClick();
        assertTrue(run(5000, () -> shownText(find(R.id.rv_collection), "Video Lab") == null));
    }
}
