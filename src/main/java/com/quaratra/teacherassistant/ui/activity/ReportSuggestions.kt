package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/** Feedback: the user's text is sent to the server. */
class ReportSuggestions : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var edit_content: EditText
    private lateinit var text_ok: TextView
    private lateinit var message: String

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
                if (edit_content.text.toString().trim() == "") {
                    ToastUtils.showToast("请输入您的意见或建议")
                } else {
                    rightDatelist()
                }
            }
        }
    }

    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            DialogUtils.hideLoadingDialog()
            when (msg.what) {
                1 -> {
                    ToastUtils.showToast("感谢您的反馈")
                    finish()
                }
                2 -> ToastUtils.showToast(message)
                88 -> MyApplication.init()
            }
        }
    }

    private fun rightDatelist() {
        DialogUtils.showLoadingDialog(this)
        val json = JSONObject()
        json.put("token", SpUtil.get("token", ""))
        json.put("content", edit_content.text.toString().trim())
        Okhttp3Utils.getInstance().doPostJson(NetConst.FEEDBACK, json.toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                try {
                    val jsonObject = JSONObject(response.body!!.string())
                    val msg = Message()
                    if (jsonObject.getString("code") == "0") {
                        msg.what = 1
                    } else if (jsonObject.getString("code") == "100") {
                        SpUtil.put("token", "")
                        msg.what = 88
                    } else {
                        message = jsonObject.getString("msg")
                        msg.what = 2
                    }
                    handler.sendMessage(msg)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call, e: IOException) {}
        })
    }
}
