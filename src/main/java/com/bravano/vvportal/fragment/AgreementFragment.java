/*
 * Shows the user agreement page under Settings from a fixed layout, with this page set as the
 * listener of its title bar.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * User agreement page under Settings.
 */
public class AgreementFragment extends PopupPageFragment {

    /**
     * No arguments are needed, since the page holds no state beyond its layout.
     */
    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_agreement)).setPTFLis(this);
        return view;
    }
}
