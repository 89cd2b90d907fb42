package com.bravano.vvportal.adapter.pager;

import android.app.Fragment;
import android.app.FragmentManager;

import com.bravano.vvportal.viewer.audio.AudioInfoFragment;
import com.bravano.vvportal.viewer.audio.LrcFragment;

/**
 * The pages of the audio course player: the lesson info (AudioInfoFragment) and, for a lesson
 * with lyrics, the lyrics (LrcFragment).
 */
public class AudioPagerAdapter extends BaseFragmentPagerAdapter {

    private boolean lrcShown = true;

    public AudioPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, "audio_pager");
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
    protected Fragment createFragment(int position) {
        return position == 0 ? AudioInfoFragment.newInstance() : LrcFragment.newInstance();
    }
}
