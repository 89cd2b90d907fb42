/*
 * Shows the books of one series in a three-column grid and mirrors download events onto it.
 * newInstance passes the book list and a position as arguments; the position only seeds the Volley
 * tag, which is kept across recreation and used to cancel requests in onDestroy. Item actions from
 * ShelfBookHolder go to book detail, back navigation, data sync or download through BookManager.
 * The detail and back actions and a long press also broadcast a request to close the series
 * dialog. A receiver registered in onCreate forwards download events to the adapter by book id,
 * and a book payment refreshes the item whose detail was opened.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.ListItemAnimator;
import com.bravano.vvportal.recyclerview.adapter.BookShelfSeriesAdapter;
import com.bravano.vvportal.recyclerview.viewholder.ShelfBookHolder;

import java.util.ArrayList;

public class BookShelfSeriesFragment extends BaseFragment implements View.OnTouchListener, ShelfBookHolder.OnItemActionListener {
    private ArrayList<Book> items;
    private BaseActivity activity;
    private BookShelfSeriesAdapter adapter;
    private String volleyTag;

    private Handler handler;

    private RecyclerView recyclerView;

    /**
     * -1 means no pending item. It is set when a detail page is opened and cleared by
     * resetPendingItem on "book_pay_success".
     */
    private int pendingPosition = -1;
    private DownloadActionReceiver receiver;

    public BookShelfSeriesFragment() {
        // Required empty public constructor
    }

    public static BookShelfSeriesFragment newInstance(ArrayList<Book> list, int position) {
        BookShelfSeriesFragment fragment = new BookShelfSeriesFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", list);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        handler = new Handler();

        // Without arguments, items stays null, no receiver is registered and only a toast is
        // shown.
        if (args != null) {
            items = (ArrayList<Book>) args.getSerializable("data");
            int position = args.getInt("position");
            if (savedInstanceState == null) {
                // A new tag combines the class name, the current time and the position. After
                // recreation the saved tag is reused so onDestroy still cancels the same requests.
                volleyTag = getClass().getSimpleName() + System.currentTimeMillis() + position;
            } else {
                volleyTag = savedInstanceState.getString("key_frag_volley_tag");
            }
            registerReceiver();
        } else {
            activity.showToast(R.string.sts_14022);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookshelf_series, container, false);

        bindViews(view);

        setupRecyclerView();

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 拦截触摸事件，避免穿透
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests under this tag, stops the receiver and clears the handler's
        // queued messages. The handler is shared with the adapter.
        MyApplication.instance.cancelRequest(volleyTag);
        BroadcastUtil.unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    @Override
    public void onItemTap(View view, int position, ShelfItem shelfItem) {

    }

    @Override
    public void onItemAction(View view, int position, ShelfItem shelfItem, int action) {
        // Action codes are compared as given. Anything other than 3, 2 or 4 starts a download.
        if (action == 3) {
            pendingPosition = position;
            openBookDetail(shelfItem);
            BroadcastUtil.sendCloseSeriesDialog();
        } else if (action == 2) {
            activity.goBack();
            BroadcastUtil.sendCloseSeriesDialog();
        } else if (action == 4) {
            BookManager.getInstance().syncBookData(shelfItem);
        } else {
            BookManager.getInstance().startDownload(shelfItem);
        }
    }

    @Override
    public void onItemLongPress(View view, int position, ShelfItem shelfItem) {
        BroadcastUtil.sendCloseSeriesDialog();
        // Casts the shelf item to Book, so a long press relies on the item being a book.
        BookManager.getInstance().openBookDefault(activity, shelfItem.item.id, false, shelfItem.item.companyId, shelfItem.item.companyIdentifier, shelfItem.item.identifier, ((Book) shelfItem.item).type);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rv_book_shelf_series);
    }

    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        adapter = new BookShelfSeriesAdapter(activity, handler, items, this);

        recyclerView.setItemAnimator(new ListItemAnimator());
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setOnTouchListener(this);
    }

    private void openBookDetail(ShelfItem shelfItem) {
        if (NetworkApi.isNetworkAvailable()) {
            // Type 1 takes the cover from the item and its Book type as the third argument. Any
            // other type reads the cover from a Series cast and passes -1. Without a network only
            // the failure is reported.
            String strMD5 = shelfItem.type == 1 ? shelfItem.item.cover : ((Series) shelfItem.item).cover;
            int bookId = shelfItem.type == 1 ? ((Book) shelfItem.item).type : -1;
            activity.showBookDetail(shelfItem.item.id, shelfItem.type, bookId, shelfItem.item.name, shelfItem.item.companyIdentifier, shelfItem.item.identifier, shelfItem.item.companyId, strMD5);
        } else {
            activity.onRequestFailed();
        }
    }

    private void registerReceiver() {
        receiver = new DownloadActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("download_start");
        intentFilter.addAction("download_stop");
        intentFilter.addAction("download_error");
        intentFilter.addAction("download_update_progress");
        intentFilter.addAction("download_ok");
        intentFilter.addAction("download_wait");

        intentFilter.addAction("book_pay_success");
        BroadcastUtil.registerReceiver(receiver, intentFilter);
    }

    private void resetPendingItem() {
        // Refreshes the row remembered when its detail was opened, then clears the marker so a
        // later payment does not refresh it again.
        if (pendingPosition != -1) {
            adapter.refreshItem(pendingPosition);
            pendingPosition = -1;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes touches on the list while the adapter reports a drag, so the grid does not
        // scroll under the dragged item. It returns false when the adapter is not built yet.
        return adapter != null && adapter.isDragging();
    }

    class DownloadActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(activity)) {
                return;
            }
            switch (intent.getAction()) {
                case "download_start":
                    onDownloadStarted(intent);
                    break;
                case "download_stop":
                case "download_error":
                    onDownloadFailed(intent);
                    break;
                case "download_update_progress":
                    onDownloadProgress(intent);
                    break;
                case "download_ok":
                    onDownloadCompleted(intent);
                    break;
                case "download_wait":
                    onDownloadWaiting(intent);
                    break;
                case "book_pay_success":
                    // Only the presence of an item id is checked; its value is not compared with
                    // the pending row.
                    int pendingBid = intent.getIntExtra("key_detail_item_id", -1);
                    if (pendingBid != -1) {
                        resetPendingItem();
                    }
                    break;
            }
        }
    }

    private void onDownloadStarted(Intent intent) {
        // Every download handler ignores intents without a "key_download_id", which defaults to
        // -1. Progress defaults to 0 when missing.
        int bid = intent.getIntExtra("key_download_id", -1);
        if (bid != -1) {
            adapter.onDownloadStart(bid);
        }
    }

    private void onDownloadFailed(Intent intent) {
        int downloadBid = intent.getIntExtra("key_download_id", -1);
        if (downloadBid != -1) {
            adapter.onDownloadStop(downloadBid);
        }
    }

    private void onDownloadProgress(Intent intent) {
        int downloadBid = intent.getIntExtra("key_download_id", -1);
        int progress = intent.getIntExtra("key_download_progress", 0);

        if (downloadBid != -1) {
            adapter.updateProgress(downloadBid, progress);
        }
    }

    private void onDownloadCompleted(Intent intent) {
        int downloadBid = intent.getIntExtra("key_download_id", -1);
        if (downloadBid != -1) {
            adapter.onDownloadOk(downloadBid);
        }
    }

    private void onDownloadWaiting(Intent intent) {
        int bid = intent.getIntExtra("key_download_id", -1);
        if (bid != -1) {
            adapter.onDownloadWait(bid);
        }
    }
}
