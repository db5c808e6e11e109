/*
 * Puts PayActivity's purchase views on a plain layout by passing bindPay the whole window and an
 * empty block. Its own handler maps message codes to actions: 3 starts pay, 2 toasts message, and
 * 88 sends the user to log in again.
 */
package com.quaratra.teacherassistant.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.ui.activity.base.PayActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.ToastUtils

/** The membership page: the same choice, tick and purchase as HomeActivity's membership dialog. */
class MemberActivity : PayActivity() {

    @SuppressLint("HandlerLeak")
    override var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // The loading dialog is hidden for every code, including codes the when does not
            // match.
            DialogUtils.hideLoadingDialog()
            when (msg.what) {
                3 -> pay()
                2 -> ToastUtils.showToast(message)
                88 -> MyApplication.relogin()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.memberactivity)
        findViewById<View>(R.id.imag_clear).setOnClickListener { finish() }
        // The window's decor view is the root passed, so bindPay can reach views anywhere in the
        // layout.
        bindPay(window.decorView) {}
    }
}
