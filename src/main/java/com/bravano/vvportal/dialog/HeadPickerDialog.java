/*
 * Shows a bottom dialog that offers the camera, the gallery or cancel for a new head image.
 * onCreateView prepares the window and routes all three views to onClick, and onStart lays the
 * dialog out at the bottom. onClick closes the dialog and then calls the PickerResultListener:
 * requestCameraPermission for the camera, pickFromGallery for the gallery, and nothing for cancel.
 */
package com.bravano.vvportal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ecnup.aAyu8S3.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.broadcast.DialogLayoutUtil;
import com.bravano.vvportal.broadcast.ScreenUtils;
import com.bravano.vvportal.fragment.dialog.PickerDialog;

/**
 * Bottom dialog that asks where the new head image comes from: the camera or the gallery. The
 * listener takes it from there (permission, capture or pick, then crop).
 */
public class HeadPickerDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Kept only in this instance and not saved with the fragment, so after recreation it is null
     * until setListener is called again.
     */
    private PickerResultListener listener;

    /** The picker page's choice: the camera (after its permission) or the gallery. */
    public interface PickerResultListener extends PickerDialog.PickerListener {
    }

    public static HeadPickerDialog newInstance() {
        return new HeadPickerDialog();
    }

    public void setListener(PickerResultListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutUtil.setupDialogWindow(getDialog(), true);
        View view = inflater.inflate(R.layout.dialog_head_picker, container, false);
        view.findViewById(R.id.tv_head_picker_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_head_picker_gallery).setOnClickListener(this);
        view.findViewById(R.id.tv_head_picker_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, just before the dialog shows, so the bottom layout applies to the shown
        // window.
        DialogLayoutUtil.setBottomDialogLayout(getDialog(), getResources());
    }

    @Override
    public void onClick(View v) {
        if (ScreenUtils.isThrottled()) return;
        // Dismissed before the listener runs, so the dialog is already gone when the camera or
        // gallery flow starts. It is also dismissed when no listener is set.
        dismissAllowingStateLoss();
        if (listener == null) return;
        switch (v.getId()) {
            case R.id.tv_head_picker_camera:
                listener.requestCameraPermission();
                break;
            case R.id.tv_head_picker_gallery:
                listener.pickFromGallery();
                break;
            // The cancel view lands here; the dismiss above is all it does.
            default:
                break;
        }
    }
}
