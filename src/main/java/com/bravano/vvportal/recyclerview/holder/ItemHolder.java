/*
 * Binds one ServiceItem into the row's four views and keeps that item. A later tap then hands the
 * same object to the ItemListener. bind has to run before a tap, since until then the stored item
 * is null.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.entity.ServiceItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Row of the service list: title, summary and date (the server's time in seconds), with a dot on
 * a service that is not read yet. A tap reports the service.
 */
public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemListener {
        void onItemClick(ServiceItem item);
    }

    private final ItemListener listener;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView dateView;
    private final View unreadView;
    /**
     * Holds the last bound item. It is null until bind and is replaced on each rebind as
     * RecyclerView reuses the holder.
     */
    private ServiceItem item;

    public ItemHolder(View itemView, ItemListener listener) {
        super(itemView);
        this.listener = listener;
        titleView = (TextView) itemView.findViewById(R.id.tv_service_title);
        contentView = (TextView) itemView.findViewById(R.id.tv_service_content);
        dateView = (TextView) itemView.findViewById(R.id.tv_service_date);
        unreadView = itemView.findViewById(R.id.iv_service_unread);
        itemView.setOnClickListener(this);
    }

    public void bind(ServiceItem item) {
        this.item = item;
        PriceValidator.setTextOrEmpty(titleView, item.title);
        PriceValidator.setTextOrEmpty(contentView, item.content);
        // The date pattern comes from string resource sts_19032 and the device's default locale. A
        // new formatter is built on every bind.
        SimpleDateFormat format = new SimpleDateFormat(MyApplication.instance.getString(R.string.sts_19032), Locale.getDefault());
        // item.date counts seconds while Date expects milliseconds, so it is multiplied by 1000
        // before formatting.
        dateView.setText(format.format(new Date(item.date * 1000)));
        // Only readType -1 shows the unread dot. INVISIBLE rather than GONE keeps the dot's space,
        // so titles line up between read and unread rows.
        unreadView.setVisibility(item.readType == -1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        listener.onItemClick(item);
    }
}
