/*
 * bind reads a SeriesResult into the header views and decides actionType as it goes. onClick later
 * passes actionType back together with the same detail object. Both buttons share one click
 * listener and are told apart by comparing the clicked view with collectButton. A tap before any
 * bind is ignored, because detail is still null.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesResult;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.image.BitmapUtil;

/**
 * Head of a series detail: cover, name, intro and price, the add-to-shelf button (disabled once
 * the series is on the shelf) and the action button, which buys a series that is for sale and not
 * paid (type 2) and otherwise opens it (type 0).
 */
public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface PurchaseListener {
        void onCollectClick(View view);

        void onActionSelected(View view, SeriesResult series, int type);
    }

    private final PurchaseListener listener;
    private final NetworkImageView coverView;
    private final TextView nameView;
    private final TextView introView;
    private final TextView priceView;
    private final TextView collectButton;
    private final TextView actionButton;
    private SeriesResult detail;
    /**
     * Holds 0 or 2. It is set in bind and reported unchanged on an action tap, so the reported
     * type matches the label set in the same branch.
     */
    private int actionType;

    public PurchaseHolder(View itemView, PurchaseListener listener) {
        super(itemView);
        this.listener = listener;
        coverView = (NetworkImageView) itemView.findViewById(R.id.iv_series_header_cover);
        nameView = (TextView) itemView.findViewById(R.id.tv_series_header_name);
        introView = (TextView) itemView.findViewById(R.id.tv_series_header_intro);
        priceView = (TextView) itemView.findViewById(R.id.tv_series_header_price);
        collectButton = (TextView) itemView.findViewById(R.id.btn_series_header_collect);
        actionButton = (TextView) itemView.findViewById(R.id.btn_series_header_action);
        collectButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    public void bind(SeriesResult detail) {
        this.detail = detail;
        Series series = detail.series;
        Resources res = itemView.getResources();
        // The cover URL is built from the series' company identifier, identifier and cover name.
        // -1 takes the place where book rows pass the book's type to loadCover.
        BitmapUtil.loadCover(coverView, BitmapUtil.getCoverUrl(series.companyIdentifier, series.identifier, series.cover), -1);
        PriceValidator.setTextOrEmpty(nameView, series.name);
        PriceValidator.setTextOrEmpty(introView, series.intro);

        // collectState 1 means the series is already on the shelf. In that case the label switches
        // and the button is both disabled and made unclickable, so it sends no onCollectClick. Any
        // other value leaves the button active.
        boolean onShelf = detail.collectState == 1;
        collectButton.setText(onShelf ? R.string.sts_11025 : R.string.sts_11011);
        collectButton.setEnabled(!onShelf);
        collectButton.setClickable(!onShelf);

        // The result is buy (2) only when StateChecks.isCancelCode accepts sellStatus and
        // payStatus is not 2. For example, payStatus 2 always gives 0 and the open label, whatever
        // sellStatus is.
        actionType = StateChecks.isCancelCode(series.sellStatus) && series.payStatus != 2 ? 2 : 0;
        if (actionType == 2) {
            // The price shows only in the buy case. The open case hides it with GONE, so it takes
            // no space in the header.
            PriceValidator.setPriceText(res, priceView, series.currentPrice);
            priceView.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.sts_13038);
        } else {
            priceView.setVisibility(View.GONE);
            actionButton.setText(R.string.sts_14008);
        }
    }

    @Override
    public void onClick(View v) {
        // detail is null only before the first bind, so an early tap reaches neither listener
        // call.
        if (ScreenUtils.isThrottled() || detail == null) return;
        if (v == collectButton) {
            listener.onCollectClick(v);
        } else {
            listener.onActionSelected(v, detail, actionType);
        }
    }
}
