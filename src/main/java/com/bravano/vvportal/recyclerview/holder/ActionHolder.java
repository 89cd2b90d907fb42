/*
 * A RecyclerView row that switches between two labels and two callbacks. bind stores whether the
 * read services are shown and sets the matching text. A later click chooses the listener call from
 * that same stored flag.
 */
package com.bravano.vvportal.recyclerview.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.ScreenUtils;

/**
 * Row between the unread and the read services of the service list: it shows the read services
 * (showFirstPage) or folds them away again (resetList).
 */
public class ActionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ActionListener {
        void resetList();

        void showFirstPage();

        void onEmptyAction();
    }

    private final ActionListener listener;
    private final TextView actionView;
    /**
     * Set by bind and read in onClick, so the callback a tap sends matches the label currently
     * shown. It is false until the first bind.
     */
    private boolean expanded;

    public ActionHolder(View itemView, ActionListener listener) {
        super(itemView);
        this.listener = listener;
        actionView = (TextView) itemView.findViewById(R.id.tv_service_action);
        itemView.setOnClickListener(this);
    }

    public void bind(boolean expanded, int readCount) {
        this.expanded = expanded;
        if (expanded) {
            actionView.setText(R.string.store_service_hide_read);
        } else {
            // readCount fills the format argument of store_service_show_read, so the collapsed
            // label states how many read services it hides.
            actionView.setText(itemView.getResources().getString(R.string.store_service_show_read, readCount));
        }
    }

    @Override
    public void onClick(View v) {
        // A tap for which ScreenUtils.isThrottled() returns true is dropped before any listener
        // call.
        if (ScreenUtils.isThrottled()) return;
        if (expanded) {
            listener.resetList();
        } else {
            listener.showFirstPage();
        }
    }
}
