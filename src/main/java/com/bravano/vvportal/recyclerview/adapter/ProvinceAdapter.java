/*
 * Shows a fixed array of province names, one row each, and gives every row holder the same
 * selection listener.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.holder.ProvinceHolder;

/**
 * The provinces of the province picker, one row each.
 */
public class ProvinceAdapter extends RecyclerView.Adapter<ProvinceHolder> {

    private final LayoutInflater inflater;
    private final String[] provinces;
    private final ProvinceHolder.ProvinceSelectListener listener;

    public ProvinceAdapter(Context context, String[] provinces, ProvinceHolder.ProvinceSelectListener listener) {
        this.inflater = LayoutInflater.from(context);
        // The array is kept as given; its length is the row count, so it must not be null.
        this.provinces = provinces;
        this.listener = listener;
    }

    @Override
    public ProvinceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProvinceHolder(inflater.inflate(R.layout.item_province, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ProvinceHolder holder, int position) {
        // The holder receives only the name, while the listener passed at creation handles taps.
        holder.setProvinceName(provinces[position]);
    }

    @Override
    public int getItemCount() {
        return provinces.length;
    }
}
