/*
 * Shows a book's introduction, its bookmark tags and a paged strip of related books, all read from
 * the BookDetail that newInstance stores in the arguments. The order of calls is newInstance, then
 * onCreate, which reads the detail back, then onCreateView, which finds the views and fills them
 * through bindData when a detail is present. Tag clicks reach onClick. It drops throttled clicks,
 * checks the network, and passes the tag text to the BookmarkCallback, or shows the host
 * activity's network error. Call setListeners before the view is built, because bindData hands
 * detailListener to the pager adapter at that moment.
 */
package com.bravano.vvportal.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.adapter.pager.BookPagerAdapter;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.control.BookTaskHelper;
import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.display.DisplayUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.viewpagerindicator.CirclePageIndicator;

public class BookDetailIntroFragment extends BaseFragment implements View.OnClickListener {

    private ViewPager bookPager;
    private TextView introText;
    private View moreBookView, bookmarkView;
    private View infoLayout, bookLayout, bookmarkLayout;
    private CirclePageIndicator pagerIndicator;
    private BookDetail bookDetail;
    private DetailIntroCallback detailListener;
    private BookmarkCallback moreListener;
    private FlowLayout tagLayout;

    private BookStoreActivity bookStoreActivity;
    
    public BookDetailIntroFragment() {
    }
    
    public static BookDetailIntroFragment newInstance(BookDetail bookDetail) {
        BookDetailIntroFragment bookDetailIntroFragment = new BookDetailIntroFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", bookDetail);
        bookDetailIntroFragment.setArguments(bundle);
        return bookDetailIntroFragment;
    }
    
    @Override
    protected void onContextAttached(Context context) {
        // The cast ties this fragment to BookStoreActivity: attaching it to any other activity
        // throws ClassCastException. The reference is used only to show the network error in
        // onClick.
        bookStoreActivity = (BookStoreActivity) getActivity();
    }
    
    /**
     * detailListener is captured by the BookPagerAdapter when bindData runs, so a later call does
     * not reach an adapter that already exists. moreListener is read again on each tag click.
     */
    public void setListeners(DetailIntroCallback detailListener, BookmarkCallback moreListener) {
        this.detailListener = detailListener;
        this.moreListener = moreListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The BookDetail is stored under the key "data". Without arguments bookDetail stays
            // null, and onCreateView then skips bindData, so the layout keeps its inflated
            // defaults.
            bookDetail = (BookDetail) bundle.getSerializable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_book_detail_intro, container, false);

        bindViews(view);
        setupListeners();

        if (bookDetail != null) {
            bindData();
        }

        // Returning true consumes any touch that no child view handled, so it does not fall
        // through to views lying behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    private void bindViews(View view) {
        tagLayout = (FlowLayout) view.findViewById(R.id.book_detail_flow_layout);
        bookPager = (ViewPager) view.findViewById(R.id.pager_book_detail);
        pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.book_detail_pager_indicator);
        introText = (TextView) view.findViewById(R.id.tv_book_detail_intro_text);
        moreBookView = view.findViewById(R.id.tv_book_detail_more_book);
        infoLayout = view.findViewById(R.id.book_detal_ll1);
        bookLayout = view.findViewById(R.id.book_detail_bl2);
        bookmarkView = view.findViewById(R.id.tv_book_detail_bookmark);
        bookmarkLayout = view.findViewById(R.id.book_detail_bl_bookmark);
    }

    private void setupListeners() {
    }

    private void bindData() {
        // TextUtils.isEmpty treats null like "", so a missing intro hides the text view instead of
        // showing an empty block.
        if (TextUtils.isEmpty(bookDetail.book.intro)) {
            introText.setVisibility(View.GONE);
        } else {
            introText.setVisibility(View.VISIBLE);
            PriceValidator.setTextOrEmpty(introText, bookDetail.book.intro);
        }

        // This fragment is passed in as the click target, which is how taps on bookmark tags end
        // up in onClick below.
        BookTaskHelper.bindBookMarks(bookDetail, getActivity(), tagLayout, bookmarkLayout, bookmarkView, this);
        int bigScreenBookNum = 5;
        int smallScreenBookNum = 3;
        // The same count decides how many books the adapter puts on each page and whether the page
        // indicator is needed below.
        int booksPerPager = DisplayUtil.isPad() ? bigScreenBookNum : smallScreenBookNum;
        int size = bookDetail.relatedBooks.size();
        // With no related books, the heading, the info block and the book block are all hidden
        // together. The adapter and the indicator are then never set up.
        if (size != 0) {
            moreBookView.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            bookLayout.setVisibility(View.VISIBLE);
            bookPager.setAdapter(new BookPagerAdapter(getChildFragmentManager(), bookDetail.relatedBooks, booksPerPager, detailListener));
            // The indicator is bound only after the adapter is set, so it reads the page count
            // from a populated pager.
            pagerIndicator.setViewPager(bookPager);
            // The indicator is hidden when all books fit on one page; e.g. on a phone 3 books hide
            // it and 4 books show it.
            if (size <= booksPerPager) {
                pagerIndicator.setVisibility(View.GONE);
            } else {
                pagerIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            moreBookView.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            bookLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // When ScreenUtils.isThrottled() reports true, the click is ignored entirely, including
        // the network check.
        if (ScreenUtils.isThrottled()) {
            return;
        }
        if (NetworkApi.isNetworkAvailable()) {
            // The clicked view is taken to be a TextView, and its visible text is used as the name
            // of the fragment to open.
            TextView tagView = (TextView) v;
            String title = tagView.getText().toString();
            // A tag with empty text is ignored rather than forwarded to the callback.
            if (!TextUtils.isEmpty(title)) {
                moreListener.showFragmentByName(title);
            }
        } else {
            bookStoreActivity.showNetworkError();
        }
    }
}
