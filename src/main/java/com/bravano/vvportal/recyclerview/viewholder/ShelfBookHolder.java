/*
 * bind derives displayMode from the book's charge and pay status through BookSetUiHelper and picks
 * the state label. onClick reads that stored displayMode together with the book's downloadStatus
 * to choose which listener call and action number to send. displayMode 2 takes precedence over any
 * download state in both methods. Each call passes the adapter position read at tap time.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.image.BitmapUtil;

/**
 * A book of a shelf series grid: cover, name and its state (buy, download, waiting, progress,
 * paused, downloaded). A tap on a book to buy asks for its detail (action 3), on one that needs a
 * login goes back (action 2), on a downloaded one is a plain tap, on one downloading stops it
 * (action 4), and otherwise starts or resumes its download (action 1). A long press opens the book.
 */
public class ShelfBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    public interface OnItemActionListener {
        void onItemTap(View view, int position, ShelfItem shelfItem);

        void onItemAction(View view, int position, ShelfItem shelfItem, int action);

        void onItemLongPress(View view, int position, ShelfItem shelfItem);
    }

    private final OnItemActionListener listener;
    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView stateView;
    private ShelfItem shelfItem;
    /**
     * Computed once in bind and kept for onClick. Only 2 and 1 change what a tap sends, and only 2
     * changes the label.
     */
    private int displayMode;

    public ShelfBookHolder(View itemView, OnItemActionListener listener) {
        super(itemView);
        this.listener = listener;
        coverView = (NetworkImageView) itemView.findViewById(R.id.iv_shelf_book_cover);
        nameView = (TextView) itemView.findViewById(R.id.tv_shelf_book_name);
        stateView = (TextView) itemView.findViewById(R.id.tv_shelf_book_state);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void bind(ShelfItem shelfItem) {
        this.shelfItem = shelfItem;
        // The shelf item's payload is cast to Book, so this holder only works for shelf items that
        // hold a Book.
        Book book = (Book) shelfItem.item;
        Resources res = itemView.getResources();
        BitmapUtil.loadCover(coverView, BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, false), book.type);
        PriceValidator.setTextOrEmpty(nameView, book.name);

        displayMode = BookSetUiHelper.getDisplayMode(book.chargeType, book.payStatus);
        String state;
        // Checks run in this order, so a book to buy shows the buy label whatever its download
        // status is.
        if (displayMode == 2) {
            state = res.getString(R.string.sts_13011);
        } else if (book.downloadStatus == 3) {
            state = res.getString(R.string.sts_18010);
        } else if (book.downloadStatus == 1) {
            // While downloading, the label is the raw progress number. For example,
            // downloadProgress 42 shows "42%".
            state = book.downloadProgress + "%";
        } else if (book.downloadStatus == 2) {
            state = res.getString(R.string.store_download_waiting);
        } else if (book.downloadStatus == 4) {
            state = res.getString(R.string.sts_18001);
        } else {
            // Any other downloadStatus falls through to here, including 0 and values that no
            // branch names.
            state = res.getString(R.string.sts_18004);
        }
        stateView.setText(state);
    }

    @Override
    public void onClick(View v) {
        // Does nothing before the first bind or while ScreenUtils.isThrottled() returns true.
        if (ScreenUtils.isThrottled() || shelfItem == null) return;
        int position = getAdapterPosition();
        if (displayMode == 2) {
            listener.onItemAction(v, position, shelfItem, 3);
        } else if (displayMode == 1) {
            // displayMode 1 keeps its download label, but a tap sends action 2 instead of touching
            // the download.
            listener.onItemAction(v, position, shelfItem, 2);
        } else if (((Book) shelfItem.item).downloadStatus == 3) {
            listener.onItemTap(v, position, shelfItem);
        } else if (((Book) shelfItem.item).downloadStatus == 1) {
            listener.onItemAction(v, position, shelfItem, 4);
        } else {
            // For example, displayMode 0 with downloadStatus 2 or 4 passes the earlier checks and
            // sends action 1.
            listener.onItemAction(v, position, shelfItem, 1);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false before bind leaves the long press unconsumed. Returning true afterwards
        // stops a normal click from following the long press.
        if (shelfItem == null) return false;
        listener.onItemLongPress(v, getAdapterPosition(), shelfItem);
        return true;
    }
}
