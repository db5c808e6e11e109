/*
 * Lets a signed-in user pick one gallery image, copy it to a cache file, upload it, and then
 * request a video built from the uploaded image and a background id passed in the launching
 * Intent. Tapping add or replace opens the picker with request 222, and onActivityResult copies
 * the picked image and calls uploadImage. The upload reply stores the returned URL in imgurl, and
 * the generate button calls generateVideo only when imgurl is set. Both network callbacks write
 * imgurl and message and then post a code to handler, which does every view change and hides the
 * loading dialog.
 */
package com.quaratra.teacherassistant.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile

import com.bumptech.glide.Glide
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.javabean.ZhizuoEventBus
import com.quaratra.teacherassistant.net.NetConst
import com.quaratra.teacherassistant.net.Okhttp3Utils
import com.quaratra.teacherassistant.ui.activity.base.BaseActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class VideoGeneration : BaseActivity() {

    /**
     * Server URL of the last uploaded image, set by the upload callback; the empty string means no
     * image, which blocks generation and is restored by delete.
     */
    private var imgurl = ""

    //图片附件返回
    private lateinit var imag_fh: ImageView

    //添加按钮隐藏
    private lateinit var linear_add: RelativeLayout

    //生成按钮
    private lateinit var text_sc: TextView

    //显示隐藏
    private lateinit var relative_yc: RelativeLayout

    //显示图片
    private lateinit var imag_url: ImageView

    //替换图片
    private lateinit var text_th: TextView

    //删除图片
    private lateinit var text_delect: TextView

    /**
     * Text shown by handler codes 2 and 5; each callback assigns it before posting those codes,
     * since reading a lateinit field before assignment throws.
     */
    private lateinit var message: String

    override fun getContentViewId(): Int {
        return R.layout.videogeneration
    }

    /**
     * Binds the views and routes each of their clicks to onClick; the activity is also registered
     * with MyApplication.
     */
    override fun initView(savedInstanceState: Bundle?) {
        MyApplication.addActivity(this)

        imag_fh = findViewById(R.id.imag_fh)
        linear_add = findViewById(R.id.linear_add)
        text_sc = findViewById(R.id.text_sc)
        relative_yc = findViewById(R.id.relative_yc)
        imag_url = findViewById(R.id.imag_url)
        text_th = findViewById(R.id.text_th)
        text_delect = findViewById(R.id.text_delect)

        imag_fh.setOnClickListener(this)
        text_th.setOnClickListener(this)
        linear_add.setOnClickListener(this)
        text_sc.setOnClickListener(this)
        text_delect.setOnClickListener(this)


    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }

            // Generation needs an uploaded image, so an empty imgurl only shows a toast.
            R.id.text_sc ->{
                if (imgurl == ""){
                    ToastUtils.showToast("请上传图片")
                    return
                }
                generateVideo()

            }

            R.id.linear_add -> {

                // Picking is allowed only with a stored token, because the upload sends that
                // token.
                val token = SpUtil.get("token", "")

                if (token == "") {
                    ToastUtils.showToast("请先登录")
                    return
                }

                // 创建一个Intent，使用 ACTION_PICK 动作
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                // Request code 222 must match the check in onActivityResult or the picked image is
                // ignored.
                startActivityForResult(intent, 222)
            }

            R.id.text_th -> {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                // 启动图片选择 Activity，请求代码为 222
                startActivityForResult(intent, 222)
            }

            R.id.text_delect ->{

                // Only the local state is reset: the preview hides, the add box returns and imgurl
                // is cleared, with no request sent.
                relative_yc.visibility = View.GONE
                linear_add.visibility = View.VISIBLE
                imgurl = ""

            }
        }
    }

    /**
     * The OkHttp callbacks post here so that views change only on the thread that built this
     * Handler. The codes are: 88 for token reset, 1 for upload done, 2 for a server message or a
     * failed request, 3 for generation accepted, and 5 for a code 20 reply.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                88 -> {
                    DialogUtils.hideLoadingDialog()
                    MyApplication.relogin()
                }

                1 -> {

                    // Glide loads the URL stored by the upload callback; the visibility swap that
                    // follows shows the preview in place of the add box.
                    Glide.with(this@VideoGeneration).load(imgurl)
                        .into(imag_url)

                    relative_yc.visibility = View.VISIBLE
                    linear_add.visibility = View.GONE
                    DialogUtils.hideLoadingDialog()

                }

                2 -> {

                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                }

                3 -> {
                    DialogUtils.hideLoadingDialog()
                    showDoneDialog()
                }

                5 -> {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast(message)
                    // Code 5 comes from a generation reply with code 20: the server text is shown,
                    // then MemberActivity opens.
                    startActivity(Intent(this@VideoGeneration, MemberActivity::class.java))
                }
            }
        }
    }

    //上传图片
    private fun uploadImage(filePath: String) {
        // The loading dialog shown here is hidden by whichever handler code the reply leads to,
        // including failure code 2.
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.ADDFJ
        println("===>>上传附件url：$url")
        println("===>>上传附件文件url：$filePath")
        Okhttp3Utils.getInstance()
            .doPostFileImag(url, filePath, SpUtil.get("token", ""), object : Okhttp3Utils.MyNetCall {
                @Throws(IOException::class)
                override fun success(call: Call?, response: Response) {
                    // The body can be read only once, so it is kept as a string; a null body
                    // throws on !!.
                    val string = response.body!!.string()

                    try {
                        println("===>>上传附件返回：$string")
                        val jsonObject = JSONObject(string)
                        // getString turns a numeric code into text as well, so 0 and "0" both
                        // match.
                        if (jsonObject.getString("code") == "0") {
                            // data is parsed again from its string form, so either a nested object
                            // or a JSON string holding one is accepted.
                            val jsonObject1 = JSONObject(jsonObject.getString("data"))
                            imgurl = jsonObject1.getString("fileurl")
                            val message = Message()
                            message.what = 1
                            handler.sendMessage(message)
                        } else if (jsonObject.getString("code") == "100") {
                            SpUtil.put("token", "")
                            val message = Message()
                            message.what = 88
                            handler.sendMessage(message)
                        } else {
                            // This assigns the field, because the local Message named message is
                            // declared only on the next line and shadows the name after that.
                            message = jsonObject.getString("msg")
                            val message = Message()
                            message.what = 2
                            handler.sendMessage(message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A malformed reply goes through failed, so the dialog is still hidden and
                        // the generic failure text shown.
                        failed(call, null)
                    }
                }

                override fun failed(call: Call?, e: IOException?) {
                    message = NetConst.REQUEST_FAILED
                    handler.sendEmptyMessage(2)
                }
            })

    }

    /**
     * Sends the token, the background id from the Intent and the uploaded image URL as one JSON
     * body.
     */
    private fun generateVideo() {
        DialogUtils.showLoadingDialog(this)
        val url = NetConst.SCSP
        println("===>>生成视频url：$url")
        val map = JSONObject()
        try {
            map.put("token", SpUtil.get("token", ""))
            // If the extra is missing, toString on null yields the text "null".
            map.put("bgvideo_id", intent.getStringExtra("bgvideo_id").toString())
            map.put("videoimg", imgurl)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Okhttp3Utils.getInstance().doPostJson(url, map.toString(), object : Okhttp3Utils.MyNetCall {
            @Throws(IOException::class)
            override fun success(call: Call?, response: Response) {
                val string = response.body!!.string()
                try {
                    println("===>>生成视频数据返回：$string")
                    val jsonObject = JSONObject(string)
                    if (jsonObject.getString("code") == "0") {

                        val message = Message()
                        message.what = 3

                        handler.sendMessage(message)
                    }else if (jsonObject.getString("code") == "20"){
                        message = jsonObject.getString("msg")
                        val message = Message()
                        message.what = 5
                        handler.sendMessage(message)
                    } else if (jsonObject.getString("code") == "100") {
                        // Code 100 clears the stored token before handler code 88 calls relogin,
                        // so a stale token is not reused.
                        SpUtil.put("token", "")
                        val message = Message()
                        message.what = 88
                        handler.sendMessage(message)
                    } else {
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
                message = NetConst.REQUEST_FAILED
                handler.sendEmptyMessage(2)
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a completed pick from request 222 is handled; a cancelled picker or a null data Uri
        // does nothing.
        if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
            // 获取返回的数据
            data?.data?.let { uri ->

                // 输出选中的文件信息
                val extension = getFileExtension(uri, this)

                // 转为文件
                val file = DocumentFile.fromSingleUri(this, uri)
                val fileName = file?.name
                Log.d("SelectedFile", "路径: $uri, 扩展名: ." + extension+",文件名："+fileName)

                // 创建一个临时文件
                val tempFile = File(cacheDir, "temp_image_${System.currentTimeMillis()}.${extension}")

                // 将选中的图片复制到临时文件
                try {
                    // A null stream is turned into an IOException so the catch block removes the
                    // empty temp file.
                    val inputStream = contentResolver.openInputStream(uri)
                        ?: throw IOException("Failed to open input stream")
                    val outputStream = FileOutputStream(tempFile)
                    // use closes both streams even when a read or write throws.
                    inputStream.use { input ->
                        outputStream.use { output ->
                            val buffer = ByteArray(1024)
                            // Copies in 1024-byte chunks until read returns -1; a 2500-byte image
                            // is written as 1024, 1024 and 452 bytes.
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) {
                                    break
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }

                    // 获取文件的绝对路径
                    val filePath = tempFile.absolutePath
                    println("获取文件路径-->$filePath")

                    // 使用文件路径进行上传
                    uploadImage(filePath)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // 删除临时文件
                    tempFile.delete()
                }
            }
        }
    }

    /**
     * The MIME type is tried first, so "image/jpeg" gives "jpg". Otherwise the extension comes
     * from the text after the last dot of the file name, so "/a/B.PNG" gives "png" and "/a/B"
     * gives "".
     */
    private fun getFileExtension(uri: Uri, context: Context): String? {
        // 尝试从 MIME 类型获取扩展名
        val mimeType = context.contentResolver.getType(uri)
        val extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        if (extensionFromMimeType != null) {
            return extensionFromMimeType
        }

        // 如果无法从 MIME 类型获取扩展名，尝试从 Uri 的路径获取
        val path = uri.path
        return if (path != null) {
            // 从路径获取扩展名
            path.substringAfterLast("/").substringAfterLast(".", "").lowercase()
        } else {
            // 如果以上方法都无法获取扩展名
            null
        }
    }

    /**
     * Built with setCancelable(false), so back or an outside tap cannot close it and one of its
     * two buttons must be used.
     */
    private fun showDoneDialog() {
        val dialog = AlertDialog.Builder(this@VideoGeneration).create()
        // show() comes before setContentView and the window changes below, so the dialog window
        // exists when they are applied.
        dialog.show()
        dialog.setCancelable(false)


        val view = View.inflate(this@VideoGeneration, R.layout.denglutk, null)
        // A transparent window background lets only the inflated layout's own background show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(view)
        // Clearing these flags lets views inside the dialog take focus and the soft keyboard.
        dialog.window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        dialog.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        // 获取 TextView 的点击事件
        val textFh: TextView = view.findViewById(R.id.text_fh)
        val textQw: TextView = view.findViewById(R.id.text_qw)

        // 设置取消按钮点击事件
        textFh.setOnClickListener {
            dialog.dismiss()
            // Closes the dialog and this screen together.
            finish()
        }

        // 设置充值按钮点击事件
        textQw.setOnClickListener {

            dialog.dismiss()
            // Closes the dialog and then calls MyApplication.finishActivities, in which this
            // activity was registered in initView.
            MyApplication.finishActivities()
            // The event is posted after dismissing and after MyApplication.finishActivities() runs.
            EventBus.getDefault().post(ZhizuoEventBus("1"))
        }

    }
}
