/*
 * Hosts the app's main screen: a bottom bar with three tabs (home, work, my) that swap fragments
 * inside fl_content, plus the startup flow of a notice dialog, a login prompt and a user-info
 * check. Tab taps go through onClick to initFragment, which hides every fragment already created
 * and then adds or shows the chosen one, so each fragment is built once and kept. getUserInfo
 * sends a network request, and its callback never touches views: it stores results in fields and
 * sends a code to handler, which sets the "ishy" preference, shows dialogs or asks for a new
 * login. EventBus events can also switch to the work tab or fetch the user info again.
 * setContentView must run before instantiation, which looks up the views and registers the bus;
 * onDestroy unregisters it.
 */
package com.quaratra.teacherassistant.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.app.AlertDialog

import androidx.annotation.RequiresApi
import androidx.fragment.app.FragmentTransaction

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.eventbus.ISDLEventBus
import com.quaratra.teacherassistant.javabean.MyUserInfo
import com.quaratra.teacherassistant.javabean.ZhizuoEventBus
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.base.PayActivity
import com.quaratra.teacherassistant.ui.fragment.HomeFragment
import com.quaratra.teacherassistant.ui.fragment.MyFragment
import com.quaratra.teacherassistant.ui.fragment.WorkFragment
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.JsonUtil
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
 * Overrides handler from PayActivity and uses the message field and the pay and bindPay members
 * that PayActivity supplies.
 */
class HomeActivity : PayActivity(), View.OnClickListener {

    /**
     * Each fragment is created lazily and stays null until its tab is first shown; after that the
     * same instance is hidden and shown again, not re-added.
     */
    private var homeFragment: HomeFragment? = null
    private var workFragment: WorkFragment? = null
    private var myFragment: MyFragment? = null

    private lateinit var linear_home: LinearLayout
    private lateinit var linear_work: LinearLayout
    private lateinit var linear_my: LinearLayout

    private lateinit var imag_home: ImageView
    private lateinit var imag_work: ImageView
    private lateinit var imag_my: ImageView

    private lateinit var text_home: TextView
    private lateinit var text_work: TextView
    private lateinit var text_my: TextView

    private lateinit var fl_content: FrameLayout

    /**
     * Set only in getUserInfo, just before what 1 is sent, and handler reads it only for what 1,
     * so it is always assigned by the time it is read.
     */
    private lateinit var bean: MyUserInfo

    /**
     * Handler() binds to the looper of the thread that builds the activity, which is the main
     * thread, so every branch can touch the UI. Codes: 1 means user info loaded, 88 means the
     * token was rejected, 2 means a server error whose text is in message, and 3 means payment
     * parameters are ready. Each branch hides the loading dialog.
     */
    @SuppressLint("HandlerLeak")
    override var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {//获取个人信息
                    // Maps viptype to the "ishy" flag. "common" stores "0" and offers membership,
                    // and "quarterly" stores "1" and still offers membership. Any other value
                    // stores "1" and shows no dialog.
                    if (bean.viptype == "common") {//普通会员
                        SpUtil.put("ishy", "0")
                        showMemberDialog()
                    } else if (bean.viptype == "quarterly") {//季度会员
                        SpUtil.put("ishy", "1")
                        showMemberDialog()
                    } else {
                        SpUtil.put("ishy", "1")
                    }
                    DialogUtils.hideLoadingDialog()
                }
                // getUserInfo has already cleared the stored token before sending 88, so after
                // relogin the startup check sees no token.
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.relogin()
                }
                //支付参数请求
                3 -> {
                    DialogUtils.hideLoadingDialog()
                    pay()
                }
                // The text comes from the response's "msg" field, which getUserInfo stores in
                // message before sending 2.
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }
            }
        }
    }

    /**
     * The layout flags let content draw under the status bar, and the colour "#00000000" has alpha
     * 0, so the bar is fully transparent.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置状态栏透明
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.parseColor("#00000000")
        // Must come before instantiation, whose findViewById calls need this layout.
        setContentView(R.layout.activity_main)
        //初始化控件
        instantiation()
        //微信支付注册
        WeChatPayInstance.getInstance().init(this, NetConst.WXAPPID)
    }

    /**
     * Pairs with the register call in instantiation, so the bus stops delivering events to an
     * activity that has been destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        //注销事件
        EventBus.getDefault().unregister(this)
    }

    /**
     * Order matters here. The bus is registered first, then the views are bound and wired, then
     * the home tab is selected, then the startup dialog is chosen. With isone "1" and no token,
     * the login dialog is shown. With isone "1" and a token, user info is fetched. With any other
     * isone value, the notice dialog is shown first.
     */
    fun instantiation() {
        //注册事件
        EventBus.getDefault().register(this)
        //微信支付注册
        WeChatPayInstance.getInstance().init(this, NetConst.WXAPPID)
        fl_content = findViewById(R.id.fl_content)
        linear_home = findViewById(R.id.linear_home)
        linear_work = findViewById(R.id.linear_work)
        linear_my = findViewById(R.id.linear_my)
        imag_home = findViewById(R.id.imag_home)
        imag_work = findViewById(R.id.imag_work)
        imag_my = findViewById(R.id.imag_my)
        text_home = findViewById(R.id.text_home)
        text_work = findViewById(R.id.text_work)
        text_my = findViewById(R.id.text_my)
        linear_home.setOnClickListener(this)
        linear_my.setOnClickListener(this)
        linear_work.setOnClickListener(this)
        // Goes through onClick, so the first screen is set up the same way as a tap on home:
        // HomeFragment is added and the home tab is highlighted.
        linear_home.performClick()
        if (SpUtil.get("isone", "") == "1") {//已提醒过
            if (SpUtil.get("token", "") == "") {//未登录
                showLoginDialog()
            } else {
                //查询个人信息
                getUserInfo()
            }
        } else { //第一次提醒
            showNoticeDialog()
        }
    }

    /**
     * PostThread runs this on whatever thread posted the event, so runOnUiThread moves the view
     * and fragment work to the main thread. The steps are the same as the work branch of onClick,
     * except that the switch commits at once.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: ZhizuoEventBus) {
        // 在UI线程中更新界面
            runOnUiThread {
            setWorkFragmentStatusBar()
            resetTabs()
                imag_work.setImageResource(R.mipmap.ico_tx)
                fl_content.setBackgroundColor(Color.parseColor("#111111"))
                text_work.setTextColor(Color.parseColor("#111111"))
            switchToWorkFragment()
            // switchToWorkFragment commits synchronously, so a fragment added by that call already
            // reports isAdded here and gets its refresh straight away.
            workFragment?.let { fragment ->
                if (fragment.isAdded) {
                    // 确保Fragment已经被添加到Activity中，然后调用刷新方法
                    fragment.refreshData()
                }
            }
        }
    }


    /**
     * Runs on the poster's thread, which is fine here because getUserInfo only starts a request,
     * and its results go through handler. Only type "1" does anything.
     */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: ISDLEventBus) {
        println("接收" + messageEvent.type)
        if (messageEvent.type == "1") {//登录完成退出充值用户信息
            getUserInfo()
        }
    }

    //首次安装提示
    private fun showNoticeDialog() {
        // The dialog is shown before setContentView so that its window exists and the custom
        // layout replaces the default one. It cannot be cancelled, so text_ok is the only way out.
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        dialog.setCancelable(false)
        val view = View.inflate(this, R.layout.twoshiyong, null)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        // Clearing these flags lets views inside the custom layout take focus and the soft
        // keyboard.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val text_ok = view.findViewById<TextView>(R.id.text_ok)
        text_ok.setOnClickListener {
            // Saving isone "1" first makes the next launch skip this notice. The login prompt then
            // follows straight away.
            SpUtil.put("isone", "1")
            dialog.dismiss()
            showLoginDialog()
        }
    }

    //会员开通弹框
    private fun showMemberDialog() {
        // Shown for the "common" and "quarterly" member types. It closes through imag_clear, or
        // through the callback passed to bindPay.
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        dialog.setCancelable(false)
        //填充布局
        val view = View.inflate(this, R.layout.membertk1, null)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val imag_clear = view.findViewById<ImageView>(R.id.imag_clear)//x
        imag_clear.setOnClickListener {  //关闭
            dialog.dismiss()
        }
        // bindPay gets the inflated view and a callback that dismisses this dialog.
        bindPay(view) { dialog.dismiss() }
    }

    //登录
    private fun showLoginDialog() {
        // Both buttons dismiss the dialog. Only imag_dl goes on to open PasswordLogin.
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        dialog.setCancelable(false)
        //填充布局
        val view = View.inflate(this, R.layout.denglutk1, null)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val imag_gb = view.findViewById<ImageView>(R.id.imag_gb)
        val imag_dl = view.findViewById<ImageView>(R.id.imag_dl)
        imag_gb.setOnClickListener {  //关闭
            dialog.dismiss()
        }
        imag_dl.setOnClickListener {//去登录
            dialog.dismiss()
            startActivity(Intent(this, PasswordLogin::class.java))
        }
    }

    /**
     * The token is appended as a query parameter even when it is empty. The outcome is reported
     * only through handler: code "0" sends 1, "100" sends 88, and any other code sends 2. A
     * JSONException is only printed and sends no message, and a failed request does nothing.
     */
    private fun getUserInfo() {//获取个人信息
        val url: String = NetConst.GETUSERINFO + "?token=" + SpUtil.get("token", "")
        // Logs only the base URL, so the token is not printed.
        println("====>>获取个人信息url:" + NetConst.GETUSERINFO)
        Okhttp3Utils.getInstance().postDataAsynToNet(url, object : Okhttp3Utils.MyNetCall {
            override fun success(call: Call, response: Response) {
                val string = StringEscapeUtils.unescapeJava(response.body!!.string())
                println("===>>获取个人信息返回参数：$string")
                try {
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {
                        val data = JSONObject(jsonObject.getString("data"))
                        // Assigned before the message is sent, so handler sees the new bean when
                        // it handles what 1.
                        bean = JsonUtil.parseJsonToBean(data.getString("userinfo"), MyUserInfo::class.java)
                        val message = Message()
                        message.what = 1
                        handler.sendMessage(message)
                    } else {
                        if (jsonObject.getString("code") == "100") {//token失效
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            // This sets the inherited message property. The local val on the next
                            // line shadows that name only from there on, and handler reads the
                            // property for code 2.
                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun failed(call: Call, e: IOException) {}
        })
    }

    /**
     * The second assignment replaces the first, so the final flags are LAYOUT_FULLSCREEN |
     * LIGHT_STATUS_BAR: dark icons on a transparent bar, without LAYOUT_STABLE. This matches the
     * work branch of onClick.
     */
    private fun setWorkFragmentStatusBar() {
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.parseColor("#00000000")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Does the same work as initFragment(1), but the commit runs at once and skips the state-saved
     * check. The posted block then redraws the container and runs any transactions still pending,
     * on a later pass of the main loop.
     */
    private fun switchToWorkFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        hideFragment(transaction)

        if (workFragment == null) {
            workFragment = WorkFragment().newInstance(null)
            transaction.add(R.id.fl_content, workFragment!!)
        } else {
            transaction.show(workFragment!!)
        }

        // 使用commitNowAllowingStateLoss确保即使在状态已保存后也能安全地提交
        transaction.commitNowAllowingStateLoss()
        // 提交后重绘布局并执行挂起的事务
        fl_content.post {
            fl_content.invalidate()
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Back sends the user to the launcher instead of finishing, and returning true consumes the
     * key, so this activity stays alive in the background.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val home = Intent(Intent.ACTION_MAIN)
            home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            home.addCategory(Intent.CATEGORY_HOME)
            startActivity(home)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Each branch sets the status bar, greys every tab, highlights its own tab and then switches
     * the fragment. Home keeps LAYOUT_STABLE with light icons, while work and my end with
     * LIGHT_STATUS_BAR. A null view matches no branch.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linear_home -> {
                val decorView = window.decorView
                val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                decorView.systemUiVisibility = option
                window.statusBarColor = Color.parseColor("#00000000")
                resetTabs()
                imag_home.setImageResource(R.mipmap.ico_home)
                fl_content.setBackgroundColor(Color.parseColor("#111111"))
                text_home.setTextColor(Color.parseColor("#111111"))
                initFragment(0)
            }
            R.id.linear_work -> {
                val decorView = window.decorView
                val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                decorView.systemUiVisibility = option
                window.statusBarColor = Color.parseColor("#00000000")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                resetTabs()
                imag_work.setImageResource(R.mipmap.ico_tx)
                fl_content.setBackgroundColor(Color.parseColor("#111111"))
                text_work.setTextColor(Color.parseColor("#111111"))
                initFragment(1)
            }
            R.id.linear_my -> {
                val decorView = window.decorView
                val option = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                decorView.systemUiVisibility = option
                window.statusBarColor = Color.parseColor("#00000000")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                resetTabs()
                imag_my.setImageResource(R.mipmap.ico_my)
                fl_content.setBackgroundColor(Color.parseColor("#111111"))
                text_my.setTextColor(Color.parseColor("#111111"))
                initFragment(2)
            }
        }
    }

    /**
     * 0：首页  1：编写   2: 我的
     */
    private fun initFragment(taskId: Int) {
        // Every created fragment is hidden first, then only the chosen one is added or shown. For
        // example, the first tap on work hides home and adds WorkFragment, and a later tap on home
        // hides both and shows home again. Any taskId other than 0–2 only hides, which leaves the
        // container empty. commit() schedules the change instead of running it at once.
        val transaction = supportFragmentManager.beginTransaction()
        hideFragment(transaction)
        when (taskId) {
            0 -> {
                if (homeFragment == null) {
                    homeFragment = HomeFragment().newInstance(null)
                    transaction.add(R.id.fl_content, homeFragment!!)
                } else {
                    transaction.show(homeFragment!!)
                }
            }
            1 -> {
                if (workFragment == null) {
                    workFragment = WorkFragment().newInstance(null)
                    transaction.add(R.id.fl_content, workFragment!!)
                } else {
                    transaction.show(workFragment!!)
                }
            }
            2 -> {
                if (myFragment == null) {
                    myFragment = MyFragment().newInstance(null)
                    transaction.add(R.id.fl_content, myFragment!!)
                } else {
                    transaction.show(myFragment!!)
                }
            }
        }
        transaction.commit()
    }

    /**
     * Null checks skip fragments that have never been created. Hiding keeps their state and views,
     * so switching back is cheap.
     */
    private fun hideFragment(transaction: FragmentTransaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment!!)
        }
        if (workFragment != null) {
            transaction.hide(workFragment!!)
        }
        if (myFragment != null) {
            transaction.hide(myFragment!!)
        }
    }

    /**
     * Puts all three tabs in the unselected state, with the grey "#999999" text and icon variants.
     * Callers then highlight one tab after this call.
     */
    private fun resetTabs() {
        imag_home.setImageResource(R.mipmap.ico_homeh)
        imag_work.setImageResource(R.mipmap.ico_txh)
        imag_my.setImageResource(R.mipmap.ico_myh)
        text_home.setTextColor(Color.parseColor("#999999"))
        text_work.setTextColor(Color.parseColor("#999999"))
        text_my.setTextColor(Color.parseColor("#999999"))
    }
}
