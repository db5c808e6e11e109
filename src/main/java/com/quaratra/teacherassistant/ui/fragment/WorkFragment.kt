/*
 * Shows a two-tab paged list in one shared RecyclerView: a grid of works and a linear list of
 * blessings. Each tab is loaded ten items at a time by POSTing the token, page size and page
 * number as JSON. Pull-down, tab taps and refreshData reset pageNum to 1 and reload the current
 * tab, while pull-up raises it and fetches the next page. The network callbacks do not touch
 * views: they store the parsed page in bean or zfylist, or the error text in message, then post a
 * code to handler. Handler swaps the layout manager and adapter, shows the empty view, ends the
 * refresh animation and hides the loading dialog. A server code 100 clears the stored token and
 * sends the user to log in again.
 */
package com.quaratra.teacherassistant.ui.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.reflect.TypeToken
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.adapter.WorkAdapter
import com.quaratra.teacherassistant.adapter.WorkzfyAdapter
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.javabean.WorkBean
import com.quaratra.teacherassistant.javabean.WorkZfyBean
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
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Acts as its own click listener for the two tab headers, linear_gl and the create button. The
 * fields type and pageNum together decide which endpoint and which page every load asks for.
 */
class WorkFragment : BaseFragment(),View.OnClickListener {
    private lateinit var clssheader:ClassicsHeader
    private lateinit var classicsfooter:ClassicsFooter
    private lateinit var linear_zfsp:LinearLayout
    private lateinit var linear_zfy:LinearLayout
    private lateinit var linear_gl:LinearLayout
    private lateinit var text_zfsp:TextView
    private lateinit var imag_xhx:ImageView
    private lateinit var text_zfy:TextView
    private lateinit var imag_xhx1:ImageView
    private lateinit var text_ljsc:TextView
    private lateinit var fbrefresh:SmartRefreshLayout
    /**
     * 1-based page index. It is reset to 1 on refresh and tab switch, raised before each
     * load-more request once the tab's first page is in, and lowered again when that page fails,
     * so every request carries the page it wants.
     */
    private var pageNum = 1
    private lateinit var list_view:RecyclerView
    /**
     * Written by the network callbacks just before a message is posted, and read by handler. Each
     * holds only the latest page received, not the accumulated list.
     */
    lateinit var bean: WorkBean
    lateinit var zfylist: List<WorkZfyBean>
    private val gridLayoutManager: GridLayoutManager by lazy { // 使用lazy确保它只在第一次调用时初始化
        // COLUMN_COUNT is declared further down but is only read when this block first runs in
        // initView, after construction has already set it to 2.
        GridLayoutManager(context, COLUMN_COUNT)
    }
    private val linearLayoutManager: LinearLayoutManager by lazy { // 使用lazy确保它只在第一次调用时初始化
        LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }
    private val spacesItemDecoration: SpacesItemDecoration by lazy {
        SpacesItemDecoration(30)
    }
    /**
     * Built anew in handler for each first-page result of its tab. The load-more listener checks
     * isInitialized, so a pull-up before any first page has arrived keeps pageNum at 1.
     */
    private lateinit var adapter: WorkAdapter
    private lateinit var adapterzfy: WorkzfyAdapter
    private lateinit var linear_zwsj:LinearLayout
    private val COLUMN_COUNT = 2
    /**
     * "0" selects the works tab (grid, getWorks). Any other value selects the blessing
     * tab (linear list, getBlessings).
     */
    private var type:String = "0"
    /**
     * Holds the text that handler's case 2 shows as a toast. It is set to either the server's msg
     * or REQUEST_FAILED before code 2 is sent.
     */
    private lateinit var message:String

    /**
     * Returns a new fragment rather than configuring the receiver. A null bundle leaves arguments
     * unset.
     */
    fun newInstance(bundle: Bundle?): WorkFragment {
        val fragment = WorkFragment()
        if (bundle != null) {
            fragment.arguments = bundle
        }
        return fragment
    }

    override fun getContentViewId(): Int {
        return R.layout.fragment_work
    }
    /**
     * Binds the views and wires both refresh gestures. It installs the grid layout and spacing
     * once, then loads page 1 of the tab held in type, which is "0" on a fresh fragment.
     */
    override fun initView(savedInstanceState: Bundle?) {
        clssheader = ClassicsHeader(activity)
        classicsfooter = ClassicsFooter(activity)
        linear_zfsp = rootView!!.findViewById<LinearLayout>(R.id.linear_zfsp)
        linear_zfy = rootView!!.findViewById<LinearLayout>(R.id.linear_zfy)
        linear_gl = rootView!!.findViewById<LinearLayout>(R.id.linear_gl)
        text_zfsp = rootView!!.findViewById<TextView>(R.id.text_zfsp)
        imag_xhx = rootView!!.findViewById<ImageView>(R.id.imag_xhx)
        text_zfy = rootView!!.findViewById<TextView>(R.id.text_zfy)
        imag_xhx1 = rootView!!.findViewById<ImageView>(R.id.imag_xhx1)
        text_ljsc = rootView!!.findViewById<TextView>(R.id.text_ljsc)
        linear_zwsj = rootView!!.findViewById<LinearLayout>(R.id.linear_zwsj)
        fbrefresh = rootView!!.findViewById<SmartRefreshLayout>(R.id.fbrefresh)
        //开启刷新
        fbrefresh.setEnableRefresh(true)
        //开启加载
        fbrefresh.setEnableLoadMore(true)
        //下拉刷新
        fbrefresh.setOnRefreshListener {
            pageNum=1
            if (type.equals("0")){
                getWorks()
            }else{
                getBlessings()
            }

        }
        //上拉加载
        fbrefresh.setOnLoadMoreListener {
            // Incremented before the request, so a second pull-up asks for page 2. The handler
            // treats any page other than 1 as an append, so before the tab's first page has
            // loaded page 1 is asked for again.
            if (type.equals("0")){
                if (::adapter.isInitialized) pageNum = pageNum+1
                getWorks()
            }else{
                if (::adapterzfy.isInitialized) pageNum = pageNum+1
                getBlessings()
            }

        }
        list_view = rootView!!.findViewById<RecyclerView>(R.id.list_view)
        // The decoration stays attached when handler later switches between the grid and linear
        // managers, so both tabs share the same spacing.
        list_view.addItemDecoration(spacesItemDecoration)
        list_view.layoutManager = gridLayoutManager
        linear_zfsp.setOnClickListener(this)
        linear_zfy.setOnClickListener(this)
        linear_gl.setOnClickListener(this)
        text_ljsc.setOnClickListener(this)
        if (type.equals("0")){
            getWorks()
        }else{
            getBlessings()
        }
    }

    /**
     * Reloads the first page of whichever tab is active, like a pull-down but without the refresh
     * gesture. The response arrives as code 1 or 4, so the adapter is rebuilt.
     */
    fun refreshData(){
        pageNum= 1
        if (type.equals("0")){
            getWorks()
        }else{
            getBlessings()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linear_zfsp -> {
                type = "0"
                // The selected tab gets the darker text, its underline image and bold type, while
                // the other is dimmed and its underline hidden.
                text_zfsp.setTextColor(Color.parseColor("#111111"));
                text_zfy.setTextColor(Color.parseColor("#666666"));
                imag_xhx.visibility = View.VISIBLE
                imag_xhx1.visibility = View.INVISIBLE
                text_zfsp.typeface = text_zfsp.getTypeface()?.let { Typeface.create(it, Typeface.BOLD) }
                text_zfy.typeface = text_zfy.getTypeface()?.let { Typeface.create(it, Typeface.NORMAL) }
                // Resetting before the request makes the response come back as code 1, so a new
                // WorkAdapter replaces whatever adapter the blessing tab left on the shared list.
                pageNum = 1
                getWorks()
            }
            R.id.linear_zfy -> {
                type = "1"
                text_zfsp.setTextColor(Color.parseColor("#666666"));
                text_zfy.setTextColor(Color.parseColor("#111111"));
                imag_xhx.visibility = View.INVISIBLE
                imag_xhx1.visibility = View.VISIBLE
                text_zfy.typeface = text_zfsp.getTypeface()?.let { Typeface.create(it, Typeface.BOLD) }
                text_zfsp.typeface = text_zfy.getTypeface()?.let { Typeface.create(it, Typeface.NORMAL) }
                // As in the works branch, page 1 yields code 4, which installs the linear manager
                // and a new WorkzfyAdapter.
                pageNum = 1
                getBlessings()
            }
            R.id.linear_gl -> {

            }
            R.id.text_ljsc -> {
                // The create button follows the active tab: works open VideoGeneration with an
                // empty bgvideo_id, and any other tab opens Utilities with template_type "aixwz".
                if (type.equals("0")){
                    startActivity(
                        Intent(requireActivity(), VideoGeneration::class.java)
                            .putExtra("bgvideo_id","")
                    )
                }else{
                    startActivity(
                        Intent(requireActivity(), Utilities::class.java)
                            .putExtra("template_type","aixwz")
                    )
                }

            }

        }

    }
    private fun getWorks(){
        // Every handler branch this request can reach (1, 2, 3 or 88) hides this dialog again.
        DialogUtils.showLoadingDialog(requireActivity())
        val url = NetConst.GETCZLIST
        println("===>>获取作品模板url：$url")
        val params = JSONObject()
        try {
            params.put("token", SpUtil.get("token", ""))
            params.put("pagesize", "10")
            // pageno is read at call time. For example, after one pull-up on a loaded works tab
            // this sends pageno 2 with pagesize "10".
            params.put("pageno",  pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        println("===>>获取作品模板参数：$params")
        Okhttp3Utils.getInstance().doPostJson(url, params.toString(), object : Okhttp3Utils
        .MyNetCall{
            override fun success(call: Call?, response: Response) {
                val body = response.body!!.string();
                try {
                    println("===>>获取作品模板数据返回：$body")
                    val obj = JSONObject(body)
                    // A body without a code field throws JSONException, which is caught below and
                    // routed to failed.
                    if (obj.getString("code").equals("0")){
                        bean= JsonUtil.parseJsonToBean<WorkBean>(
                            obj.getString("data"),
                            WorkBean::class.java)
                        val message = Message()
                        // pageNum is read when the response arrives. A value of 1 gives code 1,
                        // which rebuilds the adapter. For example, pageNum 3 gives code 3, which
                        // calls setData on the existing adapter.
                        if (pageNum==1){
                            message.what=1
                        }else{
                            message.what=3
                        }
                        handler.sendMessage(message)
                    }else if (obj.getString("code").equals("100")){
                        //退出账号后续走
                        SpUtil.put("token","")
                        // The token is emptied before code 88 is posted, so the stored value is
                        // already blank when handler starts relogin.
                        val message = Message()
                        message.what=88
                        handler.sendMessage(message)
                    }else{
                        // Assigns the field, not the local declared on the next line. Handler's
                        // case 2 shows this server text.
                        message = obj.getString("msg")
                        val message = Message()
                        message.what=2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A JSONException, for example from a body without data, is reported like a
                    // network failure, with REQUEST_FAILED shown via code 2.
                    failed(call, null)
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // failed only sends a code, so message must be set first for case 2 to display it.
                // It is also reached from the catch above with a null exception.
                message = NetConst.REQUEST_FAILED
                handler.sendEmptyMessage(2)
            }
        })
    }

    private fun getBlessings(){
        DialogUtils.showLoadingDialog(requireActivity())
        val url = NetConst.ZUYLIST
        println("===>>获取祝福语url：$url")
        val params = JSONObject()
        try {
            params.put("token", SpUtil.get("token", ""))
            params.put("pagesize", "10")
            params.put("pageno",  pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        println("===>>获取祝福语参数：$params")
        Okhttp3Utils.getInstance().doPostJson(url, params.toString(), object : Okhttp3Utils
        .MyNetCall{
            override fun success(call: Call?, response: Response) {
                val body = response.body!!.string();
                try {
                    println("===>>获取祝福语数据返回：$body")
                    val obj = JSONObject(body)
                    if (obj.getString("code").equals("0")){
                        // Here data is an object whose list field holds the blessings. Unlike
                        // works, only that list is kept, not a wrapper bean.
                        val objdata =JSONObject( obj.getString("data"))
                        zfylist=JsonUtil.parseJsonToList(
                            objdata.getString("list"),
                            object : TypeToken<List<WorkZfyBean>>() {}.type
                        ) as MutableList<WorkZfyBean>
                        val message = Message()
                        // Uses the same first-page test as getWorks: code 4 rebuilds
                        // WorkzfyAdapter, and code 5 passes this page to the existing adapter.
                        if (pageNum==1){
                            message.what=4
                        }else{
                            message.what=5
                        }

                        handler.sendMessage(message)
                    }else if (obj.getString("code").equals("100")){
                        //退出账号后续走
                        SpUtil.put("token","")
                        val message = Message()
                        message.what=88
                        handler.sendMessage(message)
                    }
                    else{
                        // As in getWorks, this sets the field that case 2 displays.
                        message = obj.getString("msg")
                        val message = Message()
                        message.what=2
                        handler.sendMessage(message)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    failed(call, null)
                }
            }

            override fun failed(call: Call?, e: IOException?) {
                // Uses the same failure path as getWorks, sharing the message field and code 2.
                message = NetConst.REQUEST_FAILED
                handler.sendEmptyMessage(2)
            }
        })
    }

    /**
     * Responses are turned into Message codes so all view work happens in handleMessage, on the
     * looper of the thread that built this Handler. Codes: 1/3 works first/next page, 4/5 blessing
     * first/next page, 2 server message or a failed request, 88 token rejected.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1-> {
                    if (bean.list.isNotEmpty()){
                        // Set again because the blessing tab may have installed the linear manager
                        // on this shared RecyclerView.
                        list_view.setLayoutManager(gridLayoutManager)
                        linear_zwsj.visibility=View.GONE
                        fbrefresh.visibility=View.VISIBLE
                        adapter = WorkAdapter(bean.list,context)

                        //设置适配器
                        list_view.adapter = adapter
                    }else{
                        // An empty first page shows linear_zwsj and hides the whole refresh
                        // layout, including the list inside it.
                        linear_zwsj.visibility=View.VISIBLE
                        fbrefresh.visibility=View.GONE
                    }
                    DialogUtils.hideLoadingDialog()
                    fbrefresh.finishRefresh()
                    // Both finish calls are made because a first page can follow either a
                    // pull-down or a pull-up made before any adapter existed.
                    fbrefresh.finishLoadMore()
                }
                2 ->{
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                    // The page that did not come is asked for again by the next pull-up.
                    if (pageNum > 1) pageNum--
                    fbrefresh.finishRefresh(false)
                    fbrefresh.finishLoadMore(false)
                }
                3->{
                    // Code 3 answers a page above 1, which only a pull-up requests, so only the
                    // load-more state is finished here.
                    adapter.setData(bean.list)
                    DialogUtils.hideLoadingDialog()
                    fbrefresh.finishLoadMore()
                }
                4->{
                    // Mirrors case 1, using the linear manager and WorkzfyAdapter for the blessing
                    // list.
                    if (zfylist.isNotEmpty()){
                        list_view.setLayoutManager(linearLayoutManager)
                        linear_zwsj.visibility=View.GONE
                        fbrefresh.visibility=View.VISIBLE
                        adapterzfy = WorkzfyAdapter(zfylist,context)

                        //设置适配器
                        list_view.adapter = adapterzfy
                    }else{
                        linear_zwsj.visibility=View.VISIBLE
                        fbrefresh.visibility=View.GONE
                    }
                    DialogUtils.hideLoadingDialog()
                    fbrefresh.finishRefresh()
                    fbrefresh.finishLoadMore()
                }
                5->{
                    // Hands this page of blessings to the adapter built by the last code 4.
                    adapterzfy.setData(zfylist)
                    DialogUtils.hideLoadingDialog()
                    fbrefresh.finishLoadMore()
                }
                88->{
                    // The refresh and load-more animations are not finished on this path, only the
                    // dialog is hidden before relogin.
                    DialogUtils.hideLoadingDialog()
                    MyApplication.relogin()
                }

            }

        }
    }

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
