/*
 * Offers two sources for a picture, camera or gallery, on a page built from fragment_picker whose
 * title bar's back action closes it. A click is forwarded to the PickerListener given to
 * setCallback and then the page is popped off the back stack, so setCallback must run before the
 * user can click for the choice to reach anyone.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.customview.PopupFragmentTitle;

/**
 * Picks where a picture comes from: the camera (after its permission is asked for) or the gallery.
 * Shown as a page; the choice goes to the PickerListener and the page closes.
 */
public class PickerDialog extends BaseDialogFragment implements View.OnClickListener, PopupFragmentTitle.PopupFragmentTitleListener {

    public interface PickerListener {
        void requestCameraPermission();

        void pickFromGallery();
    }

    private PickerListener callback;

    public static PickerDialog newInstance() {
        return new PickerDialog();
    }

    public void setCallback(PickerListener callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_picker, container, false);
        PopupFragmentTitle.setupPage(root, R.id.pft_picker, this);
        root.findViewById(R.id.tv_picker_camera).setOnClickListener(this);
        root.findViewById(R.id.tv_picker_gallery).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        // Throttled clicks are dropped entirely, so the page also stays open.
        if (ScreenUtils.isThrottled()) return;
        if (callback != null) {
            // Only the camera row is checked; any other clicked view, which here can only be the
            // gallery row, takes the gallery path.
            if (v.getId() == R.id.tv_picker_camera) {
                callback.requestCameraPermission();
            } else {
                callback.pickFromGallery();
            }
        }
        // Runs whether or not a listener was set, so a click without setCallback only closes the
        // page.
        onTitleBackClick();
    }

    @Override
    public void onTitleBackClick() {
        getFragmentManager().popBackStack();
    }
}
