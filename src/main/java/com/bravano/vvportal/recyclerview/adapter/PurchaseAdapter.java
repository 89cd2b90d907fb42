package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.PurchaseItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.holder.NoPurchaseHolder;
import com.bravano.vvportal.holder.PurchaseBookHolder;

import java.util.ArrayList;

/**
 * The purchase list: one row per bought book or series, or a single full-width empty-state row
 * (view type 0). A download event changes the status of the rows it concerns (a book by its id,
 * a series by the ids of its books) and asks the handler to redraw each of them (what 0, the
 * position as obj).
 */
public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_ITEM = 1;

    private final LayoutInflater inflater;
    private final Handler handler;
    private final NoPurchaseHolder.HeightProvider heightProvider;
    private final PurchaseBookHolder.PurchaseActionListener actionListener;
    private final int coverWidth;
    private final int coverHeight;

    private ArrayList<PurchaseItem> items;
    private ArrayList<PurchaseDetailItem> details;

    public PurchaseAdapter(Context context, Handler handler, NoPurchaseHolder.HeightProvider heightProvider,
                           PurchaseBookHolder.PurchaseActionListener actionListener) {
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
        this.heightProvider = heightProvider;
        this.actionListener = actionListener;
        coverWidth = context.getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_width);
        coverHeight = context.getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_height);
    }

    /**
     * details holds, for each purchase in the same order, the series with its books (for a bought
     * series) or an empty book.
     */
    public void setData(ArrayList<PurchaseItem> items, ArrayList<PurchaseDetailItem> details) {
        this.items = items;
        this.details = details;
        notifyDataSetChanged();
    }

    public void onDownloadStart(int downloadId) {
        updateDownloadStatus(downloadId, 1);
    }

    public void onDownloadOk(int downloadId) {
        updateDownloadStatus(downloadId, 3);
    }

    public void onDownloadStop(int downloadId) {
        updateDownloadStatus(downloadId, 0);
    }

    /**
     * Redraws every row, e.g. so that a validity that ran out meanwhile shows as expired.
     */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    private void updateDownloadStatus(int bookId, int status) {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            PurchaseItem item = items.get(i);
            if (concernsBook(i, item, bookId)) {
                item.downloadStatus = status;
                handler.obtainMessage(0, i).sendToTarget();
            }
        }
    }

    private boolean concernsBook(int position, PurchaseItem item, int bookId) {
        if (item.type == 1) {
            return item.itemId == bookId;
        }
        PurchaseDetailItem detail = details != null && position < details.size() ? details.get(position) : null;
        if (detail instanceof Series && ((Series) detail).books != null) {
            for (Book book : ((Series) detail).books) {
                if (book.id == bookId) return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return items == null || items.isEmpty() ? TYPE_EMPTY : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            return new NoPurchaseHolder(inflater.inflate(R.layout.item_no_purchase, parent, false), heightProvider);
        }
        PurchaseBookHolder holder = new PurchaseBookHolder(inflater.inflate(R.layout.item_purchase_book, parent, false), coverWidth, coverHeight);
        holder.setActionListener(actionListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).showNoPurchaseState(0, items == null);
        } else {
            ((PurchaseBookHolder) holder).bind(items.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return items == null || items.isEmpty() ? 1 : items.size();
    }
}
