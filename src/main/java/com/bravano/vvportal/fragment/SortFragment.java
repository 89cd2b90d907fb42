/*
 * A picker with two choices. A tap reports 0 or 1 to the SortListener and then closes the page
 * through the BackCallback, which is also what the title's back button does.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * Picks the order of the shelf: by the time an item was added (0) or by name (1). The choice goes
 * to the SortListener and the page closes.
 */
public class SortFragment extends BaseFragment implements View.OnClickListener, PopupFragmentTitle.PopupFragmentTitleListener {

    public interface SortListener {
        void onSortSelected(int sortType);
    }

    private SortListener callback;
    private BackCallback backCallback;

    public static SortFragment newInstance() {
        return new SortFragment();
    }

    public void setCallback(SortListener callback) {
        this.callback = callback;
    }

    public void setBackCallback(BackCallback backCallback) {
        this.backCallback = backCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sort, container, false);
        // The fragment is the title listener, so the title's back button calls onTitleBackClick.
        PopupFragmentTitle.setupPage(root, R.id.pft_sort, this);
        root.findViewById(R.id.tv_sort_by_time).setOnClickListener(this);
        root.findViewById(R.id.tv_sort_by_name).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        if (callback != null) {
            // Only the name row gives 1; any other view, here the time row, gives 0.
            callback.onSortSelected(v.getId() == R.id.tv_sort_by_name ? 1 : 0);
        }
        // The page closes after every accepted tap, even when no SortListener is set.
        onTitleBackClick();
    }

    @Override
    public void onTitleBackClick() {
        // Closing depends entirely on the BackCallback; without one, the page stays.
        if (backCallback != null) backCallback.onBack();
    }
}
