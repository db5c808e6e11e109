/*
 * Collects a category and the user's text, then asks SCZFY to write a blessing and shows the
 * answer in text_context. The chip grid is built from the blessing_types array. A chip choice
 * comes back as a UtilitiesEventBus event and is kept in category, so the screen stays registered
 * on EventBus from initView to onDestroy. The template_type sent along is whatever the intent
 * carries.
 */
package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.adapter.UtilitiesAdapter
import com.quaratra.teacherassistant.eventbus.UtilitiesEventBus
import com.quaratra.teacherassistant.javabean.UtilitiesPlBean1
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.ToastUtils

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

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
    /**
     * Empty until a chip is chosen, and each later choice replaces it. The send check treats the
     * empty string as no choice.
     */
    private var category = ""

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
        // Three chips per row.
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
                // The category is checked before the text, so with both missing only the category
                // prompt shows.
                if (category == "") {
                    ToastUtils.showToast("请选择祝福类型")
                } else if (edit_content.text.toString().trim() == "") {
                    ToastUtils.showToast("请输入祝福内容")
                } else {
                    writeBlessing()
                }
            }
        }
    }

    private fun writeBlessing() {
        val json = JSONObject()
        // A missing extra puts null, which org.json's put treats as removing the key, so
        // template_type is then not sent at all.
        json.put("template_type", intent.getStringExtra("template_type"))
        json.put("category", category)
        json.put("content", edit_content.text.toString().trim())
        postWithToken(NetConst.SCZFY, json) { data ->
            text_context.text = data.getString("content")
            text_context.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
