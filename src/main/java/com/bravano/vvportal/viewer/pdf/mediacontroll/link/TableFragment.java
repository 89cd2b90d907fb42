/*
 * Shows a local file in a zoomable web view over the reader until the close button removes the
 * fragment. The path travels in the arguments bundle, so it is still there when the framework
 * recreates the fragment.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ecnup.aAyu8S3.R;

import java.io.File;

/**
 * Full-screen table of a page link (event mode 6): the decrypted SVG file is shown in a web view
 * over the reader until its close button is tapped.
 */
public class TableFragment extends Fragment implements View.OnClickListener {

    private static final String KEY_PATH = "key_path";

    public static TableFragment newInstance(String path) {
        TableFragment fragment = new TableFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_link_web, container, false);

        WebView webView = (WebView) view.findViewById(R.id.wv_link_content);
        // The table keeps the layout's size, so pinch zoom lets the user read detail in it.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(Uri.fromFile(new File(getArguments().getString(KEY_PATH))).toString());

        view.findViewById(R.id.btn_link_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Removed without a back-stack entry, so Back does not reopen it.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
