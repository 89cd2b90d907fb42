/*
 * Manages a stack of child fragments layered over a list page. Each click, search or title action
 * goes to a push method, which adds a fragment through FragmentNavigator on the child fragment
 * manager, records the returned tag and hides the activity's navigation. The tag list mirrors the
 * back stack, so popChildFragment and clearChildFragments trim it as they pop and show navigation
 * again once the stack is emptied. The list is written to the saved state and read back by
 * restoreChildTags, which then hands the tags to FragmentNavigator to refresh the fragments. This
 * fragment passes itself for every listener argument it hands out.
 */
package com.bravano.vvportal.fragment.list;

import android.app.FragmentManager;
import android.os.Bundle;

import com.bravano.vvportal.api.NetworkApi;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.callback.BookmarkCallback;
import com.bravano.vvportal.callback.CategoryCallback;
import com.bravano.vvportal.callback.DetailIntroCallback;
import com.bravano.vvportal.callback.OnAlbumClickListener;
import com.bravano.vvportal.callback.OnBookClickListener;
import com.bravano.vvportal.callback.OnCoverListener;
import com.bravano.vvportal.callback.OnGroupClickListener;
import com.bravano.vvportal.export.StateChecks;
import com.bravano.vvportal.control.FragmentNavigator;
import com.bravano.vvportal.fragment.ChildFragment;
import com.bravano.vvportal.fragment.RecommendFragment;
import com.bravano.vvportal.listener.BookBackListener;
import com.bravano.vvportal.listener.OperationListener;
import com.bravano.vvportal.listener.ReadListener;
import com.bravano.vvportal.listener.ScrollListener;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookGroup;
import com.bravano.vvportal.entity.BookItem;
import com.bravano.vvportal.entity.LinkItem;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.recyclerview.adapter.RecAdapter;

import java.util.ArrayList;

public class ChildStackFragment extends RecyclerListFragment implements ChildFragment.ChildFragmentListener, OnAlbumClickListener, OnCoverListener, OnBookClickListener, OnGroupClickListener, BackCallback, DetailIntroCallback, CategoryCallback, BookmarkCallback, ScrollListener, ReadListener, OperationListener, BookBackListener {
    /**
     * Tags of the fragments pushed onto the child stack, oldest first. It stays null until
     * restoreChildTags runs, so that call must come before any push or pop.
     */
    protected ArrayList<String> childFragmentTags;
    /**
     * Page type handed to every FragmentNavigator call; it is zero until setPageType sets it.
     */
    private int childPageType;

    @Override
    protected RecAdapter createAdapter(int pageId) {
        // Each of the six trailing arguments is this fragment, serving as one of the adapter's
        // listeners.
        return new RecAdapter(pageId,
                activity,
                refreshView,
                isTypeOne,
                isTypeFour,
                isTypeThreeOrFive,
                pagerPositions,
                this,
                this,
                this,
                this,
                this,
                this);
    }

    @Override
    public void onAlbumClick(Book book) {
        // Books whose id is -1 are ignored here, while onCoverClick opens any book it gets.
        if (book.id != -1) {
            openBookPage(book.id, book.type, book.companyId, book.companyIdentifier, book.identifier);
        }
    }

    @Override
    public void onBookmarkClick(LinkItem linkItem) {
        activity.openLinkItem(linkItem);
    }

    @Override
    public void onItemOpened(int bookId, int bookType, int bookSubType, String bookName, String coverUrl, String introduction, int clientId, String bookShortName) {
    }

    @Override
    public void onPageClick(BookItem bookItem, Series series) {
        dispatchPageClick(bookItem, series);
    }

    @Override
    public void onGroupClick(BookItem bookItem, BookGroup bookGroup) {
        pushGroupFragment(bookItem, bookGroup);
    }

    @Override
    public void onDetailClick(BookItem bookItem) {
        // An item with no series opens nothing; otherwise only its first series is shown, through
        // the same web-url push used for multi-item series.
        if (!bookItem.seriesList.isEmpty()) {
            pushSeriesFragment(bookItem, bookItem.seriesList.get(0));
        }
    }

    @Override
    public void onLinkClick(LinkItem linkItem) {
        activity.openTarget(linkItem.type, linkItem.url);
    }

    @Override
    public void onPageSelected(BookItem bookItem, Series series, boolean isCloud) {
        // Unlike onChildPageClick there is no pending-type branch: closed series get the flagged
        // channel fragment and every other type gets the text fragment.
        if (StateChecks.isClosedType(series.type)) {
            pushFragmentWithFlag(bookItem, series, isCloud);
        } else {
            pushTextFragment(series.id, series.identifier, series.name);
        }
    }

    @Override
    public void showFragmentByName(String keywords) {
        pushStringFragment(keywords);
    }

    @Override
    protected void openRootFragment() {
        // The message fragment is recorded like any other push, so popChildFragment can later
        // remove it.
        addChildTag(FragmentNavigator.addIndependentMessageFragment(getChildFragmentManager(), childPageType, this));
        activity.setNavigationVisible(false);
    }


    /**
     * Always passes fromDetail as false, so without a network connection the activity opens the
     * detail instead of the child stack.
     */
    public void openBookPage(int bookType, int sourceType, int bookId, String bookName, String coverUrl) {
        openPage(bookType, sourceType, bookId, bookName, coverUrl, false);
    }

    public void openPage(int bookType, int sourceType, int bookId, String bookName, String coverUrl, boolean fromDetail) {
        // With fromDetail true the network check is skipped and the detail fragment is always
        // pushed.
        if (fromDetail || NetworkApi.isNetworkAvailable()) {
            addChildTag(FragmentNavigator.addDetailFragment(getChildFragmentManager(), bookType, bookId, bookName, coverUrl, childPageType, this, this, this, this));
            activity.setNavigationVisible(false);
        } else {
            // When offline, the activity handles the detail itself and is told whether this
            // fragment is a RecommendFragment.
            boolean isFromDiscovery = this instanceof RecommendFragment;
            activity.openBookDetail(bookType, sourceType, bookId, bookName, coverUrl, isFromDiscovery);
        }
    }

    @Override
    public void onCategoryClick(int type, String title, int id, String identifier, BookItem bookItem) {
        pushPageFragment(type, title, id, identifier, bookItem);
    }

    public void pushTextFragment(int seriesId, String seriesName, String seriesData) {
        addChildTag(FragmentNavigator.addSeriesFragment(getChildFragmentManager(), seriesId, seriesName, seriesData, childPageType, this, this, this));
        activity.setNavigationVisible(false);
    }

    @Override
    public void openSearch() {
        // Search with no keywords; showFragmentByName and showChildFragment reach the same push
        // with the keywords they are given.
        pushStringFragment(null);
    }

    private void pushPageFragment(int type, String title, int id, String identifier, BookItem bookItem) {
        String fragTag = FragmentNavigator.addMoreFragment(getChildFragmentManager(), type, title, id, identifier, childPageType, this, this, this, bookItem);
        addChildTag(fragTag);
        activity.setNavigationVisible(false);
    }

    private void pushGroupFragment(BookItem bookItem, BookGroup bookGroup) {
        String fragTag = FragmentNavigator.addCategoryFragment(getChildFragmentManager(), childPageType, bookGroup, this, this, this, bookItem);
        addChildTag(fragTag);
        activity.setNavigationVisible(false);
    }

    private void dispatchPageClick(BookItem bookItem, Series series) {
        // A series with extra items behaves as follows: a null or empty item list opens nothing,
        // exactly one item opens that link directly, and two or more push a fragment for the
        // series. For example, three items push the web-url fragment. Any other series opens its
        // url through the activity.
        if (StateChecks.hasExtraItems(series)) {
            if (series.items == null) return;
            int size = series.items.size();

            if (size != 0) {
                if (size == 1) {
                    activity.openLinkItem(series.items.get(0));
                } else {
                    pushSeriesFragment(bookItem, series);
                }
            }
        } else {
            activity.openSeriesLink(series.url);
        }
    }

    private void pushSeriesFragment(BookItem bookItem, Series series) {
        String fragTag = FragmentNavigator.addWebUrlFragment(getChildFragmentManager(), childPageType, this, this, bookItem, series);
        addChildTag(fragTag);
        activity.setNavigationVisible(false);
    }

    /**
     * Callers record the tag only after the FragmentNavigator call returns, so a call that throws
     * leaves the list unchanged.
     */
    private void addChildTag(String fragTag) {
        childFragmentTags.add(fragTag);
    }

    /**
     * Drops the newest tag; on an empty list it does nothing, so an extra pop cannot throw here.
     */
    private void removeLastChildTag() {
        int len = childFragmentTags.size();
        if (len > 0) {
            childFragmentTags.remove(len - 1);
        }
    }

    @Override
    protected void showChildFragment(String keywords) {
        pushStringFragment(keywords);
    }

    @Override
    public void onCoverClick(Book book) {
        openBookPage(book.id, book.type, book.companyId, book.companyIdentifier, book.identifier);
    }

    @Override
    public void onChildPageClick(BookItem bookItem, Series series, boolean isCloud) {
        // A null series is ignored. Pending types take the same route as onPageClick, closed types
        // get the flagged channel fragment, and the rest get the text fragment.
        if (series == null) return;

        if (StateChecks.isPendingType(series.type)) {
            dispatchPageClick(bookItem, series);
        } else if (StateChecks.isClosedType(series.type)) {
            pushFragmentWithFlag(bookItem, series, isCloud);
        } else {
            pushTextFragment(series.id, series.identifier, series.name);
        }
    }

    public void pushFragmentWithFlag(BookItem bookItem, Series series, boolean isCloud) {
        // isCloud is forwarded unchanged; the seven listener arguments are all this fragment.
        String fragTag = FragmentNavigator.addSeriesChannelFragment(getChildFragmentManager(), series, bookItem, childPageType, this, this, this, this, this, this, this, isCloud);
        addChildTag(fragTag);
        activity.setNavigationVisible(false);
    }

    protected void pushStringFragment(String keywords) {
        String fragTag = FragmentNavigator.addSearchFragment(getChildFragmentManager(), keywords, childPageType, this);
        addChildTag(fragTag);
        activity.setNavigationVisible(false);
    }

    @Override
    protected void onTitleOptionClick() {

    }

    @Override
    public void onRefreshFinished() {

    }

    protected void restoreChildFragments() {
        // Passes the restored tag list along with this fragment for each of the nine listener
        // arguments.
        FragmentNavigator.refreshFragments(getChildFragmentManager(), childFragmentTags,
                this, this, this, this, this, this, this, this, this);
    }

    public void showActivateFragment() {
        String fragTag = FragmentNavigator.addIndependentActivateFragment(getChildFragmentManager(), childPageType, this);
        addChildTag(fragTag);
        activity.setNavigationVisible(false);
    }

    @Override
    public void onBack() {
        popChildFragment();
    }

    /**
     * Returns true when the child stack is already empty and clears any leftover tags; otherwise
     * it pops one entry and returns false. Example: with one entry, navigation is shown, its tag
     * is removed and the entry is popped; a second call then sees zero and returns true.
     */
    public boolean popChildFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();

        if (count == 0) {
            childFragmentTags.clear();
            return true;
        } else {
            if (count == 1) {
                activity.setNavigationVisible(true);
            }
            removeLastChildTag();
            // popBackStack is asynchronous, so the count read above still includes the entry being
            // removed.
            fragmentManager.popBackStack();
            return false;
        }
    }

    public void clearChildFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // The real stack is emptied first, then the mirror list, then navigation is shown again.
        FragmentNavigator.popAllBackStack(fragmentManager);
        childFragmentTags.clear();
        activity.setNavigationVisible(true);
    }

    protected void setPageType(int pageType) {
        this.childPageType = pageType;
    }

    protected void restoreChildTags(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the key that onSaveInstanceState writes, then rebuilds the fragments named by
            // those tags.
            childFragmentTags = savedInstanceState.getStringArrayList("KEY_CHILD_FRAG_LIST");
            restoreChildFragments();
        } else {
            childFragmentTags = new ArrayList<>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("KEY_CHILD_FRAG_LIST", childFragmentTags);
    }
}
