/*
 * Searches each page's prepared text file for a keyword and lists every page that matches, with a
 * snippet around the first hit. search saves the keyword in the book state and scans pages 1 to
 * readablePageCount on a worker thread. It builds labels and page numbers in parallel lists, then
 * posts them to the UI thread, where showResults copies them into the adapter's lists. Starting a
 * new search or destroying the view interrupts the running thread.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.CacheFileUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.pdf.bitmap.BitmapUtil;
import com.bravano.vvportal.viewer.pdf.state.BookState;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Search in the PDF book: the text that PdfPageRenderer extracted from each readable page is
 * searched for the words, and each page that holds them is listed with the words in context. A
 * tap opens the page and closes the search.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener {

    /**
     * Characters kept on each side of a hit. With a hit at index 50 of a 200-character text and a
     * 5-character keyword, the snippet runs from 30 to 75.
     */
    private static final int CONTEXT_CHARS = 20;

    private EditText keywordEdit;
    private TextView statusText;
    private ArrayAdapter<String> adapter;
    /**
     * Backs the adapter and is changed only on the UI thread in showResults; pages is parallel to
     * it by position.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    private final ArrayList<Integer> pages = new ArrayList<>();
    /**
     * Only the latest search thread is kept.
     */
    private Thread searchThread;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_search, container, false);
        keywordEdit = (EditText) view.findViewById(R.id.et_viewer_search);
        statusText = (TextView) view.findViewById(R.id.tv_viewer_search_status);
        keywordEdit.setOnEditorActionListener(this);
        view.findViewById(R.id.btn_viewer_search_go).setOnClickListener(this);
        view.findViewById(R.id.btn_viewer_search_close).setOnClickListener(this);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels);
        ListView list = (ListView) view.findViewById(R.id.lv_viewer_search_result);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        BookState state = ((BookActivity) getActivity()).viewerState;
        // Restores the last keyword but does not run the search again, so the list starts empty.
        if (!TextUtils.isEmpty(state.searchKeyWord)) {
            keywordEdit.setText(state.searchKeyWord);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_viewer_search_go) {
            search(keywordEdit.getText().toString().trim());
        } else if (v.getId() == R.id.btn_viewer_search_close) {
            ((BookActivity) getActivity()).closeSearch();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Search and Done keys; other actions return false and are
        // left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            search(keywordEdit.getText().toString().trim());
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookActivity activity = (BookActivity) getActivity();
        activity.goToPage(pages.get(position));
        activity.closeSearch();
    }

    /**
     * Searches the readable pages off the main thread; a new search replaces a running one.
     */
    public void search(final String keyword) {
        // A blank keyword, which is empty once callers trim it, does nothing and leaves the status
        // text as it was.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        final BookState state = ((BookActivity) getActivity()).viewerState;
        state.searchKeyWord = keyword;
        statusText.setText(R.string.viewer_searching);
        if (searchThread != null) {
            // Interrupting only sets a flag. The old thread checks it before each page and before
            // posting, so a page read already in progress still finishes.
            searchThread.interrupt();
        }
        searchThread = new Thread() {
            @Override
            public void run() {
                final ArrayList<String> foundLabels = new ArrayList<>();
                final ArrayList<Integer> foundPages = new ArrayList<>();
                // Lower-casing both sides with Locale.ROOT makes the match ignore case the same
                // way on every device locale.
                String needle = keyword.toLowerCase(Locale.ROOT);
                for (int page = 1; page <= state.readablePageCount && !isInterrupted(); page++) {
                    String text = readPageText(state.bookId, page);
                    // Only the first hit counts, so each page is listed at most once.
                    int index = text.toLowerCase(Locale.ROOT).indexOf(needle);
                    if (index >= 0) {
                        int start = Math.max(0, index - CONTEXT_CHARS);
                        int end = Math.min(text.length(), index + keyword.length() + CONTEXT_CHARS);
                        // Uses the application context rather than the fragment, because the
                        // fragment may be detached while this thread runs.
                        foundLabels.add(MyApplication.instance.getString(R.string.viewer_search_result, page, text.substring(start, end)));
                        foundPages.add(page);
                    }
                }
                // Results are dropped once the search is replaced or the fragment is detached.
                if (isInterrupted() || getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults(foundLabels, foundPages);
                    }
                });
            }
        };
        searchThread.start();
    }

    /**
     * The page's extracted text without its markup, whitespace runs made single spaces; "" when
     * the page has not been prepared yet.
     */
    private static String readPageText(int bookId, int page) {
        File file = CacheFileUtil.getSearchXmlFile(bookId, page);
        try {
            String xml = BitmapUtil.readFileText(file);
            // Tags become spaces so that words of neighbouring elements do not merge, and fromHtml
            // decodes entities. For example, "<w>a</w><w>&amp;b</w>" becomes " a  &b ", and
            // collapsing whitespace and trimming gives "a &b".
            return Html.fromHtml(xml.replaceAll("<[^>]*>", " "), Html.FROM_HTML_MODE_LEGACY).toString()
                    .replaceAll("\\s+", " ").trim();
        } catch (Exception e) {
            // Any failure, including a page file that does not exist yet, yields "", which never
            // matches.
            ErrorLogger.log(e);
            return "";
        }
    }

    private void showResults(ArrayList<String> foundLabels, ArrayList<Integer> foundPages) {
        // Without a view the list is not on screen, so the results are discarded.
        if (getView() == null) {
            return;
        }
        labels.clear();
        labels.addAll(foundLabels);
        pages.clear();
        pages.addAll(foundPages);
        adapter.notifyDataSetChanged();
        statusText.setText(getString(R.string.viewer_search_count, foundPages.size()));
    }

    @Override
    public void onDestroyView() {
        // Stops the page scan when the view is gone; a post already queued is ignored by
        // showResults once getView is null.
        if (searchThread != null) {
            searchThread.interrupt();
        }
        super.onDestroyView();
    }
}
