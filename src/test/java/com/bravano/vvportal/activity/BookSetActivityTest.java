/*
 * Runs the book-set home against the portal server for two app types, each set on the server
 * before launch. For type 1, the test accepts the privacy question and waits for BookSetActivity.
 * It then checks that the first series leads as pager pages, switches pages through the menu and
 * opens the shelf. For type 4, it checks that there is no pager and that every series is a row. It
 * then follows a series of links into ServiceWebActivity.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bravano.portalserver.PortalServer;
import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 9: the book-set home of the app types other than 3 and 5. */
public class BookSetActivityTest extends AppTest {

    @Test
    public void typeOneLeadsWithTheFirstSeriesBooksAndTheMenuSwitchesPages() throws Exception {
        PortalServer.setAppType(1, 0);
        launch();
        // Type 1 stops the start at the privacy dialog, so its positive button must be clicked
        // before the book-set home can appear.
        DialogFragment privacy = (DialogFragment) shown.getFragmentManager().findFragmentByTag("ALERT_PRIVACY");
        privacy.getDialog().findViewById(R.id.alert_dialog_btn_pos).performClick();
        assertTrue(run(5000, () -> shown instanceof BookSetActivity));
        RecyclerView list = bookSetList();

        // the first series' four books lead as pages; its row is not listed again
        ViewPager pager = shown.findViewById(R.id.vp_book_set);
        // The four pager pages are the first series' books. English Starter Pack, which type 4
        // lists as a row, is absent here.
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(listText(list, "Math and Science"));
        assertNull(listText(list, "English Starter Pack"));

        // Both containers are looked up once, so the later conditions watch the same views switch
        // visibility.
        View page = shown.findViewById(R.id.frag_container_book_set_page);
        View personal = shown.findViewById(R.id.frag_container_book_set_personal);
        // Each page choice is reached only through the opened menu, and tap waits out the click
        // throttle before every tap.
        tap(R.id.btn_book_set_menu);
        tap(R.id.btn_book_set_menu_personal);
        assertTrue(run(2000, () -> personal.isShown() && !page.isShown()));
        assertTrue(run(2000, () -> shown.findViewById(R.id.btn_personal_purchase).isShown()));
        tap(R.id.btn_book_set_menu);
        tap(R.id.btn_book_set_menu_primary);
        assertTrue(run(2000, () -> page.isShown() && !personal.isShown()));

        // listText left the list scrolled to the row it searched last, so the list goes back to
        // the top and settles for 500 ms before the shelf tap.
        list.scrollToPosition(0);
        run(500, () -> false);
        tap(R.id.btn_book_set_shelf);
        assertTrue(run(3000, () -> shown.getFragmentManager().findFragmentByTag("FRAG_SHELF_SERIES") != null));
    }

    @Test
    public void typeFourListsEverySeriesAndASeriesOfLinksListsThem() throws Exception {
        PortalServer.setAppType(4, 0);
        launch();

        assertEquals(BookSetActivity.class, shown.getClass());
        RecyclerView list = bookSetList();
        // A null result means the type-4 layout has no pager at all, not just a hidden one.
        assertNull(shown.findViewById(R.id.vp_book_set));
        assertNotNull(listText(list, "English Starter Pack"));

        // The parent of the series title is tapped, not the text view itself.
        tapView((View) listText(list, "News and Services").getParent());
        View links = shown.findViewById(R.id.frag_container_book_set_list);
        // The links fill in after the tap, so the test waits up to 3 s for one link title.
        assertTrue(run(3000, () -> shownText(links, "Spring reading week") != null));
        tapView((View) shownText(links, "Homework help").getParent());
        assertTrue(run(3000, () -> shown instanceof ServiceWebActivity));
    }

    private RecyclerView bookSetList() throws Exception {
        // The pull-to-refresh wrapper holds the real RecyclerView; the helper fails the test if no
        // row arrives within 5 s.
        RecyclerView list = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_rv_book_set_primary_page)).getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter().getItemCount() > 0));
        return list;
    }
}
