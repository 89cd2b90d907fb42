package com.bravano.vvportal.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;

public class BookDetailMoreFragment extends BaseFragment implements View.OnClickListener {

    private TextView publishRightText, categoryText, sizeText, bookNumText, pageText, validPeriodText;
    private BookDetail bookDetail;
    private CategoryCallback listener;

    public BookDetailMoreFragment() {
    }


    public static BookDetailMoreFragment newInstance(BookDetail bookDetail) {
        BookDetailMoreFragment bookDetailMoreFragment = new BookDetailMoreFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("data", bookDetail);
        bookDetailMoreFragment.setArguments(bundle);

        return bookDetailMoreFragment;
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    public void setListener(CategoryCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads the same "data" key that newInstance wrote. Without arguments bookDetail stays
            // null.
            bookDetail = (BookDetail) bundle.getSerializable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_book_detail_more, container, false);

        publishRightText = (TextView) view.findViewById(R.id.tv_book_detail_publish_right);
        categoryText = (TextView) view.findViewById(R.id.tv_book_detail_book_category);
        sizeText = (TextView) view.findViewById(R.id.tv_book_detail_book_size);
        bookNumText = (TextView) view.findViewById(R.id.tv_book_detail_book_num);
        pageText = (TextView) view.findViewById(R.id.tv_book_detail_book_page);
        validPeriodText = (TextView) view.findViewById(R.id.tv_book_detail_book_valid_period);

        if (bookDetail != null) {
            bindData();
            // The listener is attached only when a detail exists, because onClick dereferences
            // bookDetail.
            categoryText.setOnClickListener(this);
        }

        // Consuming every touch that the children leave unhandled keeps taps from reaching views
        // behind this fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }


    private void bindData() {
        Resources r = getResources();
        PriceValidator.setTextOrEmpty(publishRightText, bookDetail.book.copyright);
        PriceValidator.setTextOrEmpty(categoryText, bookDetail.categoryName);
        BookSetUiHelper.bindAllTexts(pageText, bookNumText, sizeText,
                publishRightText, categoryText, validPeriodText, bookDetail, r);
    }


    @Override
    public void onClick(View v) {
        // When ScreenUtils.isThrottled() reports true, the click is dropped.
        if (ScreenUtils.isThrottled()) {
            return;
        }
        // Besides the detail's category id and name, the fixed values "", 1 and null are passed as
        // they stand.
        listener.onCategoryClick(bookDetail.categoryId, "", 1, bookDetail.categoryName, null);

    }
}
