/*
 * Keeps WeChat login on this screen in two steps. The linear_wxdl click sends an auth request
 * through the IWXAPI set up in initView, and the code that comes back as an event is posted to
 * WXLOGIN. When the server answers with code "0", the token is stored, ISDLEventBus "1" is posted
 * and the screen closes.
 */
package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.eventbus.ISDLEventBus
import com.quaratra.teacherassistant.eventbus.PhoneLogonEventBus
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import org.json.JSONObject

/**
 * Login through WeChat: the button asks WeChat for authorisation; WXEntryActivity posts its code
 * (PhoneLogonEventBus), which the server exchanges for the token.
 */
class PasswordLogin : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var linear_wxdl: LinearLayout
    private lateinit var api: IWXAPI

    override fun getContentViewId(): Int {
        return R.layout.passwordlogin
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Registered before any request can be sent and unregistered in onDestroy, so the code
        // event is delivered only while this screen exists.
        EventBus.getDefault().register(this)
        api = WXAPIFactory.createWXAPI(this, NetConst.WXAPPID, false)
        // Registers WXAPPID with WeChat so that sendReq in onClick can reach the app.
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
                // snsapi_userinfo is the scope asked for, and state is a fixed tag carried with
                // the request.
                req.scope = "snsapi_userinfo"
                req.state = "teacherassistant_login"
                api.sendReq(req)
            }
        }
    }

    /** WeChat's answer, posted by WXEntryActivity on the main thread: no code means cancelled or denied. */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: PhoneLogonEventBus) {
        // Both null and an empty string stop here, so wxLogin only receives a non-empty code.
        if (messageEvent.code.isNullOrEmpty()) {
            ToastUtils.showToast("微信授权已取消")
            return
        }
        wxLogin(messageEvent.code)
    }

    private fun wxLogin(code: String) {
        val json = JSONObject()
        json.put("code", code)
        // postWithToken adds whatever token is stored and runs this block only when the answer's
        // code is "0".
        postWithToken(NetConst.WXLOGIN, json) { data ->
            SpUtil.put("token", data.getString("token"))
            ToastUtils.showToast("登录成功")
            EventBus.getDefault().post(ISDLEventBus("1"))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
