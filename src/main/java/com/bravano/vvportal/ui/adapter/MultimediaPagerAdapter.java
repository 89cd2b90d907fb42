package com.bravano.vvportal.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.adapter.pager.BaseFragmentPagerAdapter;
import com.bravano.vvportal.viewer.activity.MultimediaActivity;
import com.bravano.vvportal.viewer.fragment.AudioPageFragment;
import com.bravano.vvportal.viewer.widget.BackgroundView;

/**
 * The two pages of the multimedia player's audio lessons: the cover (a BackgroundView that the
 * page hands to MultimediaActivity) and the lyrics (AudioPageFragment).
 */
public class MultimediaPagerAdapter extends BaseFragmentPagerAdapter {

    public MultimediaPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, "multimedia_pager");
    }

    /**
     * getFragment, under the name that MultimediaActivity calls.
     */
    public Fragment getPageFragment(ViewPager pager, int position) {
        return getFragment(pager, position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    protected Fragment createFragment(int position) {
        return position == 0 ? new CoverPageFragment() : AudioPageFragment.newInstance();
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
