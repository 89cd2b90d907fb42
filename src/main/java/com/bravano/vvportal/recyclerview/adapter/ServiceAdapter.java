/*
 * Shows the unread services, then one toggle row if any read services exist, then the read
 * services when they are shown. Rows map to lists by position. With 2 unread and 3 read shown
 * there are 6 rows: 0 and 1 are unread, 2 is the toggle and 3 to 5 are read items 0 to 2. With the
 * read items hidden, only the first 3 rows exist. When both lists are empty a single empty-state
 * row appears, drawn as loading until setData has received non-null data.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.entity.ServiceItem;
import com.bravano.vvportal.holder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.holder.ActionHolder;
import com.bravano.vvportal.recyclerview.holder.ItemHolder;

import java.util.ArrayList;

/**
 * The service list: the unread services, then a row that shows or hides the read ones (shown when
 * readJoinPage is 1, hidden when it is -1). With no services at all a single empty-state row
 * stands in; before the first data it shows as loading.
 */
public class ServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_ACTION = 2;

    private final LayoutInflater inflater;
    private final NoPurchaseHolder.HeightProvider heightProvider;
    private final ItemHolder.ItemListener itemListener;
    private final ActionHolder.ActionListener actionListener;

    /**
     * Set by the first non-null data and never reset, so a later null call does not bring back the
     * loading look.
     */
    private boolean loaded;
    private final ArrayList<ServiceItem> unreadItems = new ArrayList<>();
    private final ArrayList<ServiceItem> readItems = new ArrayList<>();
    private boolean readShown;

    public ServiceAdapter(Context context, NoPurchaseHolder.HeightProvider heightProvider,
                          ItemHolder.ItemListener itemListener, ActionHolder.ActionListener actionListener) {
        this.inflater = LayoutInflater.from(context);
        this.heightProvider = heightProvider;
        this.itemListener = itemListener;
        this.actionListener = actionListener;
    }

    /**
     * data holds the unread services first and the read ones second; null keeps the list empty.
     */
    public void setData(ArrayList<ArrayList<ServiceItem>> data, int readJoinPage) {
        // Both lists are refilled from scratch on every call, so earlier data never mixes with new
        // data.
        unreadItems.clear();
        readItems.clear();
        if (data != null) {
            loaded = true;
            if (data.size() > 0) unreadItems.addAll(data.get(0));
            if (data.size() > 1) readItems.addAll(data.get(1));
        }
        // Any value other than 1 hides the read items.
        readShown = readJoinPage == 1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (unreadItems.isEmpty() && readItems.isEmpty()) return TYPE_EMPTY;
        // The toggle row sits right after the last unread service and exists only when there are
        // read services.
        if (position == unreadItems.size() && !readItems.isEmpty()) return TYPE_ACTION;
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            return new NoPurchaseHolder(inflater.inflate(R.layout.item_no_purchase, parent, false), heightProvider);
        } else if (viewType == TYPE_ACTION) {
            return new ActionHolder(inflater.inflate(R.layout.item_service_action, parent, false), actionListener);
        }
        return new ItemHolder(inflater.inflate(R.layout.item_service, parent, false), itemListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).showNoPurchaseState(2, !loaded);
        } else if (holder instanceof ActionHolder) {
            ((ActionHolder) holder).bind(readShown, readItems.size());
        } else {
            int unreadCount = unreadItems.size();
            // Read items are offset by the unread count plus the toggle row, so position 3 with 2
            // unread gives read index 0.
            ServiceItem item = position < unreadCount ? unreadItems.get(position) : readItems.get(position - unreadCount - 1);
            ((ItemHolder) holder).bind(item);
        }
    }

    @Override
    public int getItemCount() {
        // When both lists are empty there is exactly one row, the empty state.
        if (unreadItems.isEmpty() && readItems.isEmpty()) return 1;
        int count = unreadItems.size();
        // Read items add the toggle row, and add their own rows only when shown; for example, 2
        // unread and 3 read hidden gives 3 rows.
        if (!readItems.isEmpty()) {
            count += 1;
            if (readShown) count += readItems.size();
        }
        return count;
    }
}
