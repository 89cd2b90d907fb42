/*
 * Remembers the list's first visible position across fragment recreation, together with a flag
 * telling subclasses to scroll back to it once.
 */
package com.bravano.vvportal.fragment.list;

import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;

public abstract class ScrollPositionFragment extends BaseFragment {
    private int rvPosition;
    protected boolean resetRvPosition;

    protected void setRvPosition(int position) {
        // Negative positions are ignored, so the last valid one is kept.
        if (position >= 0) {
            rvPosition = position;
        }
    }

    protected int consumeRvPosition() {
        resetRvPosition = false;
        return rvPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rvPosition = savedInstanceState.getInt("bundle_key_rv_position", 0);
            resetRvPosition = savedInstanceState.getBoolean("bundle_key_reset_rv_position", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_position", rvPosition);
        // Saved as true regardless of its value, so a recreated fragment has a pending scroll
        // until consumeRvPosition clears it.
        outState.putBoolean("bundle_key_reset_rv_position", true);
    }
}
