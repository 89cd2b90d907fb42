/*
 * Shows one lyric line and reports taps on it. bind stores the row position, colors the text blue
 * when the line is highlighted and with the default lyric color otherwise, and sets the text.
 * Tapping the text reports the stored position to LrcClickListener.
 */
package com.bravano.vvportal.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;

public class LrcViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface LrcClickListener {
        void onLineClick(int position);
    }

    /**
     * The position from the last bind; onClick reports this value.
     */
    private int position;

    private final LrcClickListener listener;
    private TextView lrcView;

    public LrcViewHolder(View itemView, LrcClickListener listener) {
        super(itemView);
        this.listener = listener;
        initViews(itemView);
    }

    private void initViews(View root) {
        lrcView = (TextView) root.findViewById(R.id.tv_lrc);
        lrcView.setOnClickListener(this);
    }

    public void bind(com.bravano.vvportal.viewer.lrc.LrcLine item, int pos) {
        position = pos;
        // Both branches set a color, so a recycled row never keeps the previous line's highlight.
        if (item.highlighted) {
            setHighlightColor();
        } else {
            setDefaultColor();
        }

        PriceValidator.setTextOrEmpty(lrcView, item.text);
    }

    @Override
    public void onClick(View v) {
        listener.onLineClick(position);
    }

    public void setDefaultColor() {
        lrcView.setTextColor(MyApplication.instance.getResources().getColor(R.color.lrc_def));
    }

    public void setHighlightColor() {
        lrcView.setTextColor(MyApplication.instance.getResources().getColor(R.color.blue));
    }
}
