package com.bravano.vvportal;

import android.app.DialogFragment;
import android.content.Context;

/**
 * Base of the app's dialogs (framework dialog fragments), with the same attach hook as
 * BaseFragment.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onContextAttached(context);
    }

    /**
     * Called once the dialog is attached; getActivity() returns the host from here on.
     */
    protected void onContextAttached(Context context) {
    }
}
