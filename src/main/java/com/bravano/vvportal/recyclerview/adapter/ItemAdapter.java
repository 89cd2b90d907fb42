/*
 * Lists a series detail as one head row followed by one row per book in the series. Positions are
 * offset by the head: book i of detail.series.books sits at position i + 1, so a series with three
 * books gives four rows. The head holder gets the whole SeriesResult and the purchase listener.
 * Book holders get their own book, the shared cover size and the DetailIntroCallback.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.entity.SeriesResult;
import com.bravano.vvportal.holder.BookViewHolder;
import com.bravano.vvportal.recyclerview.holder.PurchaseHolder;

/**
 * A series detail: the series' head (view type 0, the full width) and then its books. Empty until
 * a detail is set.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEAD = 0;
    private static final int TYPE_BOOK = 1;

    private final LayoutInflater inflater;
    private final DetailIntroCallback bookListener;
    private final PurchaseHolder.PurchaseListener purchaseListener;
    private final int coverWidth;
    private final int coverHeight;
    private SeriesResult detail;

    public ItemAdapter(Context context, SeriesResult detail, DetailIntroCallback bookListener,
                       PurchaseHolder.PurchaseListener purchaseListener) {
        this.inflater = LayoutInflater.from(context);
        this.detail = detail;
        this.bookListener = bookListener;
        this.purchaseListener = purchaseListener;
        // The cover size is read once here and handed to every book holder created later.
        coverWidth = context.getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_width);
        coverHeight = context.getResources().getDimensionPixelSize(R.dimen.store_purchase_cover_height);
    }

    public void setSeriesDetail(SeriesResult detail) {
        this.detail = detail;
        // A full redraw is needed because the new detail may have a different number of books.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on position alone, so row 0 is always the head.
        return position == 0 ? TYPE_HEAD : TYPE_BOOK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEAD) {
            return new PurchaseHolder(inflater.inflate(R.layout.item_series_header, parent, false), purchaseListener);
        }
        BookViewHolder holder = new BookViewHolder(inflater.inflate(R.layout.item_more_book, parent, false), coverWidth, coverHeight);
        holder.setListener(bookListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Book rows subtract one from the position to skip the head, so position 1 binds
        // books.get(0).
        if (holder instanceof PurchaseHolder) {
            ((PurchaseHolder) holder).bind(detail);
        } else {
            ((BookViewHolder) holder).bind(position, detail.series.books.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // With no detail or no series there are zero rows, not even the head; a series with a null
        // book list shows only the head.
        if (detail == null || detail.series == null) return 0;
        return 1 + (detail.series.books != null ? detail.series.books.size() : 0);
    }
}
