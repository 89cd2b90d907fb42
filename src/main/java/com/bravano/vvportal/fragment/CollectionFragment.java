package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.image.BitmapUtil;
import com.bravano.vvportal.recyclerview.ListItemAnimator;

import java.util.ArrayList;

/**
 * The member's collection: the books and series on the shelf (bs_get_data), cover and name each,
 * three to a row.
 */
public class CollectionFragment extends BaseFragment implements PopupFragmentTitle.PopupFragmentTitleListener {

    private BackCallback callback;
    private final ArrayList<ShelfItem> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private CollectionReceiver receiver;

    public static CollectionFragment newInstance() {
        return new CollectionFragment();
    }

    public void setCallback(BackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new CollectionReceiver();
        BroadcastUtil.registerReceiver(receiver, new IntentFilter("bs_return_data"));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collection, container, false);
        ((PopupFragmentTitle) root.findViewById(R.id.pft_collection)).setPTFLis(this);

        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_store_book_cell, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ShelfItem item = items.get(position);
                NetworkImageView cover = (NetworkImageView) holder.itemView.findViewById(R.id.iv_store_book_cover);
                String url = item.item instanceof Book
                        ? BitmapUtil.getCoverUrl(item.item.type, item.item.companyIdentifier, item.item.identifier, item.item.cover, false)
                        : BitmapUtil.getCoverUrl(item.item.companyIdentifier, item.item.identifier, item.item.cover);
                BitmapUtil.loadCover(cover, url, item.item instanceof Book ? item.item.type : -1);
                PriceValidator.setTextOrEmpty((TextView) holder.itemView.findViewById(R.id.tv_store_book_name), item.item.name);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_collection);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setItemAnimator(new ListItemAnimator());
        recyclerView.setAdapter(adapter);

        BroadcastUtil.sendBroadcast(new Intent("bs_get_data"));

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onTitleBackClick() {
        if (callback != null) callback.onBack();
    }

    class CollectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter == null) return;
            ArrayList<ShelfItem> list = (ArrayList<ShelfItem>) intent.getSerializableExtra("key_data_frag_data");
            items.clear();
            if (list != null) {
                for (ShelfItem item : list) {
                    if (item.item != null) items.add(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
