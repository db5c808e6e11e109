/*
 * Checks that the feedback text is not blank after trimming, then posts it as content to FEEDBACK
 * through postWithToken. Only a code "0" answer shows the toast and closes the screen. Any other
 * outcome leaves the screen open with the text still in place.
 */
package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.ToastUtils

import org.json.JSONObject

/** Feedback: the user's text is sent to the server. */
class ReportSuggestions : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var edit_content: EditText
    private lateinit var text_ok: TextView

    override fun getContentViewId(): Int {
        return R.layout.reportsuggestions
    }

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        edit_content = findViewById(R.id.edit_content)
        text_ok = findViewById(R.id.text_ok)
        imag_fh.setOnClickListener(this)
        text_ok.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.text_ok -> {
                // Blank or whitespace-only text only shows a prompt; nothing is sent.
                if (edit_content.text.toString().trim() == "") {
                    ToastUtils.showToast("请输入您的意见或建议")
                } else {
                    sendFeedback()
                }
            }
        }
    }

    private fun sendFeedback() {
        val json = JSONObject()
        // Trimmed again at send time, so what is sent matches the text that passed the check
        // above.
        json.put("content", edit_content.text.toString().trim())
        postWithToken(NetConst.FEEDBACK, json) {
            ToastUtils.showToast("感谢您的反馈")
            finish()
        }
    }
}
