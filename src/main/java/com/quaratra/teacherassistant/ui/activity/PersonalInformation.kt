/*
 * Shows the profile values passed in the intent and edits them through dialogs. The sex and city
 * lists are built from string arrays, and the nickname dialog checks its text before saving. A
 * list choice arrives as a CityEventBus event, while the nickname comes straight from the OK
 * button. Both go through update, which posts one field to UPDATEUSER. The server's answer, not
 * the input, refreshes the three text views, closes the open dialog and posts ISDLEventBus "3".
 * The screen is registered on EventBus from initView to onDestroy.
 */
package com.quaratra.teacherassistant.ui.activity

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.adapter.CityAdapter
import com.quaratra.teacherassistant.adapter.PersonalAdapter
import com.quaratra.teacherassistant.eventbus.CityEventBus
import com.quaratra.teacherassistant.eventbus.ISDLEventBus
import com.quaratra.teacherassistant.javabean.PersonaalBean
import com.quaratra.teacherassistant.javabean.PersonalCityBean
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.RoundImageView
import com.quaratra.teacherassistant.util.ToastUtils

import de.greenrobot.event.EventBus
import de.greenrobot.event.Subscribe
import de.greenrobot.event.ThreadMode

import org.json.JSONObject

/**
 * The user's profile from MyFragment's extras: sex, city and nickname are changed here and saved
 * on the server.
 */
class PersonalInformation : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var ico_logo: RoundImageView
    private lateinit var text_name: TextView
    private lateinit var text_id: TextView
    private lateinit var text_sex: TextView
    private lateinit var text_city: TextView
    private lateinit var linear_niname: LinearLayout
    private lateinit var linear_sex: LinearLayout
    private lateinit var linear_city: LinearLayout
    /**
     * Set by each openDialog call to the newest dialog, and null until the first one opens. update
     * and the cancel button dismiss whichever dialog it holds.
     */
    private var dialog: AlertDialog? = null

    override fun getContentViewId(): Int {
        return R.layout.personalinformation
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Registered before any list can post a choice and unregistered in onDestroy, so choices
        // reach this screen only while it exists.
        EventBus.getDefault().register(this)
        imag_fh = findViewById(R.id.imag_fh)
        ico_logo = findViewById(R.id.ico_logo)
        text_name = findViewById(R.id.text_name)
        text_id = findViewById(R.id.text_id)
        text_sex = findViewById(R.id.text_sex)
        text_city = findViewById(R.id.text_city)
        linear_niname = findViewById(R.id.linear_niname)
        linear_sex = findViewById(R.id.linear_sex)
        linear_city = findViewById(R.id.linear_city)
        imag_fh.setOnClickListener(this)
        linear_niname.setOnClickListener(this)
        linear_sex.setOnClickListener(this)
        linear_city.setOnClickListener(this)
        // A missing cover extra or a failed load falls back to ico_logomr.
        Glide.with(this).load(intent.getStringExtra("cover")).error(R.mipmap.ico_logomr).into(ico_logo)
        text_name.text = intent.getStringExtra("nickname")
        text_id.text = intent.getStringExtra("id")
        text_sex.text = intent.getStringExtra("sex")
        text_city.text = intent.getStringExtra("area")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            R.id.linear_sex -> {
                val list = openDialog(R.layout.updatesex).findViewById<RecyclerView>(R.id.list_view)
                list.layoutManager = LinearLayoutManager(this)
                // Each name of the sexes array becomes a PersonaalBean with isxz false, so no row
                // starts chosen.
                list.adapter = PersonalAdapter(resources.getStringArray(R.array.sexes).map { PersonaalBean(it) }, this)
            }
            R.id.linear_city -> {
                val list = openDialog(R.layout.updatecity).findViewById<RecyclerView>(R.id.list_viewcity)
                list.layoutManager = LinearLayoutManager(this)
                // Holds the previous entry's initial, so isxs is true only on the first city of
                // each run of equal initials.
                var letter = ""
                list.adapter = CityAdapter(resources.getStringArray(R.array.cities).map {
                    // Each entry is "initial:name". For example, "X:a", "X:b" then "Y:c" give isxs
                    // true, false, true. An entry with no colon throws while destructuring; extra
                    // parts after a second colon are ignored.
                    val (szm, name) = it.split(":")
                    PersonalCityBean(name, szm, szm != letter).also { letter = szm }
                }, this)
            }
            R.id.linear_niname -> {
                val view = openDialog(R.layout.nicename_dialog)
                val edit_name = view.findViewById<EditText>(R.id.edit_name)
                // Starts from the name on screen, which after a save is the server's value.
                edit_name.setText(text_name.text)
                // Cancel only closes the dialog; nothing is sent.
                view.findViewById<TextView>(R.id.text_qx).setOnClickListener { dialog?.dismiss() }
                view.findViewById<TextView>(R.id.text_ok).setOnClickListener {
                    // Whitespace-only input shows a prompt and leaves the dialog open. Otherwise
                    // the trimmed text is what gets saved.
                    if (edit_name.text.toString().trim() == "") {
                        ToastUtils.showToast("请输入昵称")
                    } else {
                        update("nickname", edit_name.text.toString().trim())
                    }
                }
            }
        }
    }

    private fun openDialog(layout: Int): View {
        // show() comes before setContentView because AlertDialog installs its own content when it
        // is first created, which would replace a view set earlier.
        val dialog = AlertDialog.Builder(this).create()
        this.dialog = dialog
        dialog.show()
        val view = View.inflate(this, layout, null)
        // Makes the window background transparent, so only the inflated layout's own shape shows.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        // The dialog was built with no input view, so its window keeps flags that block the soft
        // keyboard. Clearing them lets the nickname EditText take focus and type.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        return view
    }

    /** A choice in the sex ("1") or city ("2") list, posted by its adapter on the main thread. */
    @Subscribe(threadMode = ThreadMode.PostThread)
    fun getmessage(messageEvent: CityEventBus) {
        // Type "1" saves sex; any other type, not only "2", saves area.
        update(if (messageEvent.type == "1") "sex" else "area", messageEvent.name)
    }

    /** Saves one field of the profile on the server. */
    private fun update(field: String, value: String) {
        val json = JSONObject()
        json.put(field, value)
        // Only code "0" reaches this block. On any other answer the dialog stays open and the
        // views keep their old text.
        postWithToken(NetConst.UPDATEUSER, json) { data ->
            val user = data.getJSONObject("userinfo")
            // All three views take the server's userinfo, so saving one field also shows whatever
            // the server now holds for the other two.
            text_name.text = user.getString("nickname")
            text_sex.text = user.getString("sex")
            text_city.text = user.getString("area")
            dialog?.dismiss()
            EventBus.getDefault().post(ISDLEventBus("3"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
