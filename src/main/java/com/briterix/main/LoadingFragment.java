/*
 * A placeholder pane that holds a centred spinner.
 */
package com.briterix.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds the content pane while a section gets ready.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code, with no layout resource: a FrameLayout holding one
        // wrap-content ProgressBar centred by gravity.
        FrameLayout view = new FrameLayout(getActivity());
        ProgressBar progress = new ProgressBar(getActivity());
        view.addView(progress, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }
}
