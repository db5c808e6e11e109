/*
 * Wires a membership payment dialog to two payment SDKs. bindPay keeps the chosen method in
 * chargetype ("3" WeChat, "1" Alipay) and the agreement tick in isgx. Submitting posts the order,
 * and the answer, which arrives on OkHttp's thread, is stored in playBean and reported to the
 * subclass's handler as 3 (ready), 88 (code "10006") or 2 (text in message). The subclass is
 * expected to call pay only after message 3, because playBean is set only there. pay then either
 * runs Alipay on a worker thread, whose result returns through mHandler, or sends a PayReq to
 * WeChat.
 */
package com.quaratra.teacherassistant.ui.activity.base

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alipay.sdk.app.PayTask
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.javabean.PlayBean
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.WebViewActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.JsonUtil
import com.quaratra.teacherassistant.util.PayResult
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Membership purchase, shared by HomeActivity's membership dialog and MemberActivity: the choice
 * of WeChat or Alipay, the agreement tick, the order request (GETPAYCS) and the payment. The
 * order's answer is posted to [handler] as message 3, whose handling calls [pay].
 */
abstract class PayActivity : FragmentActivity() {

    //会员开通
    protected var chargetype = "3"    //微信
    /**
     * Created again on every wxPay call, so it is set only once a WeChat payment is attempted.
     */
    private lateinit var api: IWXAPI
    /**
     * Starts unticked for each activity instance, and submitting is refused until it is ticked.
     */
    private var isgx = false //是否勾选
    /**
     * The what of Alipay results on mHandler, which is kept apart from the subclass handler's
     * codes 2, 3 and 88.
     */
    private val SDK_PAY_FLAG: Int = 11
    /**
     * Written just before each message 2 is sent, so the handler can read the server's msg or
     * REQUEST_FAILED from it.
     */
    protected lateinit var message: String
    protected lateinit var playBean: PlayBean

    /**
     * Messages reach it from the network thread, so the subclass's handler does the UI work on its
     * own looper.
     */
    abstract var handler: Handler

    /** Binds the purchase views of [view]; [close] runs when the order is submitted. */
    protected fun bindPay(view: View, close: () -> Unit) {
        val imag_submint = view.findViewById<TextView>(R.id.imag_submint)//提交
        val relative_wx = view.findViewById<RelativeLayout>(R.id.relative_wx)//微信
        val relative_zfb = view.findViewById<RelativeLayout>(R.id.relative_zfb)//支付宝
        val imag_wxxz = view.findViewById<ImageView>(R.id.imag_wxxz)//微信选中
        val imag_zfbxz = view.findViewById<ImageView>(R.id.imag_zfbxz)//支付宝选中
        val text_hyxy = view.findViewById<TextView>(R.id.text_hyxy)//《会员协议》
        val linear_gx = view.findViewById<LinearLayout>(R.id.linear_gx)//勾选
        val imag_gx = view.findViewById<ImageView>(R.id.imag_gx)//是否勾选
        // chargetype survives between dialogs, so a reopened dialog shows the last method chosen.
        if (chargetype == "3") {//默认微信
            imag_wxxz.setImageResource(R.mipmap.ico_zfxz)
            imag_zfbxz.setImageResource(R.mipmap.ico_zfwxz)
        } else {
            imag_wxxz.setImageResource(R.mipmap.ico_zfwxz)
            imag_zfbxz.setImageResource(R.mipmap.ico_zfxz)
        }
        linear_gx.setOnClickListener {//勾选
            if (isgx) {
                isgx = false
                imag_gx.setImageResource(R.mipmap.ico_hytkwxz)
            } else {
                isgx = true
                imag_gx.setImageResource(R.mipmap.ico_hytkyxz)
            }
        }
        text_hyxy.setOnClickListener {//点击会员协议
            startActivity(Intent(this, WebViewActivity::class.java).putExtra("title", "会员协议").putExtra("url", NetConst.HYXY))
        }
        relative_wx.setOnClickListener {//微信
            chargetype = "3"
            imag_wxxz.setImageResource(R.mipmap.ico_zfxz)
            imag_zfbxz.setImageResource(R.mipmap.ico_zfwxz)
        }
        relative_zfb.setOnClickListener {//支付宝
            chargetype = "1"
            imag_wxxz.setImageResource(R.mipmap.ico_zfwxz)
            imag_zfbxz.setImageResource(R.mipmap.ico_zfxz)
        }
        // close runs before the request, so the purchase dialog is gone while the loading dialog
        // shows.
        imag_submint.setOnClickListener {
            if (!isgx) {
                ToastUtils.showToast("请勾选会员协议")
            } else {
                close()
                requestOrder()
            }
        }
    }

    /** Pays the order in playBean the chosen way. */
    protected fun pay() {
        // Any chargetype other than "1" pays through WeChat.
        if (chargetype == "1") {//支付宝支付
            aliPay(playBean.zfb_orderInfo)
        } else {//微信
            wxPay()
        }
    }

    protected fun requestOrder() {
        DialogUtils.showLoadingDialog(this)
        val url: String = NetConst.GETPAYCS
        println("===>>获取支付参数url：$url")
        val jsonObject = JSONObject()
        try {
            jsonObject.put("token", SpUtil.get("token", ""))
            // Every order asks for the same package id, whichever dialog started it.
            jsonObject.put("packgeid", "6")
            jsonObject.put("chargetype", chargetype)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        println("===>>获取支付参数参数：chargetype=$chargetype")
        Okhttp3Utils.getInstance().doPostJson(url, jsonObject.toString(), object : Okhttp3Utils.MyNetCall {

            override fun success(call: Call, response: Response) {
                val string = StringEscapeUtils.unescapeJava(response.body!!.string())
                try {
                    println("===>>获取支付参数返回：$string")
                    val jsonObject = JSONObject(string)
                    // getString also returns a numeric code as text, so a code of 0 or "0" both
                    // match.
                    if (jsonObject.getString("code") == "0") {
                        playBean = JsonUtil.parseJsonToBean(jsonObject.getString("data"), PlayBean::class.java)
                        val message = Message()
                        message.what = 3
                        handler.sendMessage(message)
                    } else {
                        // "10006" is handled as an expired token and takes the same path (88) as
                        // in HomeActivity.getUserInfo.
                        if (jsonObject.getString("code") == "10006") {//token失效
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            // Same as in HomeActivity.getUserInfo: the field takes msg before the
                            // local Message shadows it.
                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    // An unreadable answer falls through to failed, which shows the same toast as
                    // a network error.
                    e.printStackTrace()
                    failed(call, IOException(e))
                }
            }

            // Runs on the network thread, and message is set before the send so the handler never
            // sees an older text.
            override fun failed(call: Call, e: IOException) {
                message = NetConst.REQUEST_FAILED
                handler.sendEmptyMessage(2)
            }
        })
    }

    fun aliPay(orderStr:String) {
        // payV2 waits until the user finishes in Alipay, so it runs on its own thread and not on
        // the main thread.
        val payRunnable = Runnable {
            // 构造PayTask 对象
            val alipay = PayTask(this)
            // 调用支付接口，获取支付结果
            val result: Map<String, String>? = try {
                    alipay.payV2( orderStr, true)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            // mHandler was built on the main thread, so the toast is shown there.
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Has no no-argument-looper alternative here: Handler() binds to the looper of the thread that
     * creates the activity.
     */
    private val mHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    val resultStatus = payResult.resultStatus
                    // Only status "9000" counts as paid, and every other status, including a
                    // cancel, shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                        ToastUtils.showToast( "支付成功")
                    } else {
                        ToastUtils.showToast("支付失败")
                    }
                }
            }
        }
    }

    fun wxPay() {
        try {
            // Registered with the appid that came with the order, not with NetConst.WXAPPID.
            api = WXAPIFactory.createWXAPI(this, null)
            // 将该app注册到微信
            api.registerApp(playBean.wx_orderInfo.appid)
            // Every field comes from the order's wx_orderInfo unchanged, with packtab going to
            // packageValue.
            val request = PayReq()
            request.appId = playBean.wx_orderInfo.appid
            request.partnerId = playBean.wx_orderInfo.partnerid
            request.prepayId = playBean.wx_orderInfo.prepayid
            request.nonceStr = playBean.wx_orderInfo.noncestr
            request.timeStamp = playBean.wx_orderInfo.timestamp
            request.packageValue = playBean.wx_orderInfo.packtab
            request.sign = playBean.wx_orderInfo.sign
            // Only hands the request to WeChat, and this class does not receive the outcome.
            api.sendReq(request)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
