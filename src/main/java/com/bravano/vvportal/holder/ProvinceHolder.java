/*
 * Shows one province name. A tap anywhere on the row hands the text currently in the TextView to
 * the ProvinceSelectListener.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;

public class ProvinceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView provinceText;

    private final ProvinceSelectListener listener;

    public ProvinceHolder(View itemView, ProvinceSelectListener listener) {
        super(itemView);
        // The whole item view is the tap target, not only the text.
        itemView.setOnClickListener(this);
        bindViews(itemView);
        this.listener = listener;
    }

    private void bindViews(View view) {
        provinceText = (TextView) view.findViewById(R.id.tv_province_item);
    }

    public void setProvinceName(String name) {
        PriceValidator.setTextOrEmpty(provinceText, name);
    }

    @Override
    public void onClick(View view) {
        // The name is read back from the view, so the callback gets exactly what setProvinceName
        // last displayed.
        String name = provinceText.getText().toString();
        // The listener is called without a null check, so the constructor needs a non-null
        // listener.
        listener.onProvinceSelected(name);
    }

    public interface ProvinceSelectListener {
        void onProvinceSelected(String pvName);
    }
}
