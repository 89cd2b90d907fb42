/*
 * Pages a category's books into a list. loadNextPage sends the request on the network executor,
 * MoreDataLoader parses the answer and broadcasts it under a tag-suffixed action, and MoreReceiver
 * appends the books and advances the page counter. Scrolling drives the paging: once the last
 * visible row reaches the end of the list, another page is asked for. The loading flag allows one
 * request at a time, and noMore stops requests after an empty page. A failure through the
 * callback, an exception or the fail broadcast clears loading and shows the activity's network
 * error, so the next scroll asks for the same page again.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.control.MoreDataLoader;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.holder.BookViewHolder;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.ListItemAnimator;

import java.util.ArrayList;

/**
 * The books of a category of a channel, a page at a time from the server (72908): the next page
 * is loaded when the list is scrolled to its end, until a page comes back empty. mode 1 lists the
 * category's own books, mode 2 those of its child categories too. A tap on a book opens its detail.
 */
public class MoreFragment extends ChildFragment {

    private int categoryId;
    private int mode;
    private String title;
    private BookItem bookItem;

    private BookmarkCallback titleListener;
    private DetailIntroCallback introListener;

    /**
     * Books loaded so far, in page order, read directly by the adapter. The list outlives the
     * view, so a recreated view shows them again without reloading.
     */
    private final ArrayList<Book> books = new ArrayList<>();
    /**
     * Last page stored, 0 before any, so the first request is page 1; only a non-empty answer
     * raises it.
     */
    private int page;
    /**
     * True from the start of a request until its answer or failure is handled, so scroll events in
     * between ask for nothing.
     */
    private boolean loading;
    /**
     * Set once a page comes back null or empty; after that no request is made for the rest of this
     * fragment's life.
     */
    private boolean noMore;

    private RecyclerView.Adapter<BookViewHolder> adapter;
    private MoreReceiver receiver;

    /**
     * The arguments are those of CategoryCallback.onCategoryClick: the category id, a title, the
     * mode and the category's name (the title when the title is empty).
     */
    public static MoreFragment newInstance(int categoryId, String title, int mode, String name, long time, BookItem bookItem) {
        MoreFragment fragment = new MoreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryId", categoryId);
        bundle.putString("title", TextUtils.isEmpty(title) ? name : title);
        bundle.putInt("mode", mode);
        bundle.putLong("tag", time);
        // The book item's id goes with every page request; 0 is sent when there is none.
        bundle.putSerializable("item", bookItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * These references are not kept in the arguments, so a recreated fragment has them null until
     * this is called again. Holders read introListener when they are built, so holders built
     * before this call keep the earlier value.
     */
    public void setCallbacks(BookmarkCallback titleListener, DetailIntroCallback introListener, BackCallback backCallback) {
        this.titleListener = titleListener;
        this.introListener = introListener;
        this.backCallback = backCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        categoryId = bundle.getInt("categoryId");
        title = bundle.getString("title");
        mode = bundle.getInt("mode");
        bookItem = (BookItem) bundle.getSerializable("item");

        // Both actions carry requestTag, so each instance hears only the answers to its own
        // requests. The receiver lives from onCreate to onDestroy, across view recreations.
        receiver = new MoreReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("more_success" + requestTag);
        filter.addAction("more_fail" + requestTag);
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more, container, false);
        setupTitleBar(root, (SuperTitleBar) root.findViewById(R.id.stb_more), title, titleListener);

        final int coverWidth = getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_width);
        final int coverHeight = getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_height);
        adapter = new RecyclerView.Adapter<BookViewHolder>() {
            @Override
            public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                BookViewHolder holder = new BookViewHolder(inflater.inflate(R.layout.item_more_book, parent, false), coverWidth, coverHeight);
                holder.setListener(introListener);
                return holder;
            }

            @Override
            public void onBindViewHolder(BookViewHolder holder, int position) {
                holder.bind(position, books.get(position));
            }

            @Override
            public int getItemCount() {
                return books.size();
            }
        };

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_more);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 20 books, reaching position 19 satisfies 19 >= 19 and asks for the next
                // page. This check runs on every scroll event; the guards in loadNextPage keep it
                // to one request at a time.
                if (layoutManager.findLastVisibleItemPosition() >= books.size() - 1) {
                    loadNextPage();
                }
            }
        });

        // Only a fragment with no books asks for the first page here; a recreated view keeps its
        // books and continues from page.
        if (books.isEmpty()) {
            loadNextPage();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Asks for the page after the last one loaded; the parsed books come back as
     * more_success + tag (MoreDataLoader).
     */
    private void loadNextPage() {
        if (loading || noMore) return;
        // While offline, the error shows only when the list is still empty, so scrolling a filled
        // list stays quiet. loading is left false, so a later scroll tries again.
        if (!NetworkApi.isNetworkAvailable()) {
            if (books.isEmpty()) activity.showNetworkError();
            return;
        }
        loading = true;
        // Computed from page before the request; e.g. after pages 1 and 2 it asks for 3, and a
        // failure leaves page at 2 so the retry asks for 3 again.
        final int nextPage = page + 1;
        MyApplication.instance.networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkApi.getCategoryBooks(requestTag, bookItem != null ? bookItem.id : 0, categoryId, nextPage, mode == 1, new ApiCallback() {
                        @Override
                        public void onError() {
                            onPageFailed();
                        }

                        @Override
                        public void onSuccess(String response) {
                            // loading stays true here; it is cleared only when the broadcast from
                            // MoreDataLoader arrives.
                            MoreDataLoader.loadMoreData(requestTag, response);
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    onPageFailed();
                }
            }
        });
    }

    /**
     * The callbacks run on the network thread, so the flag and the error are handled on the UI
     * thread. Clearing loading lets the next scroll retry.
     */
    private void onPageFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                activity.showNetworkError();
            }
        });
    }

    class MoreReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(activity)) return;
            if (intent.getAction().equals("more_success" + requestTag)) {
                loading = false;
                ArrayList<Book> list = (ArrayList<Book>) intent.getSerializableExtra("key_worker_data");
                // An empty page ends the paging; loading is cleared for both outcomes.
                if (list == null || list.isEmpty()) {
                    noMore = true;
                } else {
                    page++;
                    int start = books.size();
                    books.addAll(list);
                    // E.g. 20 books and 20 more gives start 20 and count 20, so only the new rows
                    // are animated. The check covers an answer that arrives before the view
                    // exists.
                    if (adapter != null) adapter.notifyItemRangeInserted(start, list.size());
                }
            } else {
                // The only other registered action is the fail action for this tag.
                onPageFailed();
            }
        }
    }
}
