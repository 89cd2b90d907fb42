/*
 * Checks the Recommend tab's list against the local portal server: its channel titles, series and
 * categories, the channels kept in BookDao, the return to the top on logout, and when the page is
 * fetched. pageRequests counts the server log lines for the page request. The tests use that count
 * to tell a fetch from the server apart from a reload out of the database.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.control.LoginHelper;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 2: the Recommend tab. */
public class RecommendFragmentTest extends AppTest {

    @Test
    public void showsThePagesChannelsKeptInTheDatabaseAndReloadsFromTheTopOnLogout() throws Exception {
        launch();
        RecyclerView list = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_recommend)).getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter().getItemCount() > 0));

        // channel titles, series of the series channels, categories of the category channel
        for (String text : new String[]{"Featured", "English Starter Pack", "Courses", "Video Lab", "Categories", "Science"}) {
            assertNotNull(text, listText(list, text));
        }
        // The three channels of location 1 were stored in the database.
        assertEquals(3, BookDao.getInstance().getChannelsByLocation(1).size());

        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Scrolling to the last item moves the first visible position past 0.
        assertTrue(run(2000, () -> layout.findFirstVisibleItemPosition() > 0));
        LoginHelper.logout();
        // Logging out reloads the list from its top.
        assertTrue(run(5000, () -> layout.findFirstVisibleItemPosition() == 0));
    }

    @Test
    public void onlyAPullFetchesThePageWithinTheHourAndAFailedOneKeepsTheList() throws Exception {
        launch();
        PullRefreshRecyclerView refresh = shown.findViewById(R.id.ptr_recommend);
        RecyclerView list = refresh.getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter().getItemCount() > 0));
        int fetched = pageRequests();

        // the open tab tapped again goes to the top and reloads, from the database this soon
        tap(R.id.tv_store_tab_rec);
        // A pause, its result unused, gives a reload time to send a request if it were going to.
        run(2000, () -> false);
        assertEquals(fetched, pageRequests());

        ServiceFragmentTest.pull(refresh);
        // The pull goes to the server even this soon, so the count grows by exactly one and the
        // refresh ends.
        assertTrue(run(5000, () -> pageRequests() == fetched + 1 && !refresh.isRefreshing()));

        PortalServer.stop();
        ServiceFragmentTest.pull(refresh);
        assertTrue(run(8000, () -> !refresh.isRefreshing()));
        // With the server stopped the pull fails with the network error toast, while the list
        // keeps its items.
        assertEquals(shown.getString(R.string.shell_network_error), toast());
        assertNotNull(listText(list, "Featured"));
        assertFalse(refresh.isRefreshing());
    }

    private static int pageRequests() {
        int count = 0;
        for (String line : PortalServer.log()) {
            // The trailing space keeps a longer code that starts with the same digits from being
            // counted.
            if (line.startsWith("code 72903 ")) {
                count++;
            }
        }
        return count;
    }
}
