package com.bravano.vvportal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.broadcast.BroadcastUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.PositionCallback;
import com.bravano.vvportal.callback.RefreshListener;
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.fragment.CollectionFragment;
import com.bravano.vvportal.fragment.DiscoverFragment;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.fragment.RecommendFragment;
import com.bravano.vvportal.fragment.ShelfDataFragment;
import com.bravano.vvportal.fragment.list.ChildStackFragment;

/**
 * The store (user types 3 and 5): Recommend, Discover, bookshelf and personal tabs above a
 * navigation bar. The list pages open their child pages (details, lists, search) inside their own
 * tab; this activity opens what leaves a page: links, services, payment, the viewer, login.
 */
public class BookStoreActivity extends HostActivity implements View.OnClickListener {

    private static final int TAB_RECOMMEND = 0;
    private static final int TAB_DISCOVER = 1;
    private static final int TAB_SHELF = 2;
    private static final int TAB_PERSONAL = 3;

    private static final String[] TAB_TAGS = {"FRAG_STORE_RECOMMEND", "FRAG_STORE_DISCOVER", "FRAG_STORE_SHELF",
            "FRAG_STORE_PERSONAL"};
    private static final int[] TAB_CONTAINERS = {R.id.frag_container_store_rec, R.id.frag_container_store_dis,
            R.id.frag_container_store_shelf, R.id.frag_container_store_personal};
    private static final int[] TAB_BUTTONS = {R.id.tv_store_tab_rec, R.id.tv_store_tab_dis, R.id.tv_store_tab_shelf,
            R.id.tv_store_tab_personal};

    private int currentTab = -1;

    private View navigationBar;

    private PositionCallback positionCallback;

    private RefreshListener refreshListener;

    private ShelfReceiver shelfReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setPortraitIfPhone(this);
        setContentView(R.layout.activity_book_store);

        navigationBar = findViewById(R.id.ll_store_navigation);
        for (int id : TAB_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }

        shelfReceiver = new ShelfReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("add_coll_to_bs");
        filter.addAction("update_item_success");
        filter.addAction("download_ok");
        filter.addAction("quit_viewer");
        filter.addAction("login_success");
        filter.addAction("logout_success");
        BroadcastUtil.registerReceiver(shelfReceiver, filter);

        int tab = savedInstanceState == null ? TAB_RECOMMEND : savedInstanceState.getInt("KEY_CURRENT_TAB", TAB_RECOMMEND);
        showTab(tab);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("KEY_CURRENT_TAB", currentTab);
    }

    @Override
    protected void onDestroy() {
        BroadcastUtil.unregisterReceiver(shelfReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;

        int id = v.getId();
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            if (TAB_BUTTONS[i] == id) {
                if (i == currentTab && i == TAB_RECOMMEND && positionCallback != null) {
                    // Tapping the open Recommend tab goes back to its top and reloads it.
                    positionCallback.setPosition(0);
                    positionCallback.refreshData();
                }
                showTab(i);
                return;
            }
        }
    }

    /**
     * Shows one tab, creating its page the first time.
     */
    private void showTab(int tab) {
        FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(TAB_TAGS[tab]) == null) {
            Fragment fragment;
            switch (tab) {
                case TAB_DISCOVER:
                    fragment = DiscoverFragment.newInstance();
                    break;
                case TAB_SHELF:
                    CollectionFragment shelf = CollectionFragment.newInstance();
                    shelf.setCallback(new BackCallback() {
                        @Override
                        public void onBack() {
                            goBack();
                        }
                    });
                    fragment = shelf;
                    break;
                case TAB_PERSONAL:
                    fragment = new PersonalFragment();
                    break;
                default:
                    fragment = RecommendFragment.newInstance();
                    break;
            }
            fm.beginTransaction().add(TAB_CONTAINERS[tab], fragment, TAB_TAGS[tab]).commitNow();
        }
        if (tab == TAB_SHELF) {
            requestShelf();
        }

        currentTab = tab;
        for (int i = 0; i < TAB_CONTAINERS.length; i++) {
            findViewById(TAB_CONTAINERS[i]).setVisibility(i == tab ? View.VISIBLE : View.GONE);
            findViewById(TAB_BUTTONS[i]).setSelected(i == tab);
        }
        if (tab == TAB_PERSONAL && personalFragment != null) {
            personalFragment.onRefreshRequested();
        }
    }

    /**
     * Asks the data fragment for the member's shelf; the shelf tab's page gets it in bs_return_data.
     */
    private void requestShelf() {
        BroadcastUtil.sendBroadcast(new Intent("bs_get_data"));
    }

    class ShelfReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastUtil.isActivityDestroyed(BookStoreActivity.this)) return;
            if (currentTab == TAB_SHELF) {
                requestShelf();
            }
        }
    }

    @Override
    public void switchTab(boolean personal) {
        showTab(personal ? TAB_PERSONAL : TAB_RECOMMEND);
    }

    /**
     * Back first goes back inside the open tab: its child pages, then the personal centre's.
     */
    @Override
    protected boolean onBackInPage() {
        Fragment page = getFragmentManager().findFragmentByTag(TAB_TAGS[currentTab]);
        if (page instanceof ChildStackFragment) {
            return !((ChildStackFragment) page).popChildFragment();
        }
        if (page instanceof PersonalFragment && page.getChildFragmentManager().getBackStackEntryCount() > 0) {
            ((PersonalFragment) page).onBack();
            return true;
        }
        if (currentTab != TAB_RECOMMEND) {
            showTab(TAB_RECOMMEND);
            return true;
        }
        return false;
    }

    /**
     * The page data cache: the retained data fragment.
     */
    public ShelfDataFragment getPageDataCache() {
        return getDataHolder();
    }

    /**
     * Child pages hide the navigation bar; it comes back with the list.
     */
    public void setNavigationVisible(boolean visible) {
        navigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onPageDataFailed() {
        showNetworkError();
    }

    public void setPositionCallback(PositionCallback callback) {
        positionCallback = callback;
    }

    public void attachFragment(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * The Recommend page was refreshed: the Discover page reloads too.
     */
    public void refreshPage() {
        if (refreshListener != null) {
            refreshListener.onRefresh2();
        }
    }

    /**
     * A service link opens the service page; any other link opens outside the app.
     */
    public void openLinkItem(LinkItem linkItem) {
        if (linkItem == null) return;
        if (linkItem.serviceId > 0) {
            Intent intent = new Intent(this, ServiceWebActivity.class);
            intent.putExtra("bundle_key_service_url", linkItem.url);
            intent.putExtra("bundle_key_service_id", linkItem.serviceId);
            intent.putExtra("bundle_key_service_type", linkItem.serviceType);
            intent.putExtra("bundle_key_service_web_url", linkItem);
            startActivity(intent);
        } else {
            openWebLink(linkItem.url, linkItem.title);
        }
    }

    public void openTarget(int linkType, String url) {
        openWebLink(url, null);
    }

    public void openSeriesLink(String url) {
        openWebLink(url, null);
    }

    /**
     * Offline a book detail cannot load: the book opens from what is stored.
     */
    public void openBookDetail(int id, int type, int companyId, String companyIdentifier, String identifier,
                               boolean fromRecommend) {
        BookManager.getInstance().openBookDefault(this, id, false, companyId, companyIdentifier, identifier, type);
    }

    public void showPurchase(int itemId, int itemType, int bookType, String name, String companyIdentifier,
                             String identifier, int companyId, String cover) {
        showBookDetail(itemId, itemType, bookType, name, companyIdentifier, identifier, companyId, cover);
    }

    public void openPayment(int itemId, int itemType, int bookType, String name, String companyIdentifier,
                            String identifier, int companyId, String cover) {
        showBookDetail(itemId, itemType, bookType, name, companyIdentifier, identifier, companyId, cover);
    }

    /**
     * A book that is free once logged in (MyApplication.pendingBookId) was asked for by a guest: the
     * login page opens; the login's success drops the book's pending task and reloads the detail.
     */
    public void startViewer() {
        showLoginDialog();
    }

    /**
     * Opens a series: its books in the series grid. type is the series' pay state: 2 opens its
     * books as bought, any other has each book's purchase looked up.
     */
    public void openItem(int id, int type, int companyId, String companyIdentifier, String identifier) {
        Intent intent = new Intent("bs_series_get_data");
        intent.putExtra("key_bookshelf_series_id", id);
        intent.putExtra("key_bookshelf_pay_status", type);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Opens the detail page of a book (type 1) or a series (type 2) in the Recommend tab.
     */
    public void openDetail(int id, int type, String identifier, int companyId, String companyIdentifier) {
        showTab(TAB_RECOMMEND);
        ChildStackFragment page = (ChildStackFragment) getFragmentManager().findFragmentByTag(TAB_TAGS[TAB_RECOMMEND]);
        if (page == null) return;
        if (type == 1) {
            page.openPage(id, type, companyId, companyIdentifier, identifier, true);
        } else {
            page.pushTextFragment(id, identifier, null);
        }
    }
}
