package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the pagers whose pages are fragments of the given (android.app) FragmentManager, tagged
 * with a name of the pager kind, the pager's id and the position, so pages that the pager drops
 * are detached and a recreated activity finds them again; the pager must have an id.
 */
public abstract class BaseFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final String tagPrefix;
    private FragmentTransaction transaction;

    protected BaseFragmentPagerAdapter(FragmentManager fragmentManager, String tagPrefix) {
        this.fragmentManager = fragmentManager;
        this.tagPrefix = tagPrefix;
    }

    /**
     * A new fragment for the page at position.
     */
    protected abstract Fragment createFragment(int position);

    private String makeTag(int viewId, int position) {
        return tagPrefix + ":" + viewId + ":" + position;
    }

    private FragmentTransaction getTransaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    /**
     * The page's fragment, or null when the pager has not made it yet.
     */
    public Fragment getFragment(ViewPager pager, int position) {
        return fragmentManager.findFragmentByTag(makeTag(pager.getId(), position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = makeTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            getTransaction().attach(fragment);
        } else {
            fragment = createFragment(position);
            getTransaction().add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        getTransaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
