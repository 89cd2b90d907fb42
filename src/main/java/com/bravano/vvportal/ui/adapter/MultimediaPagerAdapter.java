package com.bravano.vvportal.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.fragment.AudioPageFragment;
import com.bravano.vvportal.viewer.widget.BackgroundView;

/**
 * The two pages of the multimedia player's audio lessons: the cover (a BackgroundView that the
 * page hands to MultimediaActivity) and the lyrics (AudioPageFragment). Pages are fragments of
 * the given (android.app) FragmentManager, tagged with the pager's id and the position, so a
 * recreated activity finds them again; the pager must have an id.
 */
public class MultimediaPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    public MultimediaPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private static String makeTag(int viewId, int position) {
        return "multimedia_pager:" + viewId + ":" + position;
    }

    /**
     * The page's fragment, or null when the pager has not made it yet.
     */
    public Fragment getPageFragment(ViewPager pager, int position) {
        return fragmentManager.findFragmentByTag(makeTag(pager.getId(), position));
    }

    @Override
    public int getCount() {
        return 2;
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
            fragment = position == 0 ? new CoverPageFragment() : AudioPageFragment.newInstance();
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

    /**
     * Page 0: the course cover. Its BackgroundView belongs to the activity while the page has a
     * view.
     */
    public static class CoverPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BackgroundView view = new BackgroundView(inflater.getContext());
            ((MultimediaActivity) getActivity()).setBackgroundView(view);
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            ((MultimediaActivity) getActivity()).setBackgroundView(null);
        }
    }
}
