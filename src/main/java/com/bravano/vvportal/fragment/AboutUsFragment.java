/*
 * Shows the About page under Settings: the layout is inflated, its version line is filled from the
 * application's current version, and the title bar is given this page as its listener.
 */
package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.broadcast.PriceValidator;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * About page under Settings: the app's name and version.
 */
public class AboutUsFragment extends PopupPageFragment {

    /**
     * Takes no arguments, because everything shown is read when the view is made.
     */
    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        String version = MyApplication.instance.appInfo.curVersion;
        // A null curVersion leaves the line empty instead of formatting account_version around a
        // null.
        PriceValidator.setTextOrEmpty((TextView) view.findViewById(R.id.tv_about_us_version),
                version == null ? "" : getString(R.string.account_version, version));
        ((PopupFragmentTitle) view.findViewById(R.id.pft_about_us)).setPTFLis(this);
        return view;
    }
}
