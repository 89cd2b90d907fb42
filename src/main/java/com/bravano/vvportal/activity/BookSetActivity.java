/*
 * Runs the book-set home, holding BookSetPageFragment and PersonalFragment in two containers that
 * stay attached while only one is visible, picked from the BookSetMenuFragment dialog. The page
 * registers itself through setBookSetListener and setPageListener, and the activity forwards menu
 * choices, resets and broadcasts to it through those two listeners. A shelf request goes out as a
 * bs_get_data broadcast and comes back as bs_return_data, which BookSetReceiver turns into the
 * series grid. Which page is shown and the request tag survive recreation through the saved state.
 */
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
import com.bravano.vvportal.control.BookManager;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.fragment.BookSetMenuFragment;
import com.bravano.vvportal.fragment.BookSetPageFragment;
import com.bravano.vvportal.fragment.PersonalFragment;
import com.bravano.vvportal.listener.OperationListener;

import java.util.ArrayList;

/**
 * The book-set home (the user types other than 3 and 5): the book-set page, or the personal
 * centre, picked in the side menu. The page registers itself as BookSetListener and PageListener.
 */
public class BookSetActivity extends HostActivity implements View.OnClickListener,
        BookSetMenuFragment.BookSetMenuListener, BackCallback, OperationListener {

    private static final String TAG_PAGE = "FRAG_BOOK_SET_PAGE";
    private static final String TAG_PERSONAL = "FRAG_BOOK_SET_PERSONAL";
    private static final String TAG_MENU = "FRAG_BOOK_SET_MENU";

    /**
     * What the activity tells the book-set page about the app.
     */
    public interface BookSetListener {
        void onBookSetReset();

        void onUserChanged();

        void onBack();
    }

    /**
     * What the activity tells the book-set page about its items.
     */
    public interface PageListener {
        void onPageReset();

        void onPageItemUpdated(BookItem bookItem, Series series, boolean updateOnly);

        void onPageItemChanged(BookItem bookItem, Series series, boolean close);

        void onSeriesChanged(BookItem bookItem, BookGroup bookGroup);
    }

    /**
     * Tag of the page's requests, cancelled when the activity ends.
     */
    public String volleyTag;

    /**
     * Set by the book-set page once it is attached; null until then, so every call through it is
     * guarded.
     */
    private BookSetListener bookSetListener;

    private PageListener pageListener;

    /**
     * Saved as KEY_PERSONAL_SHOWN and restored in onCreate, so a rotation keeps the personal
     * centre on screen.
     */
    private boolean personalShown;

    /**
     * Set just before bs_get_data is sent and cleared by the first bs_return_data reply; replies
     * that arrive while it is false are ignored.
     */
    private boolean shelfRequested;

    private BookSetReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setPortraitIfPhone(this);
        setContentView(R.layout.activity_book_set);

        // On recreation the saved tag is reused, so the screen keeps one tag for its requests.
        volleyTag = savedInstanceState == null ? getClass().getSimpleName() + System.currentTimeMillis()
                : savedInstanceState.getString("key_frag_volley_tag");

        findViewById(R.id.btn_book_set_menu).setOnClickListener(this);

        FragmentManager fm = getFragmentManager();
        // The framework restores both pages after recreation, so they are added only when the page
        // is missing. commitNow attaches them at once, before showPersonal and before the page's
        // listeners are needed.
        if (fm.findFragmentByTag(TAG_PAGE) == null) {
            fm.beginTransaction()
                    .add(R.id.frag_container_book_set_page, BookSetPageFragment.newInstance(), TAG_PAGE)
                    .add(R.id.frag_container_book_set_personal, new PersonalFragment(), TAG_PERSONAL)
                    .commitNow();
        }
        // A menu dialog restored after recreation has lost its listener, which the setter does not
        // save, so it gets this activity again.
        BookSetMenuFragment menu = (BookSetMenuFragment) fm.findFragmentByTag(TAG_MENU);
        if (menu != null) menu.setListener(this);

        showPersonal(savedInstanceState != null && savedInstanceState.getBoolean("KEY_PERSONAL_SHOWN"));

        // Registered here and unregistered in onDestroy, so the receiver lives only as long as the
        // activity.
        receiver = new BookSetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("user_changed");
        filter.addAction("bs_return_data");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a viewer or a purchase: the first row shows the current state.
        if (pageListener != null) pageListener.onPageReset();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", volleyTag);
        outState.putBoolean("KEY_PERSONAL_SHOWN", personalShown);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before super.onDestroy, and pending requests tagged volleyTag
        // are cancelled.
        BroadcastUtil.unregisterReceiver(receiver);
        com.bravano.vvportal.MyApplication.instance.cancelRequest(volleyTag);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are ignored.
        if (ScreenUtils.isThrottled()) return;
        if (v.getId() == R.id.btn_book_set_menu) {
            FragmentManager fm = getFragmentManager();
            // Only one menu is shown at a time; a second tap while it is open does nothing.
            if (fm.findFragmentByTag(TAG_MENU) == null) {
                BookSetMenuFragment menu = BookSetMenuFragment.newInstance();
                menu.setListener(this);
                menu.show(fm, TAG_MENU);
            }
        }
    }

    private void showPersonal(boolean personal) {
        personalShown = personal;
        // Only the containers are hidden, so both pages keep their state between switches.
        findViewById(R.id.frag_container_book_set_page).setVisibility(personal ? View.GONE : View.VISIBLE);
        findViewById(R.id.frag_container_book_set_personal).setVisibility(personal ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPrimarySelected() {
        showPersonal(false);
        if (bookSetListener != null) bookSetListener.onBookSetReset();
    }

    @Override
    public void onPersonalSelected() {
        showPersonal(true);
        // personalFragment comes from HostActivity.setPersonalFragment and is null until the
        // personal centre registers itself.
        if (personalFragment != null) personalFragment.onRefreshRequested();
    }

    @Override
    public void switchTab(boolean personal) {
        if (personal) onPersonalSelected();
        else onPrimarySelected();
    }

    /**
     * Back goes through the personal centre's pages, then to the book-set page.
     */
    @Override
    protected boolean onBackInPage() {
        // Called by HostActivity.onBackPressed after the series grid and the activity back stack.
        // For example, with one child page open in the personal centre, that page closes. With
        // none open, the book-set page returns. On the book-set page it returns false and the
        // default back runs.
        if (personalShown) {
            Fragment page = getFragmentManager().findFragmentByTag(TAG_PERSONAL);
            if (page != null && page.getChildFragmentManager().getBackStackEntryCount() > 0) {
                ((PersonalFragment) page).onBack();
            } else {
                onPrimarySelected();
            }
            return true;
        }
        return false;
    }

    public void setBookSetListener(BookSetListener listener) {
        bookSetListener = listener;
    }

    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }

    /**
     * A page of the personal centre opened: the unread count is read again.
     */
    public void refresh() {
        // Sends per_get_msg; the unread count of the reply updates the personal centre's dot.
        refreshBookshelf();
    }

    /**
     * The personal centre is back at its root (a page closed, a login or logout): the book-set
     * page shows its rows again.
     */
    public void reload() {
        if (bookSetListener != null) bookSetListener.onBookSetReset();
        if (pageListener != null) pageListener.onPageReset();
    }

    /**
     * Opens a book of the book set.
     */
    public void openBook(int bookId, int type, int bookType, String name, String companyIdentifier, String identifier,
                         int companyId, String cover) {
        // Only the ids, the company details and bookType reach BookManager; type, name and cover
        // go unused here.
        BookManager.getInstance().openBookDefault(this, bookId, true, companyId, companyIdentifier, identifier, bookType);
    }

    /**
     * The member's shelf, in the series grid.
     */
    public void openBookShelf() {
        // The flag is set before the broadcast so the reply is not dropped.
        shelfRequested = true;
        BroadcastUtil.sendBroadcast(new Intent("bs_get_data"));
    }

    public void openSingleItem(LinkItem linkItem) {
        if (linkItem == null) return;
        // A positive serviceId opens the service page; otherwise the url opens outside the app.
        if (linkItem.serviceId > 0) {
            openService(linkItem.serviceType, linkItem.serviceId, linkItem.url);
        } else {
            openWebLink(linkItem.url, linkItem.title);
        }
    }

    /**
     * The links of a series, as a list over the page.
     */
    public void showItemList(BookItem bookItem, Series series) {
        // This activity is passed twice, as the list's back callback and as its operation
        // listener.
        FragmentNavigator.addWebUrlFragment(getFragmentManager(), R.id.frag_container_book_set_list, this, this,
                bookItem, series);
    }

    public void openDetail(String url) {
        openWebLink(url, null);
    }

    @Override
    public void onBack() {
        // Pops the top entry of the activity's fragment back stack.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onBookmarkClick(LinkItem linkItem) {
        openSingleItem(linkItem);
    }

    class BookSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is destroyed are ignored.
            if (BroadcastUtil.isActivityDestroyed(BookSetActivity.this)) return;
            if ("user_changed".equals(intent.getAction())) {
                if (bookSetListener != null) bookSetListener.onUserChanged();
            } else if ("bs_return_data".equals(intent.getAction()) && shelfRequested) {
                shelfRequested = false;
                // A null extra yields an empty list, and entries whose item is not a Book are
                // dropped. For example, three shelf items holding two Books give a grid of two
                // books, which still opens even when empty.
                ArrayList<ShelfItem> items = (ArrayList<ShelfItem>) intent.getSerializableExtra("key_data_frag_data");
                ArrayList<Book> books = new ArrayList<>();
                if (items != null) {
                    for (ShelfItem item : items) {
                        if (item.item instanceof Book) books.add((Book) item.item);
                    }
                }
                // showSeriesGrid replaces any grid already on screen.
                showSeriesGrid(books);
            }
        }
    }
}
