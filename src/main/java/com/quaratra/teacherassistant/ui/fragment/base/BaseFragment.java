/*
 * Subclass tabs give a layout id and a binding step, and both run each time the fragment's view is
 * created.
 */
package com.quaratra.teacherassistant.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** A tab: its layout (getContentViewId) becomes rootView, then initView binds it. */
public abstract class BaseFragment extends Fragment {
    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here, because the fragment manager adds the
        // returned view itself.
        rootView = inflater.inflate(getContentViewId(), container, false);
        initView(savedInstanceState);
        return rootView;
    }

    protected abstract int getContentViewId();

    protected abstract void initView(Bundle savedInstanceState);
}
