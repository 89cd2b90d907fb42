/*
 * Binds one discover category: a header with the category title and count, and below it a grid of
 * child categories rebuilt on each bind. Rows are inflated into childContainer with 3 cells each,
 * or 6 on a pad. Each filled cell carries its child's id and name as view tags. onClick reads
 * these tags, or the header's stored id and name, and reports them to CategoryCallback together
 * with the section passed to bind.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.display.DisplayUtil;

public class DiscoverCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{


    private TextView countView;
    private TextView titleView;
    private LinearLayout childContainer;

    /**
     * Header category id and name, stored by bind for bindHeader and onClick.
     */
    private int categoryId;
    private String categoryName;

    private final com.bravano.vvportal.callback.CategoryCallback callback;
    private final LayoutInflater inflater;

    private com.bravano.vvportal.entity.BookItem section;

    public DiscoverCategoryViewHolder(View itemView, LayoutInflater inflater, com.bravano.vvportal.callback.CategoryCallback callback) {
        super(itemView);
        this.inflater = inflater;
        childContainer = (LinearLayout) itemView.findViewById(R.id.ll_discover_category_child);
        initViews(itemView);
        countView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        this.callback = callback;
    }

    private void initViews(View root) {
        titleView = (TextView) root.findViewById(R.id.tv_discover_category_title);
        countView = (TextView) root.findViewById(R.id.tv_discover_category_count);
    }

    /**
     * A null child gets no listener and no tags, so only filled cells can reach the default branch
     * of onClick.
     */
    private void bindChildItem(View itemView, com.bravano.vvportal.entity.CategoryChild bookGroup) {
        if (bookGroup != null) {
            itemView.setOnClickListener(this);
            itemView.setTag(R.id.child_category_id, bookGroup.id);
            itemView.setTag(R.id.child_category_name, bookGroup.name);
            PriceValidator.setTextOrEmpty((TextView) itemView.findViewById(R.id.tv_discover_category_child_name), bookGroup.name);
            PriceValidator.setTextOrEmpty((TextView) itemView.findViewById(R.id.tv_discover_category_child_count), String.valueOf(bookGroup.count));
        }
    }

    /**
     * The row count is the ceiling of num / rowLimit: 7 children with rowLimit 3 give 7 / 3 + 1 =
     * 3 rows, while 6 children give exactly 2.
     */
    private void bindChildren(com.bravano.vvportal.entity.BookGroup category) {
        final int num = category.children.size();

        int rowLimit = DisplayUtil.isPad() ? 6 : 3;

        int rowNum = num % rowLimit == 0 ? (num / rowLimit) : (num / rowLimit + 1);

        // Removes rows left by an earlier bind of this recycled holder. It runs before the empty
        // check so a category with no children shows no stale rows.
        childContainer.removeAllViews();

        if (num == 0) {
            return;
        }

        for (int i = 0; i < rowNum; i++) {
            LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.layout_view_group_linear_layout, null);

            for (int j = 0; j < rowLimit; j++) {
                int pos = i * rowLimit + j;
                // Positions past the end get null and leave an empty cell; with 7 children and 3
                // per row, positions 7 and 8 in the last row stay empty.
                com.bravano.vvportal.entity.CategoryChild bookGroup = pos < num ? category.children.get(pos) : null;
                View itemView = inflater.inflate(R.layout.item_discover_category_child, null);
                // Every cell, empty ones included, gets weight 1, so cells in a partly filled last
                // row keep the same share as cells in full rows.
                LinearLayout.LayoutParams childRowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) MyApplication.instance.getResources().getDimension(R.dimen.category_item_height),
                        1);
                rowLayout.addView(itemView, childRowParams);
                bindChildItem(itemView, bookGroup);
            }

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            childContainer.addView(rowLayout, rowParams);

        }
    }

    /**
     * Reads the categoryName field, so bind must set it first. A count of 0 hides the count view;
     * any other count shows it again, since a recycled holder may have hidden it.
     */
    private void bindHeader(com.bravano.vvportal.entity.BookGroup category) {
        PriceValidator.setTextOrEmpty(titleView, categoryName);
        if (category.count == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(category.count));
        }
    }

    public void bind(com.bravano.vvportal.entity.BookGroup category, com.bravano.vvportal.entity.BookItem item) {
        this.section = item;
        this.categoryId = category.id;
        this.categoryName = category.name;
        bindHeader(category);
        bindChildren(category);
    }

    @Override
    public void onClick(View v) {

        if (ScreenUtils.isThrottled()){
            return;
        }

        // The header count and title report the header category with 1 and 2 as the third
        // argument. Any other view here is a child cell, reported with 1 and its tagged id and
        // name. The second argument is always an empty string.
        switch (v.getId()) {
            case R.id.tv_discover_category_count:
                callback.onCategoryClick(categoryId, "", 1, categoryName, section);
                break;
            case R.id.tv_discover_category_title:
                callback.onCategoryClick(categoryId, "", 2, categoryName, section);
                break;
            default:
                // The tag holds the boxed Integer stored by bindChildItem, and this cast unboxes
                // it.
                int childId = (int) v.getTag(R.id.child_category_id);
                String childCatename = (String) v.getTag(R.id.child_category_name);
                callback.onCategoryClick(childId, "", 1, childCatename, section);
                break;
        }
    }


}
