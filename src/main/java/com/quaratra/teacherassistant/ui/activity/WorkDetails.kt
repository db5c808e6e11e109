/*
 * Plays a video passed in by intent and offers two member-only buttons that save the file at
 * another intent URL into the device's DCIM/Camera album. The second button also opens another app
 * afterwards. initView binds the views, then playVideo builds an ExoPlayer, loads the "url" extra,
 * wires the tap and seek handlers and starts playback. The player listeners and handleScreenClick
 * each call the hide/showOnly helpers, so at most one overlay (play, replay or spinner) is visible
 * at a time, and isManualPause decides whether a paused video shows the play button. Downloads run
 * on a worker thread and report back through runOnUiThread.
 */
package com.quaratra.teacherassistant.ui.activity

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.ui.activity.base.BasebsActivity
import com.quaratra.teacherassistant.util.DialogUtils
import com.quaratra.teacherassistant.util.SpUtil
import com.quaratra.teacherassistant.util.ToastUtils

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The lifecycle callbacks drive the player: onPause pauses, onResume plays and onDestroy stops the
 * progress loop and releases the player.
 */
class WorkDetails : BasebsActivity(), View.OnClickListener {
    // 视频相关核心变量
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Built at most once by loadVideo and then handed to the player; isMediaSourceCreated guards
     * the rebuild.
     */
    private var mediaSource: MediaSource? = null
    private var isMediaSourceCreated = false
    private var isVideoPaused = false
    /**
     * Set to true only when the user pauses by tapping a playing video; every other path clears
     * it. While paused in STATE_READY it is the one thing that decides whether the play button
     * shows.
     */
    private var isManualPause = false
    /**
     * "1" means save only and "2" means save and then open another app. It is set by the button
     * before the download starts and read on the UI thread once the download ends.
     */
    private var type="1"
    /** Runs the progress bar's update loop on the main thread until the screen is destroyed. */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var imag_fh: ImageView
    private lateinit var text_zjsm: TextView
    private lateinit var imag_bc: ImageView
    private lateinit var imag_fdy: ImageView

    // 视频控件变量
    private lateinit var styledPlayerView: StyledPlayerView
    private lateinit var exoPlay: ImageView
    private lateinit var exoPause: ImageView
    private lateinit var exoReplay: ImageView
    private lateinit var loadingProgress: ProgressBar // 加载进度条
    /**
     * This bar is not bound to the player: updateProgressBar moves it and initVideoProgressBar
     * turns drags into seeks.
     */
    private lateinit var videoProgressBar: DefaultTimeBar

    override fun getContentViewId(): Int {
        return R.layout.workdetails
    }

    /**
     * Every view must be bound before hideAllControls and playVideo run, because both touch
     * lateinit views and would throw if those were still unassigned.
     */
    override fun initView(savedInstanceState: Bundle?) {
        MyApplication.addActivity(this)
        imag_fh = findViewById(R.id.imag_fh)
        text_zjsm = findViewById(R.id.text_zjsm)
        imag_bc = findViewById(R.id.imag_bc)
        imag_fdy = findViewById(R.id.imag_fdy)

        // 初始化视频控件
        styledPlayerView = findViewById(R.id.styledPlayerView)
        exoPlay = findViewById(R.id.exo_play)
        exoPause = findViewById(R.id.exo_pause)
        exoReplay = findViewById(R.id.exo_replay)
        loadingProgress = findViewById(R.id.loading_progress) // 初始化加载进度条
        videoProgressBar = findViewById(R.id.video_progress_bar)

        // 初始隐藏所有控件
        hideAllControls()

        // 重播按钮单独点击事件（区别于整个屏幕的重播）
        exoReplay.setOnClickListener { replayVideo() }
        imag_fh.setOnClickListener(this)
        imag_bc.setOnClickListener(this)
        imag_fdy.setOnClickListener(this)

        text_zjsm.text = intent.getStringExtra("prompt").toString()
        playVideo()

    }

    /**
     * The back icon closes the screen; the two download icons differ only in the type they set
     * before sharing the same member check and download.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> {
                finish()
            }

            R.id.imag_bc -> {
                type="1"
                // The gate blocks only the exact value "0"; any other stored value, including the
                // "" default when nothing is saved, lets the download go ahead.
                if (SpUtil.get("ishy","")=="0"){
                    ToastUtils.showToast("该功能只对会员公开，请充值会员")
                    startActivity(
                        Intent(
                            this@WorkDetails,
                            MemberActivity::class.java
                        )
                    )
                    return
                }
                // The file comes from the "xzurl" extra and is saved under the "title" extra as
                // its name.
                downloadFileToAlbum(this,intent.getStringExtra("xzurl").toString()
                    ,intent.getStringExtra("title").toString())
            }
            R.id.imag_fdy -> {
                type="2"
                if (SpUtil.get("ishy","")=="0"){
                    ToastUtils.showToast("该功能只对会员公开，请充值会员")
                    startActivity(
                        Intent(
                            this@WorkDetails,
                            MemberActivity::class.java
                        )
                    )
                    return
                }
                downloadFileToAlbum(this,intent.getStringExtra("xzurl").toString()
                    ,intent.getStringExtra("title").toString())
            }

        }
    }

    /**
     * Shows a loading dialog and fetches the URL with a GET that has 10 s connect and read
     * timeouts on a new thread. On HTTP 200 it streams the body into the album with the method for
     * this API level, then hides the dialog and toasts on the UI thread. The non-200 and exception
     * paths also hide the dialog, but only when context is an Activity, since runOnUiThread is
     * reached through that cast.
     */
    fun downloadFileToAlbum(context: Context, url: String?, fileName: String?) {
        // A null or empty URL or name stops here, before the dialog is shown, so there is nothing
        // to hide.
        if (url.isNullOrEmpty() || fileName.isNullOrEmpty()) {
            ToastUtils.showToast("下载参数不能为空")
            return
        }

        // 显示下载中dialog
        DialogUtils.showLoadingDialog(this)

        // Android forbids network I/O on the main thread, so the connection and copy run here.
        Thread {
            var inputStream: InputStream? = null
            var connection: HttpURLConnection? = null
            try {
                val urlObj = URL(url)
                connection = urlObj.openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.requestMethod = "GET"

                // Only 200 counts as success; any other code, such as 404 or 206, goes to the
                // failure toast.
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.inputStream
                    // From API 29 on, scoped storage means the file is inserted through
                    // MediaStore; below that it is written straight to a path on external storage.
                    val isSuccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        saveFileToAlbumAndroidQ(context, inputStream, fileName)
                    } else {
                        saveFileToAlbumBelowQ(context, inputStream, fileName)
                    }

                    (context as? Activity)?.runOnUiThread {
                        DialogUtils.hideLoadingDialog()
                        if (isSuccess) {
                            if (type=="1"){
                                ToastUtils.showToast("下载完成，已存入相册")
                            }else{
                                try {
                                    // The launch intent is looked up for this fixed package name;
                                    // a null result is treated as the app not being installed.
                                    val packageName = "com.ss.android.ugc.aweme"
                                    // 获取包管理器
                                    val packageManager = this.packageManager
                                    // 尝试获取抖音的启动意图
                                    val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(packageName)

                                    if (launchIntent != null) {
                                        // 配置意图，确保新任务启动
                                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        // 启动抖音
                                        startActivity(launchIntent)
                                    } else {
                                        // 如果无法获取启动意图（未安装抖音），提示用户
                                        ToastUtils.showToast("您还未安装抖音应用")
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    // 捕获其他异常（如权限问题）
                                    ToastUtils.showToast("跳转失败：${e.message}")
                                }
                            }
                        } else {
                            ToastUtils.showToast("下载失败")
                        }
                    }
                } else {
                    (context as? Activity)?.runOnUiThread {
                        DialogUtils.hideLoadingDialog()
                        ToastUtils.showToast("下载失败")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                (context as? Activity)?.runOnUiThread {
                    DialogUtils.hideLoadingDialog()
                    ToastUtils.showToast("下载异常：${e.message}")
                }
            } finally {
                // This runs on every path, so the stream is closed and the connection released
                // whether the save succeeded or not.
                inputStream?.close()
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Android Q+ 使用MediaStore API保存视频到相册
     */
    private fun saveFileToAlbumAndroidQ(context: Context, inputStream: InputStream, fileName: String): Boolean {
        // The URI is declared outside the try so the catch block can delete the row it created.
        var uri: Uri? = null
        return try {
            val contentValues = ContentValues().apply {
                // The name is stored exactly as given and the MIME type is always video/mp4,
                // whatever the downloaded bytes are.
                put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera/")
                // MediaStore dates are in seconds, so the milliseconds are divided by 1000:
                // 1_700_000_000_123 ms becomes 1_700_000_000.
                put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
                put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000)
            }

            val contentResolver = context.contentResolver
            // When insert returns null the method returns false before reading any of the stream.
            uri = contentResolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: return false

            contentResolver.openOutputStream(uri)?.use { outputStream ->
                inputStream.copyTo(outputStream)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            // A copy that broke off leaves no broken video behind in the album.
            uri?.let { context.contentResolver.delete(it, null, null) }
            false
        }
    }

    /**
     * Android Q以下使用传统文件流保存视频到相册
     */
    private fun saveFileToAlbumBelowQ(context: Context, inputStream: InputStream, fileName: String): Boolean {
        // The file is declared outside the try so the catch block can delete a partly written
        // copy.
        var file: File? = null
        return try {
            val albumDir = File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DCIM + "/Camera/")
            if (!albumDir.exists()) {
                // If the directory can't be made, createNewFile below throws and the method
                // returns false.
                albumDir.mkdirs()
            }

            file = File(albumDir, fileName)
            // A file already there with the same name is replaced rather than renamed.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()

            FileOutputStream(file).use { outputStream ->
                inputStream.copyTo(outputStream)
            }

            // The broadcast asks the media scanner to index the new file so that gallery apps list
            // it.
            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            scanIntent.data = Uri.fromFile(file)
            context.sendBroadcast(scanIntent)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            // A copy that broke off leaves no broken video behind in the album.
            file?.delete()
            false
        }
    }

    /**
     * Called once from initView. playWhenReady starts playback as soon as the source has buffered
     * 500 ms, as set in initExoPlayer's load control.
     */
    private fun playVideo() {
        // The player must exist first: loadVideo and initVideoProgressBar both do nothing
        // when exoPlayer is null.
        initExoPlayer()
        loadVideo()
        initVideoProgressBar()
        setVideoClickEvent()
        exoPlayer?.playWhenReady = true
    }

    /**
     * 初始化播放器并监听所有播放状态
     */
    private fun initExoPlayer() {
        // 缓冲策略：缩短起播缓冲时间
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                1_000,   // 最小缓冲 1 秒
                5_000,   // 最大缓冲 5 秒（省内存）
                500,     // 缓冲 0.5 秒就开始播放
                1_000    // 重新缓冲后缓冲 1 秒再播放
            )
            .build()

        // 绑定缓冲策略
        exoPlayer = SimpleExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()
        // Binding the player to the view gives it a surface to render into.
        styledPlayerView.player = exoPlayer

        // 创建音频属性
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA) // 媒体使用场景
            .setContentType(C.CONTENT_TYPE_MUSIC) // 音乐类型
            .build()

        // Passing false means the player neither requests nor reacts to audio focus.
        exoPlayer?.setAudioAttributes(audioAttributes, false)
        // Player volume runs from 0 to 1, so 1.0 is the player's own maximum; the device's volume
        // is left unchanged.
        exoPlayer?.volume = 1.0f // 强制音量最大

        // Both callbacks may fire for one change and each one redraws the overlay, so whichever
        // runs last decides what is shown.
        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                val isPlaying = exoPlayer?.isPlaying ?: false

                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // 缓冲：播放中隐藏按钮，否则显示转圈
                        isVideoPaused = !isPlaying
                        if (isPlaying) {
                            // 缓冲期间仍在播放，直接隐藏按钮
                            hideAllControls()
                        } else {
                            // 正常缓冲时，只显示转圈
                            showOnlyLoading()
                        }
                    }
                    Player.STATE_READY -> {
                        isVideoPaused = !isPlaying
                        if (isPlaying) {
                            // 正在播放：隐藏所有控件
                            hideAllControls()

                        } else {
                            // Example: after onPause, isManualPause is false, so a paused READY
                            // player shows no button; after a tap-pause it shows the play button.
                            if (isManualPause) {
                                // 手动暂停：显示播放按钮
                                showOnlyPlayBtn()
                            } else {
                                // 其他情况：隐藏所有控件
                                hideAllControls()
                            }
                        }
                    }
                    // pause() clears playWhenReady, so the video stays on its last frame until
                    // replayVideo or a tap sets it again.
                    Player.STATE_ENDED -> {
                        // 播放结束：显示重播按钮
                        isVideoPaused = true
                        isManualPause = false
                        showOnlyReplayBtn()
                        exoPlayer?.pause()
                    }
                    // The player is idle before prepare and after a playback error.
                    Player.STATE_IDLE -> {
                        // 空闲：隐藏所有控件
                        isVideoPaused = true
                        isManualPause = false
                        hideAllControls()
                    }
                }
            }

            // 播放/暂停切换时更新控制器显示和按钮
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The built-in controller of StyledPlayerView is shown while the video is not
                // playing and hidden while it plays.
                super.onIsPlayingChanged(isPlaying)
                // 播放状态变化时刷新控制器显示
                updateControllerVisibility()
                isVideoPaused = !isPlaying
                // The buffering check tells a stall apart from a pause, since isPlaying is false
                // in both.
                val isBuffering = exoPlayer?.playbackState == Player.STATE_BUFFERING

                if (isPlaying) {
                    // 播放：直接隐藏所有按钮
                    isManualPause = false
                    hideAllControls()
                } else {
                    // 暂停/加载中
                    if (isBuffering) {
                        // 加载中：显示转圈
                        showOnlyLoading()
                    } else {
                        // 手动暂停：显示播放按钮
                        hideAllControls()
                        // When paused and not buffering, the choice goes: a manual pause shows
                        // play, an ended video shows replay, and anything else shows nothing.
                        if (isManualPause) {
                            showOnlyPlayBtn()
                        } else{
                            if(exoPlayer?.playbackState == Player.STATE_ENDED){
                                // 播放结束：显示重播按钮
                                showOnlyReplayBtn()
                            }else {
                                hideAllControls()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * 加载传入地址的视频
     */
    private fun loadVideo() {
        // 1. 构建视频URI
        val videoUri = Uri.parse(intent.getStringExtra("url").toString())
        // 2. 数据源工厂
        val dataSourceFactory = DefaultDataSource.Factory(this)

        // 3. 创建媒体项和数据源
        val mediaItem = MediaItem.fromUri(videoUri)
        // ProgressiveMediaSource handles single-file media such as MP4 served over HTTP or from
        // local storage.
        if (!isMediaSourceCreated) {
            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
            isMediaSourceCreated = true
        }

        // 4. 加载媒体源（仅当未加载时）
        if (exoPlayer?.currentMediaItem == null) {
            mediaSource?.let {
                exoPlayer?.setMediaSource(it)
            }
            exoPlayer?.prepare()
        }
    }

    /**
     * 核心：玩抖音效果点击交互
     */
    private fun setVideoClickEvent() {
        // 单击事件（点暂停/播放）
        // 监听所有点击/触摸事件
        styledPlayerView.setOnTouchListener { _, event ->
            when (event.action) {
                // Only ACTION_UP counts as a tap. Other actions return false so the view still
                // receives them, and the true below consumes the UP.
                android.view.MotionEvent.ACTION_UP -> handleScreenClick()
                else -> return@setOnTouchListener false
            }
            true // 消费事件，防止冲突
        }
        // Because the touch listener consumes ACTION_UP, the view's own touch handling never sees
        // it, so this listener fires only through performClick, such as from accessibility
        // services.
        styledPlayerView.setOnClickListener { handleScreenClick() }
    }

    /**
     * 统一处理屏幕点击：播放/暂停/重播
     */
    private fun handleScreenClick() {
        // The branches are checked in order: ended, then buffering, then playing, then paused.
        // Example: a paused READY video falls to else and resumes.
        val player = exoPlayer ?: return

        when {
            player.playbackState == Player.STATE_ENDED -> {
                replayVideo()
            }
            // ExoPlayer reports isPlaying only in STATE_READY, so during buffering this check
            // passes and the tap sets playWhenReady.
            player.playbackState == Player.STATE_BUFFERING -> {
                if (!player.isPlaying) {
                    player.play()
                    isVideoPaused = false
                    isManualPause=false
                    hideAllControls()
                }
            }
            player.isPlaying -> {
                // 手动暂停：显示播放按钮
                player.pause()
                isVideoPaused = true
                isManualPause=true
                showOnlyPlayBtn()
            }
            else -> {
                // 手动播放：隐藏所有按钮
                player.play()
                isVideoPaused = false
                isManualPause=false
                hideAllControls()
            }
        }
    }

    /**
     * 隐藏所有播放/暂停/重播按钮和加载进度条
     */
    private fun hideAllControls() {
        // Each showOnly helper calls this first, which is what keeps a single overlay visible.
        exoPlay.visibility = View.GONE
        exoPause.visibility = View.GONE
        exoReplay.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * 仅显示播放按钮
     */
    private fun showOnlyPlayBtn() {
        hideAllControls()
        exoPlay.visibility = View.VISIBLE
    }

    /**
     * 隐藏所有控件（暂停按钮不显示）
     */
    private fun showOnlyPauseBtn() {
        hideAllControls()
    }

    /**
     * 仅显示重播按钮
     */
    private fun showOnlyReplayBtn() {
        hideAllControls()
        exoReplay.visibility = View.VISIBLE
    }

    /**
     * 仅显示加载进度条
     */
    private fun showOnlyLoading() {
        hideAllControls()
        loadingProgress.visibility = View.VISIBLE
    }

    /**
     * 重播视频
     */
    private fun replayVideo() {
        // seekTo(0) takes an ended player back to buffering or ready, and playWhenReady makes it
        // start again.
        exoPlayer?.apply {
            seekTo(0) // 回到开头
            playWhenReady = true // 自动播放
            isVideoPaused = false
            isManualPause=false
            hideAllControls()
        }
    }


    /**
     * Called from onIsPlayingChanged so that the built-in controller follows the playing state.
     */
    private fun updateControllerVisibility() {
        if (exoPlayer?.isPlaying == true) {
            styledPlayerView.hideController()
        } else {
            styledPlayerView.showController()
        }
    }

    /**
     * 初始化进度条
     */
    private fun initVideoProgressBar() {
        // The listener and runnable below capture this instance and keep using it.
        val player = exoPlayer ?: return

        // 1. 只监听拖动停止时的事件，拖动过程中不触发任何seek
        videoProgressBar.addListener(object : TimeBar.OnScrubListener {
            // Playback is paused for the drag; onScrubStop resumes it whether or not the drag was
            // cancelled.
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                // 拖动开始：暂停播放，避免干扰
                player.pause()
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                // 拖动过程中：不做任何seek操作
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                if (!canceled) {
                    // 仅当用户松开手指时，执行一次seek
                    player.seekTo(position)
                    player.play() // 拖动完成后自动播放
                } else {
                    player.play() // 取消拖动也自动播放
                }
            }
        })

        // 2. 定时更新进度条
        // Polls every 300 ms on the main thread and keeps posting itself until onDestroy; the bar
        // only moves while playing.
        handler.post(object : Runnable {
            override fun run() {
                // 判断播放器是否在播放，如果暂停则不更新进度条
                if (player.isPlaying) {
                    // 只有在播放的时候才更新进度条
                    if (player.playbackState != Player.STATE_ENDED) {
                        updateProgressBar()
                    }
                }
                // 无论是否播放，都继续循环（保持时间轮询，只是不更新UI）
                handler.postDelayed(this, 300)
            }
        })

    }

    /**
     * Copies the player's position, duration and buffered position in milliseconds onto the bar.
     * Example: at 15000 of 60000 ms the thumb sits a quarter of the way along.
     */
    fun updateProgressBar() {
        val player = exoPlayer ?: return
        val currentPosition = player.currentPosition
        val duration = player.duration
        val bufferedPosition = player.bufferedPosition

        // Duration is C.TIME_UNSET, a negative value, until the media length is known, so the bar
        // isn't touched before then.
        if (duration > 0) {
            videoProgressBar.setPosition(currentPosition)
            videoProgressBar.setDuration(duration)
            videoProgressBar.setBufferedPosition(bufferedPosition)
        }
    }


    /**
     * Clearing isManualPause and hiding the overlay means coming back shows no play button.
     */
    override fun onPause() {
        super.onPause()
        exoPlayer?.pause()

        isVideoPaused = true
        isManualPause=false
        hideAllControls()
    }

    /**
     * Playback resumes on every return, even for a video the user had paused. On first launch this
     * follows initView, where playWhenReady is already true.
     */
    override fun onResume() {
        super.onResume()
        exoPlayer?.play()
        isVideoPaused = false
        isManualPause=false
    }

    /**
     * Removing the callbacks ends the 300 ms loop that would otherwise keep running. The player is
     * set to null after release so that later null checks return early.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        exoPlayer?.release() // 释放播放资源
        exoPlayer = null
        EventBus.getDefault().unregister(this)
    }

    private fun hidePlayIconsDelayed() {
    }


}
