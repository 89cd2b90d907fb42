/*
 * Shows a local file in a web view, optionally resized, over the reader, with a close button that
 * removes the fragment. newInstance puts the path and size into the arguments bundle, which the
 * framework keeps when it recreates the fragment. onCreateView reads them back, resizes the web
 * view only when both sides are positive, and loads the file as a file URI.
 */
package com.bravano.vvportal.viewer.pdf.mediacontroll.link;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ecnup.aAyu8S3.R;

import java.io.File;

/**
 * Full-screen animation of a page link (event mode 5): the decrypted file is shown in a web view
 * of the page's size, over the reader, until its close button is tapped.
 */
public class AnimationFragment extends Fragment implements View.OnClickListener {

    private static final String KEY_PATH = "key_path";
    private static final String KEY_WIDTH = "key_width";
    private static final String KEY_HEIGHT = "key_height";

    public static AnimationFragment newInstance(String path, float width, float height) {
        AnimationFragment fragment = new AnimationFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        args.putFloat(KEY_WIDTH, width);
        args.putFloat(KEY_HEIGHT, height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragment_link_web, container, false);
        Bundle args = getArguments();

        WebView webView = (WebView) view.findViewById(R.id.wv_link_content);
        // A size of 0 keeps the full-screen size of the layout.
        int width = (int) args.getFloat(KEY_WIDTH);
        // The cast truncates toward zero: 320.9 becomes 320, and any size below 1 becomes 0.
        int height = (int) args.getFloat(KEY_HEIGHT);
        // If either side is 0 or negative, both are ignored.
        if (width > 0 && height > 0) {
            // The cast requires the web view's parent in this layout to be a FrameLayout; any
            // other parent type throws ClassCastException.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            webView.setLayoutParams(lp);
        }
        // The path must be present, which newInstance ensures, because new File(null) throws
        // NullPointerException.
        webView.loadUrl(Uri.fromFile(new File(args.getString(KEY_PATH))).toString());

        view.findViewById(R.id.btn_link_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The removal is not added to the back stack, so Back does not bring the view back.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
