package com.bravano.vvportal;

import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's pages (framework fragments). Subclasses take their host activity in
 * onContextAttached, which runs from onAttach before onCreate.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onContextAttached(context);
    }

    /**
     * Called once the fragment is attached; getActivity() returns the host from here on.
     */
    protected void onContextAttached(Context context) {
    }
}
