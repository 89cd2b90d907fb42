/*
 * Builds the page shown before a search from two word lists that arrive by broadcast. On view
 * creation it asks for the stored keywords and the history, and SearchReceiver fills the matching
 * FlowLayout with each answer. fetchKeywords asks the server on a background thread when
 * NetworkApi reports the cache expired. When SearchWorker signals success with the tag-suffixed
 * action, the receiver asks for the stored keywords again, so the new ones replace the old. Word
 * taps and the clear button share one throttled click handler, and the tapped word goes to the
 * host through SearchListener.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.control.SearchWorker;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.logs.ErrorLogger;

import java.util.ArrayList;

/**
 * The search page before a search: the hot keywords (kept in the search table and fetched from the
 * server at most hourly, slot 6) and the member's search history, which can be cleared. A tap on a
 * word searches it.
 */
public class SearchPrimaryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Receives the text of a tapped keyword or history word.
     */
    public interface SearchListener {
        void onSearch(String word);
    }

    /**
     * While this is null, taps on words do nothing; the clear button still works.
     */
    private SearchListener callback;
    /**
     * Class name plus the arguments' long. The arguments survive recreation, so the tag is the
     * same afterwards. It suffixes the success action and cancels this page's requests.
     */
    private String tag;
    private FlowLayout keywordLayout;
    private FlowLayout historyLayout;
    private View keywordTitle;
    private View historyTitle;
    private View clearButton;
    private SearchReceiver receiver;

    public static SearchPrimaryFragment newInstance(long tag) {
        SearchPrimaryFragment fragment = new SearchPrimaryFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("tag", tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallback(SearchListener callback) {
        this.callback = callback;
    }

    /**
     * Shown again after a search: the history is read anew, since the search was added to it.
     */
    public void reset() {
        BroadcastUtil.sendBroadcast(new Intent("search_get_record"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName() + getArguments().getLong("tag");
        receiver = new SearchReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("search_return_keyword");
        filter.addAction("search_return_record");
        // Only the keyword answer to this instance's own request carries the tag; the stored-list
        // answers are shared actions.
        filter.addAction("search_keyword_success" + tag);
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_primary, container, false);
        keywordLayout = (FlowLayout) root.findViewById(R.id.fl_search_keyword);
        historyLayout = (FlowLayout) root.findViewById(R.id.fl_search_history);
        keywordTitle = root.findViewById(R.id.tv_search_keyword_title);
        historyTitle = root.findViewById(R.id.tv_search_history_title);
        clearButton = root.findViewById(R.id.btn_search_clear_history);
        clearButton.setOnClickListener(this);

        // The stored lists are asked for first, so the page fills at once; the server's keywords
        // may replace them later.
        BroadcastUtil.sendBroadcast(new Intent("search_get_keyword"));
        BroadcastUtil.sendBroadcast(new Intent("search_get_record"));
        fetchKeywords();
        return root;
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        // Cancels any keyword request still pending under this page's tag.
        MyApplication.instance.cancelRequest(tag);
        super.onDestroy();
    }

    /**
     * The server's keywords are saved by the parser; they are then read back like the stored ones.
     */
    private void fetchKeywords() {
        // Offline, the page keeps only the stored keywords.
        if (!NetworkApi.isNetworkAvailable()) return;
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The expiry check runs on the network thread, inside the runnable.
                    if (NetworkApi.isCacheExpired(6)) {
                        NetworkApi.getHotKeywords(tag, new ApiCallback() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onSuccess(String response) {
                                // The parser stores the keywords and then broadcasts the
                                // tag-suffixed success action, which the receiver turns into a
                                // fresh read.
                                SearchWorker.loadKeywords(90, response, tag);
                            }
                        });
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }

    private void clearHistory() {
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().clearSearchHistory();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // The history is read again even when the delete threw, so the page shows whatever
                // the table now holds.
                BroadcastUtil.sendBroadcast(new Intent("search_get_record"));
            }
        });
    }

    /**
     * One tappable word per entry; the section's title shows only when there are words.
     */
    private void bindWords(FlowLayout layout, View title, ArrayList<String> words) {
        // Old views are removed first, so each answer replaces the section rather than adding to
        // it.
        layout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        if (words != null) {
            for (String word : words) {
                // Null and empty entries are skipped, e.g. ["", "a"] shows one word. A list
                // holding only empty strings hides the title as well.
                if (TextUtils.isEmpty(word)) continue;
                TextView wordView = (TextView) inflater.inflate(R.layout.item_search_word, layout, false);
                wordView.setText(word);
                wordView.setOnClickListener(this);
                layout.addView(wordView);
            }
        }
        int visibility = layout.getChildCount() == 0 ? View.GONE : View.VISIBLE;
        title.setVisibility(visibility);
        // The clear button follows the history section only.
        if (layout == historyLayout) clearButton.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // A click inside the throttle window is ignored.
        if (ScreenUtils.isThrottled()) return;
        if (v == clearButton) {
            clearHistory();
        } else if (callback != null) {
            // Apart from the clear button, only word TextViews have this listener, so the cast
            // holds.
            callback.onSearch(((TextView) v).getText().toString());
        }
    }

    class SearchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers that arrive before the view exists are dropped; onCreateView asks for both
            // lists again.
            if (keywordLayout == null) return;
            String action = intent.getAction();
            if (action.equals("search_return_keyword")) {
                bindWords(keywordLayout, keywordTitle, (ArrayList<String>) intent.getSerializableExtra("key_data_frag_data"));
            } else if (action.equals("search_return_record")) {
                bindWords(historyLayout, historyTitle, (ArrayList<String>) intent.getSerializableExtra("key_data_frag_data"));
            } else {
                // The remaining action is this tag's keyword success: the stored keywords are read
                // again to show the new ones.
                BroadcastUtil.sendBroadcast(new Intent("search_get_keyword"));
            }
        }
    }
}
