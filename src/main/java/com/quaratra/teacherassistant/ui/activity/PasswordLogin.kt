package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.eventbus.ISDLEventBus
import com.quaratra.teacherassistant.eventbus.PhoneLogonEventBus
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Login through WeChat: the button asks WeChat for authorisation; WXEntryActivity posts its code
 * (PhoneLogonEventBus), which the server exchanges for the token.
 */
class PasswordLogin : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var linear_wxdl: LinearLayout
    private lateinit var api: IWXAPI
    private lateinit var message: String

    override fun getContentViewId(): Int {
        return R.layout.passwordlogin
    }

    override fun initView(savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        api = WXAPIFactory.createWXAPI(this, NetConst.WXAPPID, false)
        api.registerApp(NetConst.WXAPPID)
        imag_fh = findViewById(R.id.imag_fh)
        linear_wxdl = findViewById(R.id.linear_wxdl)
        imag_fh.setOnClickListener(this)
        linear_wxdl.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.linear_wxdl -> {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "teacherassistant_login"
                api.sendReq(req)
            }
        }
    }

    /** WeChat's answer, posted by WXEntryActivity on the main thread: no code means cancelled or denied. */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: PhoneLogonEventBus) {
        if (messageEvent.code.isNullOrEmpty()) {
            ToastUtils.showToast("微信授权已取消")
            return
        }
        wxLogin(messageEvent.code)
    }

    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            DialogUtils.hideLoadingDialog()
            when (msg.what) {
                1 -> {
                    ToastUtils.showToast("登录成功")
                    EventBus.getDefault().post(ISDLEventBus("1"))
                    finish()
                }
                2 -> ToastUtils.showToast(message)
            }
        }
    }

    private fun wxLogin(code: String) {
        DialogUtils.showLoadingDialog(this)
        val json = JSONObject()
        json.put("code", code)
        Okhttp3Utils.getInstance().doPostJson(NetConst.WXLOGIN, json.toString(), object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                try {
                    val jsonObject = JSONObject(response.body!!.string())
                    val msg = Message()
                    if (jsonObject.getString("code") == "0") {
                        SpUtil.put("token", JSONObject(jsonObject.getString("data")).getString("token"))
                        msg.what = 1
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
