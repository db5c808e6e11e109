/*
 * Fills the header from the app's label resource and from the version name the package manager
 * reports for the app itself; the back image closes the screen.
 */
package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity

/** About us: the app's name and version. */
class AboutUs : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var text_name: TextView
    private lateinit var text_bb: TextView

    override fun getContentViewId(): Int {
        return R.layout.aboutus
    }

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        text_name = findViewById(R.id.text_name)
        text_bb = findViewById(R.id.text_bb)
        imag_fh.setOnClickListener(this)
        text_name.text = getString(R.string.app_name)
        // The lookup is for the running app's own package, which is installed, so the not-found
        // case of getPackageInfo does not arise here.
        text_bb.text = "版本号：" + packageManager.getPackageInfo(packageName, 0).versionName
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
        }
    }
}
