package com.quaratra.teacherassistant.ui.activity.base;

import android.view.View;

/** A screen whose views share its onClick. */
public abstract class BaseActivity extends BasebsActivity implements View.OnClickListener {
}
