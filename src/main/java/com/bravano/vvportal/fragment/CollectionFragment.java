package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.BookshelfWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.recyclerview.ListItemAnimator;

import java.util.ArrayList;

/**
 * The member's collection, the store's shelf tab: the books and series on the shelf (bs_get_data),
 * cover and name each, three to a row, a series with the count of the books it gained; above them
 * the books read last. Opening it syncs the member's purchases and the shelved series' books with
 * the server (BookshelfWorker), as a login does the purchases, and the shelf is read again once
 * they are stored. A tap opens a book, or a series' books in the series grid; a long press takes
 * the item off the shelf.
 */
public class CollectionFragment extends PopupPageFragment {

    /** BookshelfWorker's flag of a removal from the shelf. */
    private static final int FLAG_REMOVE = 72;

    private final ArrayList<ShelfItem> items = new ArrayList<>();
    private final ArrayList<ShelfItem> records = new ArrayList<>();
    private ShelfAdapter adapter;
    private ShelfAdapter recordAdapter;
    private View recordTitle;
    private String tag;
    private boolean seriesSynced;
    private CollectionReceiver receiver;

    public static CollectionFragment newInstance() {
        return new CollectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName() + System.currentTimeMillis();
        receiver = new CollectionReceiver();
        IntentFilter filter = new IntentFilter("bs_return_data");
        filter.addAction("bs_success");
        filter.addAction("login_success");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collection, container, false);
        PopupFragmentTitle.setupPage(root, R.id.pft_collection, this);

        adapter = new ShelfAdapter(inflater, items, 0);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_collection);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);

        recordTitle = root.findViewById(R.id.tv_collection_recent);
        recordAdapter = new ShelfAdapter(inflater, records, getResources().getDimensionPixelSize(R.dimen.store_book_cell_width));
        RecyclerView recordView = (RecyclerView) root.findViewById(R.id.rv_collection_recent);
        recordView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recordView.setAdapter(recordAdapter);

        BroadcastUtil.sendBroadcast(new Intent("bs_get_data"));
        BookshelfWorker.loadBookshelf(tag, null);
        return root;
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        MyApplication.instance.cancelRequest(tag);
        super.onDestroy();
    }

    /**
     * A book opens in the viewer; a series shows its books in the series grid, with each book's
     * purchase looked up unless the series is bought, and its count of new books is cleared.
     */
    private void openItem(ShelfItem item) {
        if (item.item instanceof Series) {
            final Series series = (Series) item.item;
            if (series.addedBookCount > 0) {
                MyApplication.instance.cachedExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BookDao.getInstance().clearSeriesAddCount(series.id);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        BroadcastUtil.sendBroadcast(new Intent("bs_get_data"));
                    }
                });
            }
            ((BookStoreActivity) getActivity()).openItem(series.id, series.authStatus, series.companyId,
                    series.companyIdentifier, series.identifier);
        } else {
            Book book = (Book) item.item;
            BookManager.getInstance().openBookDefault(getActivity(), book.id, false, book.companyId,
                    book.companyIdentifier, book.identifier, book.type);
        }
    }

    /**
     * Cover and name of each item; a tap opens it, a long press on a shelf item removes it.
     */
    class ShelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;
        private final ArrayList<ShelfItem> list;
        private final int cellWidth;

        ShelfAdapter(LayoutInflater inflater, ArrayList<ShelfItem> list, int cellWidth) {
            this.inflater = inflater;
            this.list = list;
            this.cellWidth = cellWidth;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View cell = inflater.inflate(R.layout.item_store_book_cell, parent, false);
            if (cellWidth > 0) cell.getLayoutParams().width = cellWidth;
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ShelfItem item = list.get(position);
            NetworkImageView cover = (NetworkImageView) holder.itemView.findViewById(R.id.iv_store_book_cover);
            String url = item.item instanceof Book
                    ? BitmapUtil.getCoverUrl(item.item.type, item.item.companyIdentifier, item.item.identifier, item.item.cover, false)
                    : BitmapUtil.getCoverUrl(item.item.companyIdentifier, item.item.identifier, item.item.cover);
            BitmapUtil.loadCover(cover, url, item.item instanceof Book ? item.item.type : -1);
            String name = item.item.name;
            if (item.item instanceof Series && ((Series) item.item).addedBookCount > 0) {
                name = getString(R.string.store_shelf_new_books, name, ((Series) item.item).addedBookCount);
            }
            PriceValidator.setTextOrEmpty((TextView) holder.itemView.findViewById(R.id.tv_store_book_name), name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ScreenUtils.isThrottled()) openItem(item);
                }
            });
            if (list == items) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (MyApplication.instance.pushSetting == null) return false;
                        BookshelfWorker.queryItemId(FLAG_REMOVE, 0, item.item.id, item.type,
                                MyApplication.instance.pushSetting.memberId);
                        return true;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    class CollectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter == null) return;
            if ("login_success".equals(intent.getAction())) {
                // The member who logged in gets his own purchases.
                BookshelfWorker.loadBookshelf(tag, null);
                return;
            }
            if ("bs_success".equals(intent.getAction())) {
                // Purchases (71) or series books (73) were stored, or an item was taken off the
                // shelf: its detail page is told, and the shelf is read again.
                if (intent.getIntExtra("key_worker_flag", -1) == FLAG_REMOVE) {
                    int id = intent.getIntExtra("key_bookshelf_item_id", -1);
                    if (intent.getIntExtra("key_bookshelf_type", 1) == 1) {
                        BroadcastUtil.sendBookDetailDelCollSuccess(id);
                    } else {
                        BroadcastUtil.sendSeriesDetailDelCollSuccess(id);
                    }
                }
                BroadcastUtil.sendBroadcast(new Intent("bs_get_data"));
                return;
            }
            ArrayList<ShelfItem> list = (ArrayList<ShelfItem>) intent.getSerializableExtra("key_data_frag_data");
            ArrayList<Book> read = (ArrayList<Book>) intent.getSerializableExtra("key_data_frag_data_2");
            items.clear();
            boolean hasSeries = false;
            if (list != null) {
                for (ShelfItem item : list) {
                    if (item.item != null) items.add(item);
                    hasSeries |= item.type == 2;
                }
            }
            records.clear();
            if (read != null) {
                for (Book book : read) {
                    records.add(new ShelfItem(1, 0, 0, book, false));
                }
            }
            recordTitle.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();
            recordAdapter.notifyDataSetChanged();
            // The shelved series ask the server once for the books they gained (at most hourly).
            if (hasSeries && !seriesSynced) {
                seriesSynced = true;
                BookshelfWorker.uploadSeries(tag, null, new ArrayList<>(items));
            }
        }
    }
}
