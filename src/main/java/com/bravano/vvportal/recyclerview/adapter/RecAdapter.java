/*
 * Flattens a page's channels into one row list so the RecyclerView can mix titles, series and
 * category rows. setData rebuilds the Row list from the channels and notifies; view types, counts
 * and binding all read from that list. Each series row rebuilds its book strip on every bind and
 * restores the strip's sideways offset from pagerPositions, keyed by series id. Scrolling the
 * strip reports the new offset to the PageListener. Taps are routed from the series holder back to
 * the adapter's listeners, which choose by channel type and by the kind of group listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.callback.OnAlbumClickListener;
import com.bravano.vvportal.callback.OnBookClickListener;
import com.bravano.vvportal.callback.OnCoverListener;
import com.bravano.vvportal.callback.OnGroupClickListener;
import com.bravano.vvportal.callback.PageListener;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.display.HomeLayoutConfig;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.ChildFragment;
import com.bravano.vvportal.holder.CategoryImageViewHolder;
import com.bravano.vvportal.holder.DiscoverCategoryViewHolder;
import com.bravano.vvportal.image.BitmapUtil;

import java.util.ArrayList;

/**
 * The channels of a store page (Recommend, Discover, a series channel), flattened into rows: each
 * channel's title, then one row per series (cover, name, intro and a strip of its books) or, for a
 * category channel (type 16), one row per category: a cover cell, or on the Discover page (id 3)
 * the category with its child categories. The strips' scroll offsets are kept in pagerPositions
 * under the series id and reported to the PageListener.
 */
public class RecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_SERIES = 1;
    private static final int TYPE_CATEGORY = 2;
    private static final int TYPE_DISCOVER_CATEGORY = 3;

    /**
     * This value is compared with 3 in setData to choose which category row type a page uses.
     */
    private final int pageId;
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * This is the caller's map, not a copy, so clearing it in setData also clears it for the
     * caller.
     */
    private final SparseIntArray pagerPositions;
    private final OnAlbumClickListener albumListener;
    private final OnCoverListener coverListener;
    private final OnBookClickListener bookClickListener;
    private final OnGroupClickListener groupListener;
    private final CategoryCallback categoryCallback;
    private final PageListener pageListener;
    /**
     * Created when the first category row is made and reused for every later one.
     */
    private HomeLayoutConfig layoutConfig;

    private ArrayList<BookItem> channels = new ArrayList<>();
    /**
     * Rebuilt wholesale by setData; an entry's index in this list is its adapter position.
     */
    private final ArrayList<Row> rows = new ArrayList<>();

    /**
     * One row: the channel it belongs to and the series or category it shows (neither for a title).
     */
    private static class Row {
        final int type;
        final BookItem channel;
        final Series series;
        final BookGroup group;

        Row(int type, BookItem channel, Series series, BookGroup group) {
            this.type = type;
            this.channel = channel;
            this.series = series;
            this.group = group;
        }
    }

    public RecAdapter(int pageId, Activity activity, PullRefreshRecyclerView refreshView,
                      boolean isTypeOne, boolean isTypeFour, boolean isTypeThreeOrFive,
                      SparseIntArray pagerPositions, PageListener pageListener,
                      OnAlbumClickListener albumListener, OnCoverListener coverListener,
                      OnBookClickListener bookClickListener, OnGroupClickListener groupListener,
                      CategoryCallback categoryCallback) {
        this.pageId = pageId;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.pagerPositions = pagerPositions;
        this.pageListener = pageListener;
        this.albumListener = albumListener;
        this.coverListener = coverListener;
        this.bookClickListener = bookClickListener;
        this.groupListener = groupListener;
        this.categoryCallback = categoryCallback;
    }

    public void setData(ArrayList<BookItem> list, boolean clearPagerPositions) {
        if (clearPagerPositions) {
            // When the map is not cleared, offsets saved under series ids survive the reload and
            // are restored when the same series appear again.
            pagerPositions.clear();
        }
        channels = list;
        rows.clear();
        // For example, a type 16 channel with two groups on page 3, followed by a channel with one
        // series, gives five rows: title, two Discover category rows, title, series.
        for (BookItem channel : list) {
            rows.add(new Row(TYPE_TITLE, channel, null, null));
            if (channel.type == 16) {
                // The choice depends on the page, not the channel, so every category channel on
                // page 3 uses the Discover row.
                int groupType = pageId == 3 ? TYPE_DISCOVER_CATEGORY : TYPE_CATEGORY;
                for (BookGroup group : channel.bookGroups) {
                    rows.add(new Row(groupType, channel, null, group));
                }
            } else {
                for (Series series : channel.seriesList) {
                    rows.add(new Row(TYPE_SERIES, channel, series, null));
                }
            }
        }
        // A full redraw is used because the row count and the types can change in any way.
        notifyDataSetChanged();
    }

    /**
     * The number of channels shown.
     */
    public int getDataSize() {
        // This counts channels, not rows, so a channel with no series still counts.
        return channels.size();
    }

    /**
     * Redraws every row, e.g. after purchase or download states changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The rows hold no timer or request of their own, so starting, stopping and destroying only
     * concern the data: destroy drops it.
     */
    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
        // Channels gets a new empty list rather than null, so getDataSize returns 0 afterwards.
        rows.clear();
        channels = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The Row's stored type is the view type, so the holder casts in onBindViewHolder match
        // what onCreateViewHolder built.
        return rows.get(position).type;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TITLE:
                return new TitleHolder(inflater.inflate(R.layout.item_rec_channel_title, parent, false));
            case TYPE_CATEGORY:
                // Created lazily, so the resources are read only if a category row is ever shown.
                if (layoutConfig == null) layoutConfig = new HomeLayoutConfig(activity.getResources());
                return new CategoryImageViewHolder(inflater.inflate(R.layout.item_category_image, parent, false), layoutConfig, bookClickListener);
            case TYPE_DISCOVER_CATEGORY:
                return new DiscoverCategoryViewHolder(inflater.inflate(R.layout.item_discover_category, parent, false), inflater, categoryCallback);
            default:
                // Series rows fall here. Each new holder gets its own listener object that
                // forwards into this adapter's listeners.
                return new SeriesHolder(inflater.inflate(R.layout.item_rec_series, parent, false), inflater, new SeriesHolder.SeriesRowListener() {
                    @Override
                    public void onSeriesClick(BookItem channel, Series series) {
                        // A tab's list opens a series by its type (links, a series channel or the
                        // series detail); a child page hands the tap on to its tab.
                        if (groupListener instanceof ChildFragment.ChildFragmentListener) {
                            ((ChildFragment.ChildFragmentListener) groupListener).onChildPageClick(channel, series, false);
                        } else {
                            groupListener.onPageClick(channel, series);
                        }
                    }

                    @Override
                    public void onBookClick(BookItem channel, Book book) {
                        // A channel of type 4 shows the first books of its series as an album.
                        if (channel.type == 4) {
                            albumListener.onAlbumClick(book);
                        } else {
                            coverListener.onCoverClick(book);
                        }
                    }

                    @Override
                    public void onBooksScrolled(Series series, int scrollX) {
                        // The offset is saved under the series id, the same key onBindViewHolder
                        // reads back from pagerPositions.
                        pageListener.savePagerPosition(scrollX, series.id);
                    }
                });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The switch uses the row's own type, which equals the view type the holder was created
        // for.
        Row row = rows.get(position);
        switch (row.type) {
            case TYPE_TITLE:
                ((TitleHolder) holder).bind(row.channel);
                break;
            case TYPE_CATEGORY:
                ((CategoryImageViewHolder) holder).bind(position, row.group, row.channel);
                break;
            case TYPE_DISCOVER_CATEGORY:
                ((DiscoverCategoryViewHolder) holder).bind(row.group, row.channel);
                break;
            default:
                ((SeriesHolder) holder).bind(row.channel, row.series, pagerPositions.get(row.series.id));
                break;
        }
    }

    /**
     * A channel's name and second name.
     */
    static class TitleHolder extends RecyclerView.ViewHolder {
        private final ChannelTitleBar titleBar;

        TitleHolder(View itemView) {
            super(itemView);
            titleBar = (ChannelTitleBar) itemView.findViewById(R.id.ctb_rec_channel);
        }

        void bind(BookItem channel) {
            // Empty name strings are passed on as null.
            titleBar.setTitle(TextUtils.isEmpty(channel.name) ? null : channel.name,
                    TextUtils.isEmpty(channel.secondName) ? null : channel.secondName, true);
        }
    }

    /**
     * A series: its cover, name and intro, and under them its books side by side in a strip that
     * scrolls sideways. Taps on the series and on a book, and the strip's scrolling, go to the
     * listener.
     */
    public static class SeriesHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Each method receives the channel and series the holder had bound when the event
         * happened.
         */
        public interface SeriesRowListener {
            void onSeriesClick(BookItem channel, Series series);

            void onBookClick(BookItem channel, Book book);

            void onBooksScrolled(Series series, int scrollX);
        }

        private final LayoutInflater inflater;
        private final SeriesRowListener listener;
        private final NetworkImageView coverView;
        private final TextView nameView;
        private final TextView introView;
        private final HorizontalScrollView bookScroll;
        private final LinearLayout bookStrip;
        private BookItem channel;
        private Series series;

        /**
         * The listeners are wired once here and read the holder's channel and series fields at
         * event time, so they follow every rebind.
         */
        public SeriesHolder(View itemView, LayoutInflater inflater, SeriesRowListener listener) {
            super(itemView);
            this.inflater = inflater;
            this.listener = listener;
            coverView = (NetworkImageView) itemView.findViewById(R.id.iv_rec_series_cover);
            nameView = (TextView) itemView.findViewById(R.id.tv_rec_series_name);
            introView = (TextView) itemView.findViewById(R.id.tv_rec_series_intro);
            bookScroll = (HorizontalScrollView) itemView.findViewById(R.id.hsv_rec_series_books);
            bookStrip = (LinearLayout) itemView.findViewById(R.id.ll_rec_series_books);
            // Taps on this block count as a series tap; book cells share the same handler but
            // carry a Book tag.
            itemView.findViewById(R.id.rl_rec_series).setOnClickListener(this);
            bookScroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The series field is null while bind is rebuilding, so scroll changes during
                    // the rebuild are not reported.
                    if (series != null) {
                        SeriesHolder.this.listener.onBooksScrolled(series, scrollX);
                    }
                }
            });
        }

        public void bind(BookItem channel, Series series, final int scrollX) {
            // Cleared first so that clicks and scroll events during the rebuild are stopped by the
            // null checks; both are set again at the end.
            this.channel = null;
            this.series = null;
            String url = BitmapUtil.getCoverUrl(series.companyIdentifier, series.identifier, series.cover);
            BitmapUtil.loadCover(coverView, url, -1);
            PriceValidator.setTextOrEmpty(nameView, series.name);
            PriceValidator.setTextOrEmpty(introView, series.intro);

            // The holder is reused for other series, so the previous cells are removed before this
            // series' books are added.
            bookStrip.removeAllViews();
            Resources res = itemView.getResources();
            // The width is read on each bind and applied to every cell, so all cells share one
            // width.
            int cellWidth = res.getDimensionPixelSize(R.dimen.store_book_cell_width);
            if (series.books != null) {
                for (Book book : series.books) {
                    View cell = inflater.inflate(R.layout.item_store_book_cell, bookStrip, false);
                    cell.getLayoutParams().width = cellWidth;
                    NetworkImageView cover = (NetworkImageView) cell.findViewById(R.id.iv_store_book_cover);
                    BitmapUtil.loadCover(cover, BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, false), book.type);
                    PriceValidator.setTextOrEmpty((TextView) cell.findViewById(R.id.tv_store_book_name), book.name);
                    // The Book tag is how onClick tells a book cell from the series block.
                    cell.setTag(book);
                    cell.setOnClickListener(this);
                    bookStrip.addView(cell);
                }
            }
            // The strip is hidden when the series has no books or a null book list.
            bookScroll.setVisibility(bookStrip.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            // Posted so the scroll happens after the new cells are laid out; scrolling before that
            // would be limited by the old content width.
            bookScroll.post(new Runnable() {
                @Override
                public void run() {
                    bookScroll.scrollTo(scrollX, 0);
                }
            });
            // Set last so the listener and clicks see only a fully built row. The posted scroll
            // runs after this point, so it reports the restored offset to the PageListener again.
            this.channel = channel;
            this.series = series;
        }

        @Override
        public void onClick(View v) {
            // Returns early when ScreenUtils.isThrottled() is true, and also before any bind has
            // finished.
            if (ScreenUtils.isThrottled() || series == null) return;
            // Only cells built in bind carry a Book tag, so any other view is taken as the series
            // block.
            if (v.getTag() instanceof Book) {
                listener.onBookClick(channel, (Book) v.getTag());
            } else {
                listener.onSeriesClick(channel, series);
            }
        }
    }
}
