/*
 * Shows a message as a toast built from a custom layout and centred on screen, using the
 * application-wide context rather than a caller's context.
 */
package com.quaratra.teacherassistant.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication

/**
 * Suppresses the lint warning about inflating with a null root, which showToast does because a
 * toast view has no parent.
 */
@SuppressLint("InflateParams")
class ToastUtils {

    companion object {

        /**
         * Lets Java callers write ToastUtils.showToast(message) without going through Companion.
         */
        @JvmStatic
        fun showToast(message: String) {
            val inflater = MyApplication.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            //获得视图
            val contentView = inflater.inflate(R.layout.my_toast_show_view, null)
            //创建自定义Toast的对象
            val toast = Toast(MyApplication.context)

            //给Toast设置视图
            toast.view = contentView

            //找到文本显示的组件
            val textView = contentView.findViewById<TextView>(R.id.textItem)
            // The layout must contain a TextView with id textItem, otherwise this line throws.
            textView.text = message

            //设置显示的位置
            toast.setGravity(Gravity.CENTER, 0, 0)

            //显示Toast
            toast.show()
        }
    }

}
