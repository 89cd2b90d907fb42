/*
 * Opens the Discover tab of the store and checks the child pages it stacks over its list. The
 * first test follows a category into its more list, and counts the category requests in
 * PortalServer's log to prove that paging stops after an empty page. The second opens a channel
 * series, a series detail over it, and a links list. After each back step it checks the depth of
 * the Discover fragment's child back stack and the visibility of the store navigation. Private
 * helpers open the tab and read the stack depth, a link row's date and the request count.
 */
package com.bravano.vvportal.fragment.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 4: the child pages that a store tab stacks over its list, and back through them. */
public class ChildStackFragmentTest extends AppTest {

    @Test
    public void theMoreListLoadsPageAfterPageUntilOneComesBackEmpty() throws Exception {
        RecyclerView discover = openDiscover();
        tapView(listText(discover, "Language"));
        assertTrue(run(5000, () -> shown.findViewById(R.id.rv_more) != null));
        RecyclerView more = shown.findViewById(R.id.rv_more);
        View navigation = shown.findViewById(R.id.ll_store_navigation);
        // The bottom store navigation is hidden while a child page is stacked, and it must come
        // back after return.
        assertEquals(View.GONE, navigation.getVisibility());

        // four books a page: the category and its children hold five
        assertTrue(run(5000, () -> more.getAdapter().getItemCount() == 4));
        // Scrolling to the last of the four rows asks for the next page, which adds the fifth
        // book.
        more.scrollToPosition(3);
        assertTrue(run(5000, () -> more.getAdapter().getItemCount() == 5));
        more.scrollToPosition(4);
        // Reaching the end again asks for a third page, which comes back empty, so three requests
        // in all are expected: 4, 1 and then 0 books.
        assertTrue(run(5000, () -> categoryRequests() == 3));
        more.scrollToPosition(0);
        more.scrollToPosition(4);
        // After scrolling away and back, 2 s pass with a never-true condition; the count must
        // still be 3, so an empty page stops any further loading.
        run(2000, () -> false);
        assertEquals(3, categoryRequests());
        assertNotNull(listText(more, "Letters from the Sea"));

        tapView(shown.findViewById(R.id.stb_more).findViewById(R.id.btn_stb_return));
        assertTrue(run(3000, () -> navigation.getVisibility() == View.VISIBLE));
        // Once the page is returned, no shown text in the Discover pages container reads Language,
        // so the more page is gone.
        assertNull(shownText(shown.findViewById(R.id.frag_container_dis), "Language"));
    }

    @Test
    public void seriesChannelsAndLinkListsStackOverTheTabAndBackPopsThemInTurn() throws Exception {
        RecyclerView discover = openDiscover();
        View pages = shown.findViewById(R.id.frag_container_dis);

        // a series of type 14 is a channel page of its own (its page, 7, from the server)
        tapView((View) listText(discover, "Reading Channel").getParent());
        assertTrue(run(5000, () -> shown.findViewById(R.id.ptr_series_channel) != null));
        // The channel's rows sit in the inner RecyclerView of its pull-refresh wrapper, in the
        // same way as the Discover list.
        RecyclerView channel = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_series_channel)).getRefreshView();
        assertTrue(run(5000, () -> channel.getAdapter().getItemCount() > 0));
        assertNotNull(listText(channel, "Channel picks"));

        // a series on it opens over it; back goes to the channel, then to the tab
        tapView((View) listText(channel, "Stories and Poems").getParent());
        // The channel and the series detail both sit on the Discover fragment's child back stack,
        // giving a depth of 2; each back press pops one entry.
        assertTrue(run(5000, () -> stackDepth() == 2 && shown.findViewById(R.id.rv_series_detail) != null));
        shown.onBackPressed();
        assertTrue(run(3000, () -> stackDepth() == 1 && shown.findViewById(R.id.rv_series_detail) == null));
        // The channel list captured before is shown again, so popping the detail revealed the same
        // channel page.
        assertTrue(channel.isShown());
        shown.onBackPressed();
        assertTrue(run(3000, () -> shown.findViewById(R.id.ptr_series_channel) == null));
        // With the stack empty, the tab's own navigation is visible again.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.ll_store_navigation).getVisibility());

        // a series of type 11 with several links lists them
        tapView((View) listText(discover, "News and Services").getParent());
        // Waiting for one of the link titles in the pages container also covers the time the links
        // list takes to load.
        assertTrue(run(5000, () -> shownText(pages, "Homework help") != null));
        // news (service type 6) shows when it came out; a service its time span
        assertFalse(linkDate(pages, "Spring reading week").contains(" - "));
        // A service's date text holds a span joined by space, dash, space; the news row's text
        // must not contain it.
        assertTrue(linkDate(pages, "Homework help").contains(" - "));
        tapView(shown.findViewById(R.id.stb_web_url).findViewById(R.id.btn_stb_return));
        // Return on the links page's title bar leaves no child page, so the depth drops to 0.
        assertTrue(run(3000, () -> shownText(pages, "Homework help") == null && stackDepth() == 0));
    }

    private RecyclerView openDiscover() throws Exception {
        launch();
        tap(R.id.tv_store_tab_dis);
        RecyclerView list = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_discover)).getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter().getItemCount() > 0));
        return list;
    }

    /**
     * The parent of the title text is taken as the row that holds the date view.
     */
    private static String linkDate(View page, String title) {
        View row = (View) shownText(page, title).getParent();
        return ((TextView) row.findViewById(R.id.tv_web_url_date)).getText().toString();
    }

    /** The child pages stacked over the Discover tab's list. */
    private int stackDepth() {
        // Looks up the Discover tab's fragment by its tag in the activity's fragment manager and
        // counts the entries on its child manager's back stack. This needs the tab to have been
        // added first, or the lookup yields null.
        return shown.getFragmentManager().findFragmentByTag("FRAG_STORE_DISCOVER").getChildFragmentManager()
                .getBackStackEntryCount();
    }

    /**
     * Counts the server log lines that start with code 72908 followed by a space.
     */
    private static int categoryRequests() {
        int count = 0;
        for (String line : PortalServer.log()) {
            if (line.startsWith("code 72908 ")) {
                count++;
            }
        }
        return count;
    }
}
