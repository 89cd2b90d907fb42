/*
 * Keeps a list of books shown one cell each, and keeps each book's download status and progress in
 * step with download events. Each event finds the book's position by id and writes the new status
 * or progress into that Book object. It then posts a redraw of just that cell. The status values
 * are 1 for start, 2 for wait, 3 for done and 4 for stop, and events for ids not in the list are
 * dropped.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.recyclerview.viewholder.ShelfBookHolder;

import java.util.ArrayList;

/**
 * The books of a shelf series, one cell each. Download events change a book's state and redraw
 * its cell through the handler, after the event's own handling.
 */
public class BookShelfSeriesAdapter extends RecyclerView.Adapter<ShelfBookHolder> {

    private final LayoutInflater inflater;
    private final Handler handler;
    private final ArrayList<Book> books;
    private final ShelfBookHolder.OnItemActionListener listener;

    public BookShelfSeriesAdapter(Context context, Handler handler, ArrayList<Book> books,
                                  ShelfBookHolder.OnItemActionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.handler = handler;
        // A null list becomes an empty one, so indexOf and getItemCount never have to handle null.
        this.books = books != null ? books : new ArrayList<Book>();
        this.listener = listener;
    }

    public void refreshItem(final int position) {
        // The position is fixed when the event arrives, but notifyItemChanged only runs when the
        // handler reaches this runnable.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
            }
        });
    }

    /**
     * The cells cannot be dragged, so a touch is never held back from the grid.
     */
    public boolean isDragging() {
        return false;
    }

    public void onDownloadStart(int bookId) {
        setDownloadStatus(bookId, 1);
    }

    public void onDownloadStop(int bookId) {
        setDownloadStatus(bookId, 4);
    }

    public void onDownloadOk(int bookId) {
        setDownloadStatus(bookId, 3);
    }

    public void onDownloadWait(int bookId) {
        setDownloadStatus(bookId, 2);
    }

    public void updateProgress(int bookId, int progress) {
        int index = indexOf(bookId);
        if (index != -1) {
            books.get(index).downloadProgress = progress;
            // Progress implies a running download, so the status is forced to 1, the same value
            // onDownloadStart writes.
            books.get(index).downloadStatus = 1;
            refreshItem(index);
        }
    }

    private void setDownloadStatus(int bookId, int status) {
        int index = indexOf(bookId);
        if (index != -1) {
            books.get(index).downloadStatus = status;
            refreshItem(index);
        }
    }

    private int indexOf(int bookId) {
        for (int i = 0; i < books.size(); i++) {
            // This is a linear scan, so with duplicate ids only the first matching book is
            // updated; -1 means the id is not in the list.
            if (books.get(i).id == bookId) return i;
        }
        return -1;
    }

    @Override
    public ShelfBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShelfBookHolder(inflater.inflate(R.layout.item_shelf_book, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ShelfBookHolder holder, int position) {
        // Each book gets a fresh ShelfItem whose other arguments are constants, so cells differ
        // only by the book they carry.
        holder.bind(new ShelfItem(1, 0, 0, books.get(position), false));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
}
