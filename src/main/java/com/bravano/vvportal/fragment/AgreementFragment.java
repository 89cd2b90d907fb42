package com.bravano.vvportal.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.callback.BackCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * User agreement page under Settings.
 */
public class AgreementFragment extends BaseFragment {

    private BackCallback callback;

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    public void setCallback(BackCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agreement, container, false);
        ((PopupFragmentTitle) view.findViewById(R.id.pft_agreement)).setPTFLis(new PopupFragmentTitle.PopupFragmentTitleListener() {
            @Override
            public void onTitleBackClick() {
                if (callback != null) callback.onBack();
            }
        });
        return view;
    }
}
