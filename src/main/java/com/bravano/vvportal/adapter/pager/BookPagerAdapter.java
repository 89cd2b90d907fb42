/*
 * Splits a book list into pages of pageSize books and shows each page as a BookPageFragment that
 * carries its books in its arguments. The base adapter finds a page's fragment again by tag or
 * creates a new one through createFragment, and instantiateItem then gives it the callback. Each
 * page lays its cells out in one row. A tap on a filled cell passes that cell's book to the
 * callback.
 */
package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.image.BitmapUtil;

import java.util.ArrayList;

/**
 * Pages a list of related books, pageSize books to a page, each page a fragment. A tap on a book
 * goes to DetailIntroCallback.onCoverClick.
 */
public class BookPagerAdapter extends BaseFragmentPagerAdapter {

    private final ArrayList<Book> books;
    private final int pageSize;
    private final DetailIntroCallback callback;

    public BookPagerAdapter(FragmentManager fragmentManager, ArrayList<Book> books, int pageSize, DetailIntroCallback callback) {
        super(fragmentManager, "book_pager");
        this.books = books;
        this.pageSize = pageSize;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // This rounds up: 7 books with pageSize 3 give (7 + 2) / 3 = 3 pages, the last holding one
        // book, and an empty list gives 0 pages.
        return (books.size() + pageSize - 1) / pageSize;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookPageFragment fragment = (BookPageFragment) super.instantiateItem(container, position);
        // The callback is a plain field and not an argument, so a fragment that was restored and
        // then found again by tag has none; it is set again on every instantiation.
        fragment.callback = callback;
        return fragment;
    }

    @Override
    protected Fragment createFragment(int position) {
        // The page's books go into the fragment's arguments, so a restored page can rebuild the
        // same cells without the adapter.
        return BookPageFragment.newInstance(BookSetUiHelper.getPageItems(position, pageSize, books), pageSize);
    }

    /**
     * One page: its books side by side, each a cover over its name.
     */
    public static class BookPageFragment extends Fragment implements View.OnClickListener {

        DetailIntroCallback callback;

        static BookPageFragment newInstance(ArrayList<Book> books, int pageSize) {
            BookPageFragment fragment = new BookPageFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("books", books);
            bundle.putInt("pageSize", pageSize);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ArrayList<Book> books = (ArrayList<Book>) getArguments().getSerializable("books");
            int pageSize = getArguments().getInt("pageSize");
            LinearLayout page = new LinearLayout(inflater.getContext());
            // Every page has pageSize cells, so the books of a short last page keep their width.
            for (int i = 0; i < pageSize; i++) {
                View cell = inflater.inflate(R.layout.item_store_book_cell, page, false);
                // A width of 0 with weight 1 splits the row evenly among the pageSize cells.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                page.addView(cell, params);
                if (i < books.size()) {
                    bindBook(cell, books.get(i));
                } else {
                    // INVISIBLE, unlike GONE, keeps the empty cell's share of the row.
                    cell.setVisibility(View.INVISIBLE);
                }
            }
            return page;
        }

        private void bindBook(View cell, Book book) {
            NetworkImageView cover = (NetworkImageView) cell.findViewById(R.id.iv_store_book_cover);
            String url = BitmapUtil.getCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, false);
            BitmapUtil.loadCover(cover, url, book.type);
            PriceValidator.setTextOrEmpty((TextView) cell.findViewById(R.id.tv_store_book_name), book.name);
            // The tag carries the book to onClick, where one listener serves every cell of the
            // page.
            cell.setTag(book);
            cell.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (ScreenUtils.isThrottled()) return;
            // A fragment that has not yet been given a callback ignores the tap.
            if (callback != null) {
                callback.onCoverClick((Book) v.getTag());
            }
        }
    }
}
