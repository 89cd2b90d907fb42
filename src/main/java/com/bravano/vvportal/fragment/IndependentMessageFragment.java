package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.HostActivity;
import com.bravano.vvportal.bookshelf.query.BookDao;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.control.AccountWorker;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.MessageItem;
import com.bravano.vvportal.entity.PurchaseDetailItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.holder.MessageViewHolder;
import com.bravano.vvportal.logs.ErrorLogger;

import java.util.ArrayList;

/**
 * The member's messages. The stored list comes from ShelfDataFragment (per_get_msg, answered with
 * per_return_msg); new messages come from the server (AccountWorker, flag 81), are stored and the
 * list is read again. Opening an unread message marks it read and lowers the red dot; the
 * accessory opens, buys, activates or asks for login.
 */
public class IndependentMessageFragment extends PopupPageFragment implements MessageViewHolder.MessageActionListener {

    private HostActivity activity;
    private MessageReceiver receiver;
    private String fragmentTag;
    private boolean forceRefresh;

    private RecyclerView recyclerView;
    private View emptyView;
    private MessageAdapter adapter;

    /**
     * independent is true when a store page opens this page on its own rather than the personal
     * centre; the page works the same. forceRefresh asks the server even when the stored messages
     * are recent (the host's request to show the messages).
     */
    public static IndependentMessageFragment newInstance(boolean independent, boolean forceRefresh) {
        IndependentMessageFragment fragment = new IndependentMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("forceRefresh", forceRefresh);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (HostActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = getClass().getSimpleName() + System.currentTimeMillis();
        Bundle bundle = getArguments();
        if (bundle != null) forceRefresh = bundle.getBoolean("forceRefresh");
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("per_return_msg");
        filter.addAction("personal_message_message_success");
        filter.addAction("activate_success");
        filter.addAction("activate_fail");
        filter.addAction("login_success");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_independent_message, container, false);
        emptyView = view.findViewById(R.id.tv_message_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_message);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_message)).setPTFLis(this);

        requestLocalMessages();
        fetchMessages(!forceRefresh);
        forceRefresh = false;
        return view;
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.cancelRequest(fragmentTag);
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void requestLocalMessages() {
        BroadcastUtil.sendBroadcast(new Intent("per_get_msg"));
    }

    /**
     * With allowUseCache, the server is asked only when the stored messages are older than the
     * request interval (cache slot 4).
     */
    private void fetchMessages(boolean allowUseCache) {
        if (MyApplication.instance.pushSetting == null) return;
        final int memberId = MyApplication.instance.pushSetting.memberId;
        final int memberType = MyApplication.instance.pushSetting.userType;
        AccountWorker.guardedDownload(allowUseCache, memberId, fragmentTag, new AccountWorker.ResultCallback() {
            @Override
            public void onSuccess(String res) {
                AccountWorker.queryMessages(res, 81, true, memberId, memberType);
            }

            @Override
            public void onError() {
            }
        });
    }

    private void showMessages(ArrayList<MessageItem> messages) {
        adapter.setData(messages);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(activity) || adapter == null) return;
            switch (intent.getAction()) {
                case "per_return_msg":
                    @SuppressWarnings("unchecked")
                    ArrayList<MessageItem> messages = (ArrayList<MessageItem>) intent.getSerializableExtra("key_data_frag_data");
                    showMessages(messages);
                    break;
                case "personal_message_message_success":
                    // The new messages are stored now: the whole list is read again (the host
                    // counts the red dot from the same answer).
                    requestLocalMessages();
                    break;
                case "activate_success":
                    // A message's code was activated (its accessory button): the item is bought.
                    activity.showToast(R.string.account_activate_success);
                    requestLocalMessages();
                    break;
                case "activate_fail":
                    activity.showToast(R.string.account_activate_fail);
                    break;
                case "login_success":
                    // The accessories' login and buy states depend on the member.
                    requestLocalMessages();
                    break;
                default:
                    break;
            }
        }
    }

    // ------------------------------------------------------------ MessageActionListener

    /**
     * Marks an unread message read, in the list and in the message table, and lowers the dot.
     */
    @Override
    public void onMessageClick(int pos, final MessageItem messageItem) {
        if (messageItem.readState == 2) return;
        messageItem.readState = 2;
        adapter.notifyItemChanged(pos);
        MyApplication.instance.cachedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BookDao.getInstance().markMessageRead(messageItem.id, messageItem.memberId);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        BroadcastUtil.sendBroadcast(new Intent("decrease_msg_count"));
    }

    @Override
    public void onAccessoryClick(MessageItem messageItem) {
        openItem(messageItem.item, messageItem.category);
    }

    @Override
    public void onStateChange(MessageItem messageItem, int pos) {
        openItem(messageItem.item, messageItem.category);
    }

    @Override
    public void onBuyLoginClick(MessageItem messageItem) {
        activity.showLoginDialog();
    }

    /**
     * A service message (accessory type 3) keeps "service type&qiuheti&url" in its code and the
     * service id in its accessory content.
     */
    @Override
    public void onOpenClick(MessageItem messageItem) {
        if (TextUtils.isEmpty(messageItem.code)) return;
        String[] parts = messageItem.code.split("&qiuheti&", 2);
        try {
            int serviceType = Integer.parseInt(parts[0]);
            int serviceId = Integer.parseInt(messageItem.accessoryContent);
            activity.openService(serviceType, serviceId, parts.length > 1 ? parts[1] : "");
        } catch (NumberFormatException e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onBuyClick(MessageItem messageItem) {
        PurchaseDetailItem item = messageItem.item;
        if (item == null) return;
        double price = item instanceof Book ? PriceValidator.getDisplayPrice((Book) item)
                : item instanceof Series ? ((Series) item).currentPrice : 0;
        activity.showPurchaseDialog(item.id, messageItem.category, item.name, price, item.companyIdentifier,
                item.identifier, item.companyId, item.cover);
    }

    @Override
    public void onBorrowClick(MessageItem messageItem) {
        activity.showLoginDialog();
    }

    /**
     * The detail page of a message's book (type 1) or series (type 2), as the purchases page opens
     * it.
     */
    private void openItem(PurchaseDetailItem item, int type) {
        if (item == null) return;
        if (activity instanceof BookStoreActivity) {
            ((BookStoreActivity) activity).openDetail(item.id, type, item.identifier, item.companyId, item.companyIdentifier);
        } else {
            activity.openDetail(item.id, type);
        }
    }

    class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        private final ArrayList<MessageItem> messages = new ArrayList<>();
        private final int coverWidth = getResources().getDimensionPixelSize(R.dimen.account_msg_cover_width);
        private final int coverHeight = getResources().getDimensionPixelSize(R.dimen.account_msg_cover_height);

        void setData(ArrayList<MessageItem> list) {
            messages.clear();
            if (list != null) messages.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            return new MessageViewHolder(itemView, IndependentMessageFragment.this, coverWidth, coverHeight);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            holder.bind(messages.get(position), position);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
