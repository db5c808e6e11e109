/*
 * Logging out here is purely local: the stored token and ishy are cleared, ISDLEventBus "2" is
 * posted and the screen closes. No request goes to the server.
 */
package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.eventbus.ISDLEventBus
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.SpUtil

import de.greenrobot.event.EventBus

/** Settings: log out. */
class SetFocus : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var text_out: TextView

    override fun getContentViewId(): Int {
        return R.layout.setfocus
    }

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        text_out = findViewById(R.id.text_out)
        imag_fh.setOnClickListener(this)
        text_out.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.text_out -> {
                // Both values are cleared before the event is posted, so listeners reacting to it
                // already see the logged-out state.
                SpUtil.put("token", "")
                SpUtil.put("ishy", "")
                EventBus.getDefault().post(ISDLEventBus("2"))
                finish()
            }
        }
    }
}
