/*
 * Shows a two-column grid of video templates fetched page by page from the server, plus two image
 * buttons that open other screens. initView wires the views and pull-up paging, then asks for page
 * 1 through getTemplates, which posts a JSON body with the saved token, the page size and pageNum.
 * The network callback parses the reply into homebean or message and posts a code to handler,
 * which is the only code here that touches the views. pageNum, homebean and message are shared
 * between the callback and the handler, so the handler reads whatever the latest reply stored.
 */
package com.quaratra.teacherassistant.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.adapter.HomeRcykAdapter
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.javabean.HomeSpBean
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.Utilities
import com.quaratra.teacherassistant.ui.activity.VideoGeneration
import com.quaratra.teacherassistant.ui.fragment.base.BaseFragment
import com.quaratra.teacherassistant.util.ClassicsFooter
import com.quaratra.teacherassistant.util.ClassicsHeader
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.JsonUtil
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.SpacesItemDecoration
import com.quaratra.teacherassistant.util.ToastUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class HomeFragment : BaseFragment(), View.OnClickListener {

    /**
     * The page the next request asks for, starting at 1. The load-more listener raises it and a
     * failed request lowers it again, never below 1.
     */
    private var pageNum = 1
    private lateinit var fbrefresh: SmartRefreshLayout
    private lateinit var clssheader: ClassicsHeader
    private lateinit var classicsfooter: ClassicsFooter
    private lateinit var list_view: RecyclerView
    private lateinit var adapter: HomeRcykAdapter
    /**
     * Holds only the items from the latest successful reply. Each reply replaces the list, and the
     * handler passes it to the adapter.
     */
    private lateinit var homebean: List<HomeSpBean>
    private lateinit var linear_zwsj: LinearLayout
    /**
     * Toast text for message code 2: either the server's msg field or NetConst.REQUEST_FAILED.
     */
    private lateinit var message: String
    private lateinit var imag_bainian: ImageView
    private lateinit var imag_zhufu: ImageView
    /**
     * Builds a new fragment rather than setting up this one. A null bundle leaves arguments unset.
     */
    fun newInstance(bundle: Bundle?): HomeFragment {
        val fragment = HomeFragment()
        if (bundle != null) {
            fragment.arguments = bundle
        }
        return fragment
    }

    override fun getContentViewId(): Int {
        return R.layout.fragment_home
    }



    override fun initView(savedInstanceState: Bundle?) {
        clssheader = ClassicsHeader(activity)
        classicsfooter = ClassicsFooter(activity)
        imag_bainian = rootView!!.findViewById(R.id.imag_bainian)
        imag_zhufu = rootView!!.findViewById(R.id.imag_zhufu)
        linear_zwsj = rootView!!.findViewById(R.id.linear_zwsj)
        fbrefresh = rootView!!.findViewById(R.id.fbrefresh)
        // Pull-down refresh is off and pull-up paging is on, so every page after the first comes
        // from the load-more listener.
        fbrefresh.setEnableRefresh(false)
        fbrefresh.setEnableLoadMore(true)
        fbrefresh.setOnRefreshListener { refreshLayout: RefreshLayout? ->
            pageNum = 1
            getTemplates()
        }
        // The page number is raised before the request, so the callback sees the page being
        // fetched. Before a first page has loaded there is nothing to append to, so page 1 is
        // asked for again.
        fbrefresh.setOnLoadMoreListener { refreshLayout: RefreshLayout? ->
            if (::adapter.isInitialized) pageNum++
            getTemplates()
        }
        list_view = rootView!!.findViewById(R.id.list_view)
        list_view.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // Setting this two-column manager replaces the vertical manager assigned above, so items
        // are laid out as a grid.
        val layoutManager = GridLayoutManager(context, 2)
        list_view.addItemDecoration(SpacesItemDecoration(30))
        //设置布局管理器
        list_view.setLayoutManager(layoutManager)
        imag_bainian.setOnClickListener(this)
        imag_zhufu.setOnClickListener(this)

        // This is the first load and pageNum is 1, so the reply builds the adapter.
        getTemplates()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing opens.
        when (v?.getId()) {
            R.id.imag_bainian -> startActivity(Intent(requireActivity(), VideoGeneration::class.java).putExtra("bgvideo_id",""))
            R.id.imag_zhufu -> startActivity(Intent(requireActivity(), Utilities::class.java).putExtra("template_type","aixwz"))
        }
    }

    /**
     * 获取老师首页视频模板接口
     */
    private fun getTemplates() {
        // Every branch of the handler hides this dialog. A failed request or a JSON error posts 2.
        DialogUtils.showLoadingDialog(requireActivity())
        val url = NetConst.HOMEDATAMB
        println("===>>获取首页视频模板url：$url")
        val json = JSONObject()
        try {
            json.put("token", SpUtil.get("token", ""))
            // pagesize is sent as a string while pageno is sent as a number. A JSONException here
            // is only logged, and the request still goes out with the fields already put.
            json.put("pagesize", "10")
            json.put("pageno", pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val canshu = json.toString()
        println("===>>获取首页视频模板参数：$canshu")
        Okhttp3Utils.getInstance().doPostJson(url, canshu, object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                // The body can be read only once. A JSON error below is routed to failed, so the
                // handler still hides the loading dialog.
                val strData = response.body!!.string()
                try {
                    println("===>>获取首页视频模板数据返回：$strData")
                    val jsonObject = JSONObject(strData)
                    // With code "0" and pageNum 1, the callback posts 1 and the list is rebuilt.
                    // With code "0" and pageNum 3, it posts 3 and the new page goes to the
                    // existing adapter.
                    if (jsonObject.getString("code") == "0") {
                        // data is read as text and parsed again before list is taken from it.
                        val js = JSONObject(jsonObject.getString("data"))
                        homebean = JsonUtil.parseJsonToList(js.getString("list"), object : TypeToken<MutableList<HomeSpBean>>() {}.type) as MutableList<HomeSpBean>
                        val msg = Message()
                        if (pageNum == 1) {
                            msg.what = 1
                        } else {
                            msg.what = 3
                        }
                        handler.sendMessage(msg)
                    } else if (jsonObject.getString("code") == "100") {
                        // Code "100" clears the saved token before the handler starts the login
                        // flow again.
                        SpUtil.put("token", "")
                        val msg = Message()
                        msg.what = 88
                        handler.sendMessage(msg)
                    } else {
                        message = jsonObject.getString("msg")
                        val msg = Message()
                        msg.what = 2
                        handler.sendMessage(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    failed(call, IOException(e))
                }
            }

            override fun failed(call: Call?, e: IOException) {
                // success also reaches this on a JSON error, so both failure paths show the same
                // toast.
                message = NetConst.REQUEST_FAILED
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * Network callbacks post here so view updates run on the Handler's thread. Codes: 1 first
     * page, 2 server error text or a failed request, 3 later page, 88 code "100" from the server.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    DialogUtils.hideLoadingDialog()
                    // An empty first page shows the placeholder and hides the refresh layout,
                    // which also leaves nothing to pull up for more.
                    if (homebean.isNotEmpty()) {
                        linear_zwsj.visibility = View.GONE
                        fbrefresh.visibility = View.VISIBLE
                        // Each arrival of page 1 creates a new adapter that replaces any earlier
                        // one.
                        adapter = HomeRcykAdapter(homebean, context)
                        list_view.adapter = adapter
                    } else {
                        linear_zwsj.visibility = View.VISIBLE
                        fbrefresh.visibility = View.GONE
                    }
                    DialogUtils.hideLoadingDialog()
                    // Both finish calls run because page 1 can come from a refresh or from a
                    // load-more made before any adapter existed.
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                }
                2 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                    // The page that did not come is asked for again by the next pull-up.
                    if (pageNum > 1) pageNum--
                    fbrefresh.finishLoadMore(false)
                }
                3 -> {
                    // pageNum only goes above 1 once the adapter exists, because the load-more
                    // listener raises it only then, so adapter is always set on this path.
                    adapter.setData(homebean)
                    DialogUtils.hideLoadingDialog()
                    fbrefresh.finishLoadMore()
                }
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    // The token was already cleared in the network callback before this message
                    // was posted.
                    MyApplication.relogin()
                }
            }
        }
    }

    /**
     * These lifecycle overrides only delegate to the base class. Nothing reloads on resume, so
     * templates are fetched once from initView and afterwards only by pull-up.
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
    }
}
