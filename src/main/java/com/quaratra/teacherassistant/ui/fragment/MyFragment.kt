/*
 * Shows the user's own page: avatar, nickname, ID, a membership badge and menu rows that open
 * other screens. On view creation it registers with EventBus, binds the views and click listeners,
 * and then either fetches the profile, when a token is stored, or shows a logged-out header.
 * getUserInfo sends an async request. Its callback stores the parsed profile in `bean` or an error
 * text in `message`, then sends a code to `handler`, which updates the views and closes the
 * loading dialog. Bus events then either reset the header or start a new fetch.
 */
package com.quaratra.teacherassistant.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.eventbus.ISDLEventBus
import com.quaratra.teacherassistant.javabean.MyUserInfo
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.AboutUs
import com.quaratra.teacherassistant.ui.activity.MemberActivity
import com.quaratra.teacherassistant.ui.activity.PasswordLogin
import com.quaratra.teacherassistant.ui.activity.PersonalInformation
import com.quaratra.teacherassistant.ui.activity.ReportSuggestions
import com.quaratra.teacherassistant.ui.activity.SetFocus
import com.quaratra.teacherassistant.ui.activity.WebViewActivity
import com.quaratra.teacherassistant.ui.fragment.base.BaseFragment
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.JsonUtil
import com.quaratra.teacherassistant.util.RoundImageView
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils
import com.quaratra.teacherassistant.util.WeChatPayInstance

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.apache.commons.lang3.StringEscapeUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Every menu row except the header shows a "please log in" toast and opens PasswordLogin when the
 * stored token is empty; the header opens login without a toast.
 */
class MyFragment : BaseFragment(), View.OnClickListener{
    private lateinit var text_name: TextView
    private lateinit var text_id: TextView
    private lateinit var ico_logo: RoundImageView
    private lateinit var imag_vip: ImageView
    private lateinit var linear_top: LinearLayout
    private lateinit var relative_gywm: RelativeLayout
    private lateinit var relative_yhxy: RelativeLayout
    private lateinit var relative_fwtk: RelativeLayout
    private lateinit var relative_zxkf: RelativeLayout
    private lateinit var relative_jbfk: RelativeLayout
    private lateinit var relative_shezhi: RelativeLayout
    /**
     * Error text for handler case 2. Both the server-error branch and `failed` write it before
     * sending what=2, so case 2 never reads it uninitialized.
     */
    private lateinit var message: String
    /**
     * Profile filled only by a response with code "0". Handler case 1 and the header click read
     * it.
     */
    private lateinit var bean:MyUserInfo

    /**
     * Called on an existing instance and returns a new fragment; a null bundle leaves `arguments`
     * unset.
     */
    fun newInstance(bundle: Bundle?): MyFragment {
        val fragment = MyFragment()
        bundle?.let { fragment.arguments = it }
        return fragment
    }

    override fun getContentViewId(): Int {
        return R.layout.fragment_my
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Stays registered until onDestroy, which unregisters, so bus events keep arriving as long
        // as the fragment exists.
        EventBus.getDefault().register(this)
        ico_logo = rootView!!.findViewById(R.id.ico_logo)
        text_name = rootView!!.findViewById(R.id.text_name)
        text_id = rootView!!.findViewById(R.id.text_id)
        linear_top = rootView!!.findViewById(R.id.linear_top)
        imag_vip = rootView!!.findViewById(R.id.imag_vip)
        relative_gywm = rootView!!.findViewById(R.id.relative_gywm)
        relative_yhxy = rootView!!.findViewById(R.id.relative_yhxy)
        relative_fwtk = rootView!!.findViewById(R.id.relative_fwtk)
        relative_zxkf = rootView!!.findViewById(R.id.relative_zxkf)
        relative_jbfk = rootView!!.findViewById(R.id.relative_jbfk)
        relative_shezhi = rootView!!.findViewById(R.id.relative_shezhi)
        linear_top.setOnClickListener(this)
        imag_vip.setOnClickListener(this)
        relative_gywm.setOnClickListener(this)
        relative_yhxy.setOnClickListener(this)
        relative_fwtk.setOnClickListener(this)
        relative_zxkf.setOnClickListener(this)
        relative_jbfk.setOnClickListener(this)
        relative_shezhi.setOnClickListener(this)
        //先判空是否存在token 如果存在则获取我的信息
        if (SpUtil.get("token", "") != null
            && SpUtil.get("token", "") != "null"
            && SpUtil.get("token", "") != ""
        ) {
            // Besides the empty string, the literal text "null" also counts as no token and leads
            // to the else branch.
            getUserInfo()
        } else {
            // Logged-out header: default logo, login prompt in dark grey, and the ID line hidden.
            ico_logo.setImageResource(R.mipmap.ico_logomr)
            text_name.text = "点击登录"
            text_name.setTextColor(Color.parseColor("#333333"))
            text_id.visibility = View.GONE
        }
    }

    /**
     * PostThread delivers the event on the thread that posted it, so the view changes in the
     * logout branch run there.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: ISDLEventBus) {
        // Unlike the logged-out branch of initView, this one leaves the name colour and the
        // membership badge as they were.
        if (messageEvent.type == "2") {//退出登录清除我的数据
            ico_logo.setImageResource(R.mipmap.ico_logomr)
            text_name.text = "点击登录"
            text_id.visibility = View.GONE
        } else {
            getUserInfo()//登录获取用户信息
        }
    }
    /**
     * Only an empty token counts as logged out here, whereas initView also treats the text "null"
     * as absent.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linear_top -> {
                // The else branch reads `bean`, which is assigned only after a fetch that returned
                // code "0"; until then a tap does nothing.
                if (SpUtil.get("token", "") == "") {
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else if (::bean.isInitialized) {
                    requireActivity().startActivity(
                        Intent(
                            activity,
                            PersonalInformation::class.java
                        ).putExtra("area", bean.area)
                            .putExtra("sex", bean.sex)
                            .putExtra("id", bean.bid).putExtra("cover", bean.cover)
                            .putExtra("nickname", bean.nickname)
                    )
                }
            }
            R.id.imag_vip -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    // Membership screen, opened with the badge image as the trigger.
                    requireActivity().startActivity(Intent(requireActivity(), MemberActivity::class.java))
                }
            }
            R.id.relative_gywm -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    requireActivity().startActivity(Intent(requireActivity(), AboutUs::class.java))
                }
            }
            R.id.relative_yhxy -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    requireActivity().startActivity(
                        Intent(
                            requireActivity(),
                            WebViewActivity::class.java
                        ).putExtra("title", "用户协议")
                            .putExtra("url", NetConst.YHXY)
                    )
                }
            }
            R.id.relative_fwtk -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    requireActivity().startActivity(
                        Intent(
                            requireActivity(),
                            WebViewActivity::class.java
                        ).putExtra("title", "隐私协议")
                            .putExtra("url", NetConst.YSXY)
                    )
                }
            }
            R.id.relative_zxkf -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    // Customer service opens through WeChatPayInstance rather than an activity of
                    // this app.
                    WeChatPayInstance.getInstance().openCustomerService(activity)
                }
            }
            R.id.relative_jbfk -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    requireActivity().startActivity(Intent(requireActivity(), ReportSuggestions::class.java))
                }
            }
            R.id.relative_shezhi -> {
                if (SpUtil.get("token", "") == "") {
                    ToastUtils.showToast("请先登录")
                    requireActivity().startActivity(Intent(activity, PasswordLogin::class.java))
                } else {
                    requireActivity().startActivity(Intent(requireActivity(), SetFocus::class.java))
                }
            }
            else -> {
            }
        }
    }
    //刷新数据的时候用。
   var handler: Handler = object : Handler() {
       // Codes: 1 shows the loaded profile, 2 shows `message` as a toast, 88 sends the user to log
       // in again, and 3 only closes the dialog. Every case closes the loading dialog that
       // getUserInfo opened.
       override fun handleMessage(msg: Message) {
           when (msg.what) {
               1 -> {
                   //设置用户名颜色
                   text_name.setTextColor(Color.parseColor("#ff4a2e72"))
                   text_id.visibility = View.VISIBLE
                   // If `cover` fails to load, the default logo is shown in its place. A fragment
                   // that has left its activity meanwhile loads no picture.
                   activity?.let {
                       Glide.with(it).load(bean.cover).error(R.mipmap.ico_logomr).into(ico_logo)
                   }
                   text_name.text = bean.nickname
                   text_id.text = "ID:" + bean.bid
                   // Maps `viptype` to the stored "ishy" flag and a badge: "common" gives "0" and
                   // the myjshy badge, "quarterly" gives "1" and santian, and any other value,
                   // null included, gives "1" and yongjiu.
                   if (bean.viptype == "common") {
                       SpUtil.put("ishy", "0")
                       imag_vip.setImageResource(R.mipmap.myjshy)
                   } else if (bean.viptype == "quarterly") {
                       SpUtil.put("ishy", "1")
                       imag_vip.setImageResource(R.mipmap.santian)
                   } else {
                       SpUtil.put("ishy", "1")
                       imag_vip.setImageResource(R.mipmap.yongjiu)
                   }
                   DialogUtils.hideLoadingDialog()
               }
               // Case 2 shows the `msg` text saved by `getUserInfo` for any code other than "0"
               // and "100", or the text of a failed request.
               2 -> {
                   DialogUtils.hideLoadingDialog()
                   ToastUtils.showToast(message)
               }
               88 -> {
                   DialogUtils.hideLoadingDialog()
                   // By now the callback has already stored an empty token, so later clicks see a
                   // logged-out user.
                   MyApplication.relogin()
               }
               3 ->{
                   DialogUtils.hideLoadingDialog()
               }
           }
       }
   }
    private fun getUserInfo() {
        // Opens the loading dialog. Each path that sends a handler message (1, 2 or 88) closes it
        // again in handleMessage.
        DialogUtils.showLoadingDialog(activity)
        // The token travels as a query parameter on the URL, even though the call below posts the
        // request.
        val url = NetConst.GETUSERINFO + "?token=" + SpUtil.get("token", "")
        // Logs only the base address, without the token.
        println("====>>获取个人信息url:" + NetConst.GETUSERINFO)
        Okhttp3Utils.getInstance().postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val json = StringEscapeUtils.unescapeJava(response.body!!.string())
                println("===>>获取个人信息返回参数：$json")
                try {
                    val jsonObject = JSONObject(json)
                    // Three outcomes: "0" loads the profile (what=1), "100" means the token is no
                    // longer accepted (what=88), and anything else shows the server's `msg`
                    // (what=2).
                    if (jsonObject.getString("code") == "0") {
                        // `data` is read as a string and parsed again into its own object before
                        // `userinfo` is taken from it.
                        val data = JSONObject(jsonObject.getString("data"))
                        bean = JsonUtil.parseJsonToBean(
                            data.getString("userinfo"),
                            MyUserInfo::class.java
                        )
                        val message = Message()
                        message.what = 1
                        handler.sendMessage(message)
                    } else if (jsonObject.getString("code") == "100") {
                        // Clears the stored token before the handler starts the relogin flow.
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
                        // Assigns the fragment's `message` field; from the next line on, the local
                        // `message` shadows it inside this block.
                        message = jsonObject.getString("msg")
                        val message = Message()
                        message.what = 2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    failed(call, null)
                }
            }
            override fun failed(call: Call?, e: IOException?) {
                // Sets the field before sending code 2, so the toast in the handler finds text to
                // show.
                message = NetConst.REQUEST_FAILED
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * onResume, onDestroyView and onPause only call super, so the profile is not refreshed when
     * the page comes back into view.
     */
    override fun onResume() {
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBus.getDefault().unregister(this)
    }
}
