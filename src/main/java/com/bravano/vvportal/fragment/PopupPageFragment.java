package com.bravano.vvportal.fragment;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * Base of the pages under a PopupFragmentTitle whose back button hands the page back to the
 * BackCallback of the personal centre or the store tab that opened it (read at the tap, so a
 * callback set again after a recreation is the one called).
 */
public abstract class PopupPageFragment extends BaseFragment implements PopupFragmentTitle.PopupFragmentTitleListener {

    protected BackCallback callback;

    public void setCallback(BackCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTitleBackClick() {
        if (callback != null) callback.onBack();
    }
}
