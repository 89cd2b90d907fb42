/*
 * bind gives the ViewPager a fresh PagerAdapter over the given book list and restores a page
 * index. Auto scroll is a Runnable posted on a Handler that reposts itself while the autoScroll
 * flag is set. startAutoScroll and stopAutoScroll are the only switches. The owner has to call
 * stopAutoScroll when the row stops being shown, or the runnable keeps reposting every five
 * seconds. Page taps and the shelf button share one onClick, which tells them apart by the view's
 * tag.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.listener.BookOpenListener;
import com.bravano.vvportal.listener.BookSetItemListener;

import java.util.ArrayList;

/**
 * Head of the book-set home: the books of its first series, one large cover a page, turning by
 * themselves every few seconds while auto scroll runs, and a button to the member's shelf. A tap
 * on a page opens its book; each page change is reported with the pager's row.
 */
public class BookSetPagerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface OnPagerChangeListener {
        void onPagePositionChanged(int pagerPosition, int position);
    }

    /**
     * Milliseconds between automatic page turns. It is used for both the first post and each
     * repost.
     */
    private static final long AUTO_SCROLL_DELAY = 5000;

    private final ViewPager pager;
    private final BookOpenListener openListener;
    private final BookSetItemListener itemListener;
    private final Handler handler = new Handler();
    /**
     * Starts empty so that nextPage and getCount work before the first bind. bind then assigns the
     * caller's list itself.
     */
    private ArrayList<Book> books = new ArrayList<>();
    private boolean autoScroll;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int count = books.size();
            // With one book or none there is nothing to turn to, and the runnable stops reposting.
            // A later startAutoScroll posts it again.
            if (autoScroll && count > 1) {
                // Wraps around to the first page. For example, with 4 books page 3 goes to (3 + 1)
                // % 4 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
                handler.postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public BookSetPagerHolder(View itemView, final OnPagerChangeListener pagerListener,
                              BookOpenListener openListener, BookSetItemListener itemListener) {
        super(itemView);
        this.openListener = openListener;
        this.itemListener = itemListener;
        pager = (ViewPager) itemView.findViewById(R.id.vp_book_set);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pagerPosition) {
                // getAdapterPosition is read when the page changes, so the reported row follows
                // moves of this holder. It is RecyclerView.NO_POSITION (-1) while the holder has
                // no position.
                pagerListener.onPagePositionChanged(pagerPosition, getAdapterPosition());
            }
        });
        itemView.findViewById(R.id.btn_book_set_shelf).setOnClickListener(this);
    }

    public void bind(ArrayList<Book> books, int pagerPosition) {
        this.books = books;
        final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        // A new adapter on each bind makes the pager rebuild every page. The adapter reads books
        // through the holder field, so it always sees the list bound last.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return BookSetPagerHolder.this.books.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Book book = BookSetPagerHolder.this.books.get(position);
                View page = inflater.inflate(R.layout.item_book_set_page, container, false);
                NetworkImageView cover = (NetworkImageView) page.findViewById(R.id.iv_book_set_page_cover);
                BitmapUtil.loadCover(cover, BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, true), book.type);
                PriceValidator.setTextOrEmpty((TextView) page.findViewById(R.id.tv_book_set_page_name), book.name);
                // The Book in the tag is how onClick tells a page from the shelf button, which
                // carries no Book tag.
                page.setTag(book);
                page.setOnClickListener(BookSetPagerHolder.this);
                // Pages are added here and removed in destroyItem. The page view itself is the key
                // that isViewFromObject compares.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // An index past the end of the new list is ignored and the pager keeps its current page.
        // For example, index 5 with 3 books does nothing.
        if (pagerPosition < books.size()) {
            pager.setCurrentItem(pagerPosition, false);
        }
    }

    public void startAutoScroll() {
        // Clearing first means a second start still leaves a single pending runnable, so pages do
        // not turn twice as fast.
        stopAutoScroll();
        autoScroll = true;
        handler.postDelayed(nextPage, AUTO_SCROLL_DELAY);
    }

    public void stopAutoScroll() {
        // The flag stops a runnable that is already running from reposting. removeCallbacks drops
        // one that is still waiting.
        autoScroll = false;
        handler.removeCallbacks(nextPage);
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        if (v.getTag() instanceof Book) {
            Book book = (Book) v.getTag();
            openListener.openBook(book.id, 1, book.type, book.name, book.companyIdentifier, book.identifier, book.companyId, book.cover);
        } else {
            itemListener.onShelfRequested();
        }
    }
}
