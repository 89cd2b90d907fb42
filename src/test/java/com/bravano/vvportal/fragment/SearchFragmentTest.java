/*
 * Drives the search page opened from the Recommend title bar. It covers the hot keywords, results
 * for a typed or tapped word, the history of words searched and its clearing, and the refusal of a
 * blank word. words reads a flow of word views as one comma-joined string, which lets a wait
 * compare the order of keywords or history. A count of keyword requests in the server log shows
 * whether reopening the page read the keywords from the database.
 */
package com.bravano.vvportal.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.portalserver.PortalServer;
import com.ecnup.aAyu8S3.R;

import org.junit.Test;

/** Job 7: search from the Recommend tab's title bar: hot keywords, results (72910), history. */
public class SearchFragmentTest extends StorePageTest {

    private void openSearch() throws Exception {
        tapView(shown.findViewById(R.id.stb_rec).findViewById(R.id.btn_stb_search));
        // The page counts as open once the hot keywords have loaded.
        assertTrue(run(8000, () -> words(R.id.fl_search_keyword).startsWith("English,Math,Poems")));
    }

    /** The words shown in this flow of words, joined by commas. */
    private String words(int id) {
        View flow = find(id);
        StringBuilder words = new StringBuilder();
        // A missing or hidden flow gives an empty string, which is how a cleared history reads.
        for (int i = 0; flow != null && flow.isShown() && i < ((ViewGroup) flow).getChildCount(); i++) {
            words.append(i == 0 ? "" : ",").append(((TextView) ((ViewGroup) flow).getChildAt(i)).getText());
        }
        return words.toString();
    }

    private void search(String word) throws Exception {
        type(R.id.et_search_search, word);
        // With text in the field, the button offers to search.
        assertEquals("搜索", text(R.id.btn_search_search));
        tap(R.id.btn_search_search);
    }

    @Test
    public void findsBooksAndKeepsTheWordsSearchedUntilCleared() throws Exception {
        launch();
        openSearch();
        search("math");
        tapItem(R.id.rv_search_result, "Math in Motion");
        assertTrue(waitText(R.id.tv_book_detail_book_name, "Math in Motion"));
        shown.onBackPressed();

        // an emptied field shows the words again, the one searched among them
        tap(R.id.btn_search_delete);
        // Emptying the field shows the history again, with the word just searched at its start.
        assertTrue(run(5000, () -> words(R.id.fl_search_history).startsWith("math")));
        tap(R.id.btn_search_clear_history);
        assertTrue(run(5000, () -> words(R.id.fl_search_history).isEmpty()));
        // With nothing left to clear, the clear button is gone.
        assertNull(text(R.id.btn_search_clear_history));
    }

    @Test
    public void aBlankWordIsRefusedAndTheKeywordsAreFetchedHourly() throws Exception {
        launch();
        openSearch();
        type(R.id.et_search_search, "   ");
        ((EditText) find(R.id.et_search_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", toast());
        // The blank word is cleared from the field, and no results list appears.
        assertEquals("", text(R.id.et_search_search));
        assertNull(find(R.id.rv_search_result));

        tapView(shownText(find(R.id.fl_search_keyword), "Poems"));
        assertNotNull(item(R.id.rv_search_result, "Poems Read Aloud"));
        search("zzz");
        assertTrue(run(5000, () -> text(R.id.tv_search_result_empty) != null));

        // cancelled and opened again: the words kept, the keywords from the database this soon
        long fetched = PortalServer.log().stream().filter(line -> line.startsWith("code 72916 ")).count();
        // With a result shown, the same button offers to cancel, and tapping it closes the page.
        assertEquals("取消", text(R.id.btn_search_search));
        tap(R.id.btn_search_search);
        assertTrue(run(5000, () -> find(R.id.et_search_search) == null));
        openSearch();
        // The history lists the words newest first: zzz, then Poems.
        assertTrue(run(5000, () -> words(R.id.fl_search_history).startsWith("zzz,Poems")));
        // Reopening this soon sends no new keyword request.
        assertEquals(fetched, PortalServer.log().stream().filter(line -> line.startsWith("code 72916 ")).count());
    }
}
