/*
 * Flattens a list of channels, each with a seriesList, into typed rows and binds them to three
 * holders: a BookSetPagerHolder, and the title and series holders shared with RecAdapter. rows
 * starts empty, so setData must run before anything shows; it rebuilds rows and redraws all of
 * them. Pager holders are remembered as they are created, so startAutoScroll, stopAutoScroll and
 * destroy can reach them. The autoScroll flag lets a holder created later start in the current
 * state.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.listener.BookOpenListener;
import com.bravano.vvportal.listener.BookSetItemListener;
import com.bravano.vvportal.listener.OperationListener;
import com.bravano.vvportal.listener.SeriesClickListener;
import com.bravano.vvportal.recyclerview.viewholder.BookSetPagerHolder;

import java.util.ArrayList;

/**
 * The book-set home's list. For the primary app type the books of the first series lead as a
 * pager (row 0, with the shelf button); then each channel's title and one row per series, whose
 * tap opens the series and whose books open the book. The pager's page is kept in pagerPositions
 * under its row.
 */
public class BookSetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types, stored as the first element of each row and returned by getItemViewType.
     */
    private static final int TYPE_PAGER = 0;
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_SERIES = 2;

    private final LayoutInflater inflater;
    private final boolean isPrimaryType;
    /**
     * Shared with the caller and keyed by adapter position; SparseIntArray.get gives 0 for a row
     * with no entry, so a pager starts on its first page until an entry exists.
     */
    private final SparseIntArray pagerPositions;
    private final BookSetItemListener itemListener;
    private final SeriesClickListener seriesListener;
    private final BookOpenListener openListener;
    private final BookSetPagerHolder.OnPagerChangeListener pagerListener;

    /**
     * Only read by getDataSize, which therefore counts channels, not rows.
     */
    private ArrayList<BookItem> bookSets = new ArrayList<>();
    private final ArrayList<Object[]> rows = new ArrayList<>();
    /**
     * Every pager holder this adapter has created, kept until destroy so auto scroll can be
     * switched on or off for all of them.
     */
    private final ArrayList<BookSetPagerHolder> pagerHolders = new ArrayList<>();
    private boolean autoScroll;

    public BookSetAdapter(Activity activity, PullRefreshRecyclerView refreshView, boolean isPrimaryType,
                          boolean isSeriesType, boolean isMultiType, SparseIntArray pagerPositions,
                          BookSetItemListener itemListener, SeriesClickListener seriesListener,
                          OperationListener operationListener, BookOpenListener openListener,
                          BookSetPagerHolder.OnPagerChangeListener pagerListener) {
        this.inflater = LayoutInflater.from(activity);
        this.isPrimaryType = isPrimaryType;
        this.pagerPositions = pagerPositions;
        this.itemListener = itemListener;
        this.seriesListener = seriesListener;
        this.openListener = openListener;
        this.pagerListener = pagerListener;
    }

    /**
     * Each row is {view type, channel, series}.
     */
    public void setData(ArrayList<BookItem> list, boolean clearPagerPositions) {
        // Clearing makes every pager start again at page 0, since the stored pages are keyed by
        // positions of the old rows.
        if (clearPagerPositions) pagerPositions.clear();
        bookSets = list;
        rows.clear();
        boolean pagerShown = false;
        // The pager needs the primary type and a first channel whose first series has at least one
        // book; if any of these is missing, the list has no pager row.
        if (isPrimaryType && !list.isEmpty() && !list.get(0).seriesList.isEmpty()
                && list.get(0).seriesList.get(0).books != null && !list.get(0).seriesList.get(0).books.isEmpty()) {
            rows.add(new Object[]{TYPE_PAGER, list.get(0), list.get(0).seriesList.get(0)});
            pagerShown = true;
        }
        for (int i = 0; i < list.size(); i++) {
            BookItem channel = list.get(i);
            rows.add(new Object[]{TYPE_TITLE, channel, null});
            for (int j = 0; j < channel.seriesList.size(); j++) {
                // The series already shown as the pager is not repeated. For example, channels
                // with two series and one series give pager, title, series, title, series: five
                // rows. Without the pager the same data gives six rows.
                if (pagerShown && i == 0 && j == 0) continue;
                rows.add(new Object[]{TYPE_SERIES, channel, channel.seriesList.get(j)});
            }
        }
        notifyDataSetChanged();
    }

    public int getDataSize() {
        return bookSets.size();
    }

    public void refreshItem(int position) {
        // Positions at or past the row count are ignored instead of notified.
        if (position < rows.size()) notifyItemChanged(position);
    }

    /**
     * Redraws the rows when the page shows again, e.g. after the reader or a purchase.
     */
    public void resume() {
        notifyDataSetChanged();
    }

    public void startAutoScroll() {
        autoScroll = true;
        for (BookSetPagerHolder holder : pagerHolders) holder.startAutoScroll();
    }

    public void stopAutoScroll() {
        autoScroll = false;
        for (BookSetPagerHolder holder : pagerHolders) holder.stopAutoScroll();
    }

    public void destroy() {
        stopAutoScroll();
        // After clearing, startAutoScroll no longer reaches holders created before destroy.
        pagerHolders.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return (Integer) rows.get(position)[0];
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PAGER) {
            BookSetPagerHolder holder = new BookSetPagerHolder(inflater.inflate(R.layout.item_book_set_pager, parent, false),
                    pagerListener, openListener, itemListener);
            pagerHolders.add(holder);
            // A holder created while auto scroll is on starts scrolling right away, in step with
            // the existing ones.
            if (autoScroll) holder.startAutoScroll();
            return holder;
        } else if (viewType == TYPE_TITLE) {
            return new RecAdapter.TitleHolder(inflater.inflate(R.layout.item_rec_channel_title, parent, false));
        }
        return new RecAdapter.SeriesHolder(inflater.inflate(R.layout.item_rec_series, parent, false), inflater,
                new RecAdapter.SeriesHolder.SeriesRowListener() {
                    @Override
                    public void onSeriesClick(BookItem channel, Series series) {
                        seriesListener.onPageClick(channel, series);
                    }

                    @Override
                    public void onBookClick(BookItem channel, Book book) {
                        // A book tap in a series row is forwarded with the book's own fields to
                        // the BookOpenListener.
                        openListener.openBook(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
                    }

                    @Override
                    public void onBooksScrolled(Series series, int scrollX) {
                    }
                });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Row elements are cast back by index: 1 is the channel and 2 the series, which is null
        // for a title row. The pager row gets its series' books and its stored page, 0 when none
        // is stored.
        Object[] row = rows.get(position);
        BookItem channel = (BookItem) row[1];
        Series series = (Series) row[2];
        if (holder instanceof BookSetPagerHolder) {
            ((BookSetPagerHolder) holder).bind(series.books, pagerPositions.get(position));
        } else if (holder instanceof RecAdapter.TitleHolder) {
            ((RecAdapter.TitleHolder) holder).bind(channel);
        } else {
            ((RecAdapter.SeriesHolder) holder).bind(channel, series, 0);
        }
    }
}
