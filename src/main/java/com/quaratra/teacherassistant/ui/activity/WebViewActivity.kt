/*
 * Sets up the header and the WebView once in initView; the back image is the only click handled,
 * and it closes the screen.
 */
package com.quaratra.teacherassistant.ui.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity

/** A web page: the intent's "title" above the page at its "url". */
class WebViewActivity : BaseActivity() {
    private lateinit var imag_fh: ImageView
    private lateinit var text_title: TextView
    private lateinit var webview: WebView

    override fun getContentViewId(): Int {
        return R.layout.webviewactivity
    }

    override fun initView(savedInstanceState: Bundle?) {
        imag_fh = findViewById(R.id.imag_fh)
        text_title = findViewById(R.id.text_title)
        webview = findViewById(R.id.webview)
        imag_fh.setOnClickListener(this)
        text_title.text = intent.getStringExtra("title")
        // With a WebViewClient set, pages and the links inside them load in this WebView instead
        // of being handed to another app.
        webview.webViewClient = WebViewClient()
        // toString turns a missing url extra into the text "null", which is then loaded as the
        // url.
        webview.loadUrl(intent.getStringExtra("url").toString())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
        }
    }
}
