/*
 * Walks down to the "more" list of one child category, starting from either the Discover tab's
 * category blocks or a category cover of the Recommend page, and compares that list's books in
 * order. Both tests wait for the pull-refresh list to fill, then find a label by its text and
 * climb to its parents to reach the header, block or cell that holds it. bookNames then reads
 * every row of the "more" list, scrolling each row into place so its view exists.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.AppTest;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 3: the Discover tab's categories, and a category of the Recommend page. */
public class DiscoverFragmentTest extends AppTest {

    @Test
    public void showsTheCategoryBlocksAndAChildCategoryOpensItsBooks() throws Exception {
        launch();
        tap(R.id.tv_store_tab_dis);
        RecyclerView list = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_discover)).getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter().getItemCount() > 0));

        TextView language = listText(list, "Language");
        // The label's parent is the block header, which also holds the count; the header's parent
        // is the whole block with its child categories.
        ViewGroup header = (ViewGroup) language.getParent();
        assertEquals("5", ((TextView) header.findViewById(R.id.tv_discover_category_count)).getText().toString());
        ViewGroup block = (ViewGroup) header.getParent();
        assertNotNull(shownText(block, "Chinese"));

        // The tap goes to the label's parent, the child category's cell, not to the text itself.
        tapView((View) shownText(block, "English").getParent());
        assertEquals(Arrays.asList("English Reader Book 1", "The Little Garden", "English Multimedia Course"), bookNames());
        // The opened page's title bar carries the child category's name.
        assertNotNull(shownText(shown.findViewById(R.id.stb_more), "English"));
    }

    @Test
    public void aCategoryCoverOfTheRecommendPageOpensItsChildrenAndTheirBooks() throws Exception {
        launch();
        RecyclerView list = ((PullRefreshRecyclerView) shown.findViewById(R.id.ptr_recommend)).getRefreshView();
        assertTrue(run(5000, () -> list.getAdapter().getItemCount() > 0));

        ViewGroup cell = (ViewGroup) listText(list, "Science").getParent();
        tapView(cell.findViewById(R.id.iv_category_img));
        assertTrue(run(3000, () -> shownText(shown.findViewById(R.id.stb_category), "Science") != null));
        View page = shown.findViewById(R.id.ll_category_content);
        assertNotNull(shownText(page, "Math"));

        tapView((View) shownText(page, "Physics").getParent());
        assertEquals(Arrays.asList("Physics Picture Atlas", "Science Multimedia Course"), bookNames());
    }

    /** The books that the "more" list shows once it has loaded. */
    private List<String> bookNames() throws Exception {
        assertTrue(run(5000, () -> shown.findViewById(R.id.rv_more) != null));
        RecyclerView more = shown.findViewById(R.id.rv_more);
        // A condition that never holds, its result unused, serves as a three-second pause so the
        // list can finish loading before it is counted.
        run(3000, () -> false);
        List<String> names = new ArrayList<>();
        // RecyclerView builds views only for laid-out positions, so each position is scrolled to
        // and given a moment before its holder is read; with three books, positions 0 to 2 are
        // each visited once.
        for (int i = 0; i < more.getAdapter().getItemCount(); i++) {
            more.scrollToPosition(i);
            run(100, () -> false);
            TextView name = more.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.more_book_book_name);
            names.add(name.getText().toString());
        }
        return names;
    }
}
