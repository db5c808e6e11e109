package com.quaratra.teacherassistant.ui.activity.base;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/** A screen: its layout (getContentViewId) is set, then initView binds it. */
public abstract class BasebsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
        initView(savedInstanceState);
    }

    protected abstract int getContentViewId();

    protected abstract void initView(Bundle savedInstanceState);
}
