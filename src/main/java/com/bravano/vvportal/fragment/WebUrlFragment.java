/*
 * Lists the LinkItems of a series with a RecyclerView adapter built in onCreateView over
 * series.items. Each row is a LinkHolder that binds one item's title, summary and date, and
 * remembers that item for its click. A tap is passed to the OperationListener's onBookmarkClick.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.export.BookSetUiHelper;
import com.bravano.vvportal.listener.OperationListener;
import com.bravano.vvportal.recyclerview.ListItemAnimator;

import java.util.ArrayList;

/**
 * The web links of a series that has several: title, summary and time of each. A tap opens the
 * link through the OperationListener.
 */
public class WebUrlFragment extends ChildFragment {

    private Series series;
    /**
     * Set by setCallbacks. It may be null, in which case a tap does nothing.
     */
    private OperationListener operationListener;

    /**
     * Stores item and series as arguments; onCreate here reads only "series".
     */
    public static WebUrlFragment newInstance(BookItem item, Series series) {
        WebUrlFragment fragment = new WebUrlFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", item);
        bundle.putSerializable("series", series);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallbacks(BackCallback backCallback, OperationListener operationListener) {
        this.backCallback = backCallback;
        this.operationListener = operationListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "series" argument must be present, because onCreateView reads series.name and
        // series.items.
        series = (Series) getArguments().getSerializable("series");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_web_url, container, false);
        setupTitleBar(root, (SuperTitleBar) root.findViewById(R.id.stb_web_url), series.name, null);

        // A null item list becomes an empty one, so getItemCount returns 0. Otherwise the adapter
        // reads series.items itself, not a copy.
        final ArrayList<LinkItem> links = series.items != null ? series.items : new ArrayList<LinkItem>();
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_web_url);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<LinkHolder>() {
            @Override
            public LinkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflated with the parent but not attached; the RecyclerView attaches the row
                // itself.
                return new LinkHolder(inflater.inflate(R.layout.item_web_url, parent, false));
            }

            @Override
            public void onBindViewHolder(LinkHolder holder, int position) {
                holder.bind(links.get(position));
            }

            @Override
            public int getItemCount() {
                return links.size();
            }
        });
        return root;
    }

    class LinkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView summaryView;
        private final TextView dateView;
        /**
         * The item last bound to this row. Because holders are reused, each bind replaces it, and
         * a click always opens the item currently shown.
         */
        private LinkItem link;

        LinkHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_web_url_title);
            summaryView = (TextView) itemView.findViewById(R.id.tv_web_url_summary);
            dateView = (TextView) itemView.findViewById(R.id.tv_web_url_date);
            // The listener is set once per holder; the click reads whichever link is bound at that
            // moment.
            itemView.setOnClickListener(this);
        }

        void bind(LinkItem link) {
            this.link = link;
            PriceValidator.setTextOrEmpty(titleView, link.title);
            PriceValidator.setTextOrEmpty(summaryView, link.summary);
            // The date text is produced from the whole link by BookSetUiHelper.
            BookSetUiHelper.setDateText(link, dateView);
        }

        @Override
        public void onClick(View v) {
            // Throttled taps are dropped, and a tap with no listener does nothing.
            if (ScreenUtils.isThrottled()) return;
            if (operationListener != null) operationListener.onBookmarkClick(link);
        }
    }
}
