/*
 * Shows one word's search results. search saves the word to the history on the cached executor and
 * sends the request on the network executor. SearchWorker parses the answer and broadcasts it with
 * the tag-suffixed success action, which SearchReceiver uses to replace the whole list. word holds
 * the latest search, and a successful answer for an earlier word is dropped before parsing. A
 * failure through the callback, an exception or the fail broadcast shows the activity's network
 * error and leaves the old list on screen.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.control.SearchWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.holder.BookViewHolder;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.ListItemAnimator;

import java.util.ArrayList;

/**
 * The books the server finds for a word (72910). Each search is added to the member's history. A
 * tap on a book opens its detail.
 */
public class SearchResultFragment extends BaseFragment {

    /**
     * Read when each holder is built, so it must be set before the list lays out rows.
     */
    private DetailIntroCallback callback;
    private String tag;
    private String word;
    /**
     * Kept across view recreation, so a restored view shows the last results without searching
     * again.
     */
    private final ArrayList<Book> results = new ArrayList<>();
    private RecyclerView.Adapter<BookViewHolder> adapter;
    private TextView emptyView;
    private SearchReceiver receiver;

    public static SearchResultFragment newInstance(String word, long tag) {
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle bundle = new Bundle();
        bundle.putString("word", word);
        bundle.putLong("tag", tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallback(DetailIntroCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Class name plus the arguments' long; it is unchanged after recreation. It suffixes the
        // result actions and cancels this page's requests.
        tag = getClass().getSimpleName() + getArguments().getLong("tag");
        word = getArguments().getString("word");
        receiver = new SearchReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("search_search_success" + tag);
        filter.addAction("search_search_fail" + tag);
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_result, container, false);
        emptyView = (TextView) root.findViewById(R.id.tv_search_result_empty);
        final int coverWidth = getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_width);
        final int coverHeight = getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_height);
        adapter = new RecyclerView.Adapter<BookViewHolder>() {
            @Override
            public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                BookViewHolder holder = new BookViewHolder(inflater.inflate(R.layout.item_more_book, parent, false), coverWidth, coverHeight);
                holder.setListener(callback);
                return holder;
            }

            @Override
            public void onBindViewHolder(BookViewHolder holder, int position) {
                holder.bind(position, results.get(position));
            }

            @Override
            public int getItemCount() {
                return results.size();
            }
        };
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_search_result);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);

        // Only the first view creation searches the word from the arguments; with results present,
        // or no word, nothing is sent.
        if (results.isEmpty() && word != null) {
            search(word);
        }
        return root;
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        MyApplication.instance.cancelRequest(tag);
        super.onDestroy();
    }

    /**
     * Empties the list and hides the empty text, so neither shows until the next answer.
     */
    public void clearResult() {
        results.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        if (emptyView != null) emptyView.setVisibility(View.GONE);
    }

    /**
     * Keeps the word in the history and asks the server; the books come back as
     * search_search_success + tag (SearchWorker).
     */
    public void search(final String word) {
        // Updated before the request, so an answer still pending for an older word fails the check
        // in onSuccess.
        this.word = word;
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The history is saved whether or not the request later succeeds.
                    BookDao.getInstance().saveSearchRecord(word);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.search(tag, word, new ApiCallback() {
                        @Override
                        public void onError() {
                            showSearchFailed();
                        }

                        @Override
                        public void onSuccess(String response) {
                            // E.g. searching "a" and then "ab": if the answer for "a" arrives
                            // last, word is already "ab", so that answer is dropped.
                            if (!word.equals(SearchResultFragment.this.word)) return;
                            SearchWorker.loadSearchResults(91, response, tag);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    showSearchFailed();
                }
            }
        });
    }

    private void showSearchFailed() {
        // getActivity is null once the fragment is detached; in that case nothing is shown.
        final BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) activity.showNetworkError();
    }

    class SearchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers that arrive before the view exists are ignored.
            if (adapter == null) return;
            if (intent.getAction().equals("search_search_success" + tag)) {
                ArrayList<Book> list = (ArrayList<Book>) intent.getSerializableExtra("key_worker_data");
                results.clear();
                if (list != null) results.addAll(list);
                adapter.notifyDataSetChanged();
                // The empty text shows only after an answer with no books, never before the first
                // answer.
                emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                // The fail action for this tag is the only other one registered.
                showSearchFailed();
            }
        }
    }
}
