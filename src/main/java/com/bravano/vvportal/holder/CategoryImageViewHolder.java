/*
 * Shows one category tile with a cover, a name and a count. The tile size comes from
 * HomeLayoutConfig once in the constructor, because it does not depend on the item. bind loads the
 * cover through a URL built from the app's company data and the category. It also stores the
 * category and its section so a cover tap can report both to OnBookClickListener.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;

public class CategoryImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final com.bravano.vvportal.display.HomeLayoutConfig sizeConfig;
    private final com.bravano.vvportal.callback.OnBookClickListener listener;

    private com.bravano.vvportal.entity.BookItem section;
    private com.bravano.vvportal.entity.BookGroup category;

    private NetworkImageView coverImage;
    private TextView nameView;
    private TextView countView;

    public CategoryImageViewHolder(View itemView, com.bravano.vvportal.display.HomeLayoutConfig sizeConfig, com.bravano.vvportal.callback.OnBookClickListener listener) {
        super(itemView);
        this.sizeConfig = sizeConfig;
        this.listener = listener;
        initViews(itemView);
        applySize();
    }

    private void initViews(View root) {
        coverImage = (NetworkImageView) root.findViewById(R.id.iv_category_img);
        nameView = (TextView) root.findViewById(R.id.tv_category_img_name);
        countView = (TextView) root.findViewById(R.id.tv_category_img_count);
    }

    /**
     * Only the cover image takes taps, not the whole row; its width and height come from the
     * config's small banner size.
     */
    private void applySize() {
        coverImage.setOnClickListener(this);
        ViewGroup.LayoutParams params = coverImage.getLayoutParams();
        params.width = sizeConfig.bannerSmallWidth;
        params.height = sizeConfig.bannerSmallHeight;
    }

    public void bind(int pos, com.bravano.vvportal.entity.BookGroup category, com.bravano.vvportal.entity.BookItem section) {
        this.category = category;
        this.section = section;
        String url = com.bravano.vvportal.image.BitmapUtil.categoryCoverUrl(MyApplication.instance.appInfo.companyId, MyApplication.instance.appInfo.companyIdentifier, category.coverUrl, category.id);
        com.bravano.vvportal.image.BitmapUtil.loadCover(coverImage, url, -1);
        nameView.setText(category.name);
        // String.valueOf is needed because TextView.setText(int) would treat the count as a string
        // resource id.
        countView.setText(String.valueOf(category.count));
    }

    @Override
    public void onClick(View v) {
        // The listener may be null, in which case taps do nothing.
        if (listener != null) {
            listener.onGroupClick(section, category);
        }
    }
}
