package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.adapter.UtilitiesAdapter
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.eventbus.UtilitiesEventBus
import com.quaratra.teacherassistant.javabean.UtilitiesPlBean1
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The blessing writer: a category (chips), the user's own words, and the blessing the server
 * writes from them.
 */
class Utilities : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var list_view: RecyclerView
    private lateinit var edit_content: EditText
    private lateinit var text_sc: TextView
    private lateinit var text_context: TextView
    private var category = ""
    private lateinit var message: String

    override fun getContentViewId(): Int {
        return R.layout.utilities
    }

    override fun initView(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        imag_fh = findViewById(R.id.imag_fh)
        list_view = findViewById(R.id.list_view)
        edit_content = findViewById(R.id.edit_content)
        text_sc = findViewById(R.id.text_sc)
        text_context = findViewById(R.id.text_context)
        imag_fh.setOnClickListener(this)
        text_sc.setOnClickListener(this)
        list_view.layoutManager = GridLayoutManager(this, 3)
        list_view.adapter = UtilitiesAdapter(resources.getStringArray(R.array.blessing_types).map { UtilitiesPlBean1(it) }, this)
    }

    /** The chip the user chose, posted by UtilitiesAdapter on the main thread. */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: UtilitiesEventBus) {
        category = messageEvent.name
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.text_sc -> {
                if (category == "") {
                    ToastUtils.showToast("请选择祝福类型")
                } else if (edit_content.text.toString().trim() == "") {
                    ToastUtils.showToast("请输入祝福内容")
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
                    text_context.text = message
                    text_context.visibility = View.VISIBLE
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
        json.put("template_type", intent.getStringExtra("template_type"))
        json.put("category", category)
        json.put("content", edit_content.text.toString().trim())
        Okhttp3Utils.getInstance().doPostJson(NetConst.SCZFY, json.toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                try {
                    val jsonObject = JSONObject(response.body!!.string())
                    val msg = Message()
                    if (jsonObject.getString("code") == "0") {
                        message = JSONObject(jsonObject.getString("data")).getString("content")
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

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
