package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.viewer.audio.AudioInfoFragment;
import com.bravano.vvportal.viewer.audio.LrcFragment;

/**
 * The pages of the audio course player: the lesson info (AudioInfoFragment) and, for a lesson
 * with lyrics, the lyrics (LrcFragment). Pages are fragments of the given (android.app)
 * FragmentManager, tagged with the pager's id and the position, so a recreated activity finds
 * them again; the pager must have an id.
 */
public class AudioPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private boolean lrcShown = true;

    public AudioPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private static String makeTag(int viewId, int position) {
        return "audio_pager:" + viewId + ":" + position;
    }

    /**
     * The page's fragment, or null when the pager has not made it yet.
     */
    public Fragment getFragment(ViewPager pager, int position) {
        return fragmentManager.findFragmentByTag(makeTag(pager.getId(), position));
    }

    public void showLrcPage() {
        lrcShown = true;
    }

    public void hideLrcPage() {
        lrcShown = false;
    }

    /**
     * Applies showLrcPage or hideLrcPage to the pager.
     */
    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lrcShown ? 2 : 1;
    }

    @Override
    public int getItemPosition(Object object) {
        if (!lrcShown && object instanceof LrcFragment) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = makeTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = position == 0 ? AudioInfoFragment.newInstance() : LrcFragment.newInstance();
            transaction.add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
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
