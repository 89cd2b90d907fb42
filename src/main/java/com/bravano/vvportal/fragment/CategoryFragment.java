/*
 * Shows one category of a channel as a child page stacked over a store tab. The group and book
 * item travel in the arguments and are read back in onCreate. A single category cell, bound by
 * DiscoverCategoryViewHolder with this page as its callback, fills the content. Its taps are
 * passed on unchanged to the ScrollListener.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.holder.DiscoverCategoryViewHolder;
import com.bravano.vvportal.listener.ScrollListener;

/**
 * A category of a channel: its name and book count over the grid of its child categories. A tap
 * on the category or on a child opens that category's book list through the ScrollListener.
 */
public class CategoryFragment extends ChildFragment implements CategoryCallback {

    private BookGroup bookGroup;
    private BookItem bookItem;
    private ScrollListener scrollListener;
    private BookmarkCallback titleListener;

    /**
     * time goes under "tag", from which ChildFragment.onCreate builds the request tag, so a page
     * made with time 1000 gets the tag CategoryFragment1000.
     */
    public static CategoryFragment newInstance(BookGroup bookGroup, long time, BookItem bookItem) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", bookGroup);
        bundle.putLong("tag", time);
        bundle.putSerializable("item", bookItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The callbacks are not saved with the fragment, so the host must set them again after
     * recreation. titleListener must be set before onCreateView, because the title bar captures it
     * then, while backCallback is read at each click.
     */
    public void setCallbacks(ScrollListener scrollListener, BackCallback backCallback, BookmarkCallback titleListener) {
        this.scrollListener = scrollListener;
        this.backCallback = backCallback;
        this.titleListener = titleListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookGroup = (BookGroup) getArguments().getSerializable("group");
        bookItem = (BookItem) getArguments().getSerializable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category, container, false);
        setupTitleBar(root, (SuperTitleBar) root.findViewById(R.id.stb_category), bookGroup.name, titleListener);

        ViewGroup content = (ViewGroup) root.findViewById(R.id.ll_category_content);
        // The cell is inflated against content for its layout params but not attached, then added
        // by hand.
        View categoryView = inflater.inflate(R.layout.item_discover_category, content, false);
        content.addView(categoryView);
        new DiscoverCategoryViewHolder(categoryView, inflater, this).bind(bookGroup, bookItem);
        return root;
    }

    @Override
    public void onCategoryClick(int type, String title, int id, String identifier, BookItem bookItem) {
        // Without a listener the tap is dropped rather than failing.
        if (scrollListener != null) {
            scrollListener.onCategoryClick(type, title, id, identifier, bookItem);
        }
    }
}
