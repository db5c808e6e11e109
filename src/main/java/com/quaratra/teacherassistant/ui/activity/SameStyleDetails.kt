/*
 * Plays one MP4 from the intent's "url" extra in an ExoPlayer with custom overlays for play,
 * replay, loading and a time bar. It also shows the "prompt" extra as text and has two buttons:
 * one closes the screen, the other opens VideoGeneration with the "bgvideo_id" extra. initView
 * binds the views and then calls playVideo, which builds the player, sets its media once, attaches
 * the scrub listener and a once-a-second progress loop, wires taps, and starts playback. The
 * player listener, the tap handler, replayVideo and the lifecycle callbacks all share
 * isVideoPaused and isManualPause. Each of them ends in a show/hide helper that first hides all
 * four overlays, so at most one of them is visible. onDestroy stops the loop and releases the
 * player, and methods that read exoPlayer afterwards skip their work.
 */
package com.quaratra.teacherassistant.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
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
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.quaratra.teacherassistant.R
import com.quaratra.teacherassistant.app.MyApplication
import com.quaratra.teacherassistant.ui.activity.base.BasebsActivity

import de.greenrobot.event.EventBus

class SameStyleDetails : BasebsActivity(), View.OnClickListener {
    private lateinit var imag_fh: ImageView
    private lateinit var text_zjsm: TextView
    private lateinit var imag_bc: ImageView

    private lateinit var styledPlayerView: StyledPlayerView
    // 自定义播放按钮与加载进度
    private lateinit var exoPlay: ImageView
    private lateinit var exoPause: ImageView
    private lateinit var exoReplay: ImageView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var videoProgressBar: DefaultTimeBar
    private var exoPlayer: SimpleExoPlayer? = null

    private var isVideoPaused = false // 默认开始播放，所以是false
    /**
     * True only after handleScreenClick pauses a playing video; every other path resets it to
     * false. It decides whether a paused READY state shows the play button or shows nothing.
     */
    private var isManualPause = false  // 是否手动点击暂停导致的
    /**
     * Guards mediaSource so that loadVideo builds it only on the first call; from then on
     * mediaSource is non-null.
     */
    private var isMediaSourceCreated = false
    private var mediaSource: MediaSource? = null
    /** Runs the progress bar's update loop on the main thread until the screen is destroyed. */
    private val handler = Handler(Looper.getMainLooper())
    override fun getContentViewId(): Int {
        return R.layout.samestyledetails
    }

    /**
     * Views must be bound before hideAllControls and playVideo, because both touch the lateinit
     * fields and would throw if they were still unset.
     */
    override fun initView(savedInstanceState: Bundle?) {
        MyApplication.addActivity(this)

        imag_fh = findViewById(R.id.imag_fh)
        text_zjsm = findViewById(R.id.text_zjsm)
        imag_bc = findViewById(R.id.imag_bc)
        styledPlayerView = findViewById(R.id.styledPlayerView)
        exoPlay = findViewById(R.id.exo_play)
        exoPause = findViewById(R.id.exo_pause)
        exoReplay = findViewById(R.id.exo_replay)
        loadingProgress = findViewById(R.id.loading_progress)
        videoProgressBar = findViewById(R.id.video_progress_bar)

        hideAllControls()
        exoReplay.setOnClickListener { replayVideo() }

        imag_fh.setOnClickListener(this)
        imag_bc.setOnClickListener(this)

        // A missing extra is turned into the text "null" by Kotlin's nullable toString, so that
        // word is shown instead of an empty label.
        text_zjsm.setText(intent.getStringExtra("prompt").toString())

        playVideo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imag_fh -> finish()
            // As with "prompt", a missing "bgvideo_id" is passed on as the string "null".
            R.id.imag_bc -> startActivity(Intent(this,VideoGeneration::class.java).putExtra("bgvideo_id",intent.getStringExtra("bgvideo_id").toString()))
        }
    }

    /**
     * The order matters: the player must exist before loadVideo and initVideoProgressBar use it,
     * and playWhenReady is set last, once the source is prepared.
     */
    private fun playVideo() {
        // 1. 初始化 ExoPlayer
        initExoPlayer()
        // 2. 加载 MP4 视频资源
        loadVideo()
        // 初始化自定义进度条
        initVideoProgressBar()
        // 视频区域点击：播放/暂停切换
        setVideoClickEvent()
        // 3. 开始播放
        exoPlayer?.playWhenReady = true
    }

    /**
     * 初始化 ExoPlayer
     */
    private fun initExoPlayer() {
        // 基于LoadControl配置缓冲区（参数为毫秒）
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                1000,  // 最小缓冲时长（预加载至少1秒）
                5000,  // 最大缓冲上限（最多缓存5秒，控制内存占用）
                500,   // 首次加载流畅阈值（加载0.5秒即可播放）
                1000   // 重新缓冲后阈值（缓冲1秒即可继续）
            )
            .build()
        // SimpleExoPlayer构造时传入自定义LoadControl（生效预缓冲配置）
        exoPlayer = SimpleExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()

        // 绑定 StyledPlayerView
        styledPlayerView.player = exoPlayer

        // 设置播放音频属性
        val audioAttributes = AudioAttributes.Builder()
            // 音频用途：普通媒体播放（如视频、音乐）
            .setUsage(C.USAGE_MEDIA)
            // 音频类型：音乐
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // 将音频属性同步给播放器（第二个参数：是否处理音频焦点，false为不处理）
        exoPlayer?.setAudioAttributes(audioAttributes, false)
        // 配置播放器音量（范围0=静音~1=最大音量）
        exoPlayer?.volume = 1.0f
        // 添加播放状态监听
        exoPlayer?.addListener(object : Player.Listener {
            // Overlay choice by state. For example, the first READY before play has isPlaying
            // false and isManualPause false, so nothing shows. READY after a user pause shows the
            // play button. BUFFERING shows the loading circle.
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                // Read from the player, not passed in. In READY it is true only when playWhenReady
                // is set and nothing suppresses playback.
                val isPlaying = exoPlayer?.isPlaying ?: false
                when (playbackState) {
                    Player.STATE_IDLE -> {  // 初始状态：隐藏所有
                        isVideoPaused = true
                        isManualPause = false  // 默认不算手动（直到用户点击）
                        hideAllControls()
                    }
                    Player.STATE_BUFFERING -> {
                        isVideoPaused = !isPlaying
                        if (isPlaying) {
                            // 正在播放：隐藏所有
                            hideAllControls()
                        } else {
                            // 显示缓冲进度圈
                            showOnlyLoading()
                        }
                    }
                    Player.STATE_READY -> {
                        isVideoPaused = !isPlaying
                        if (isPlaying) {
                            // isVideoPaused == false
                            hideAllControls()
                        } else {
                            // isVideoPaused == true
                            if (isManualPause) {
                                // 手动暂停：只显示播放按钮（无额外）
                                showOnlyPlayBtn()
                            } else {
                                // 自动暂停：隐藏所有（第一次状态）
                                hideAllControls()
                            }
                        }
                    }
                    // pause() clears playWhenReady, so the player stays stopped at the end until
                    // replayVideo or a tap sets it again.
                    Player.STATE_ENDED -> {
                        isVideoPaused = true
                        isManualPause = false  // 播放结束不算手动
                        // 结束后：只显示重播按钮
                        showOnlyReplayBtn()
                        // 额外确保暂停播放器
                        exoPlayer?.pause()
                    }
                }
            }
            // Fires alongside onPlaybackStateChanged, and whichever callback runs last decides the
            // overlays. When the video ends, isPlaying goes false with isManualPause false and the
            // state is ENDED, so the replay button shows.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                updateControllerVisibility()
                isVideoPaused = !isPlaying
                // 判断是否为缓冲导致的暂停（非手动）
                val isBuffering = (exoPlayer?.playbackState == Player.STATE_BUFFERING)
                if (isPlaying) {
                    // 播放中：重置手动，隐藏所有
                    isManualPause = false
                    hideAllControls()
                } else {
                    // 暂停中：判断显示
                    if (isBuffering) {
                        // 缓冲暂停：只显示加载圈，无按钮
                        showOnlyLoading()
                    } else {
                        // 非缓冲暂停（手动或结束）
                        hideAllControls()  // 先全隐藏（清破旧状态）
                        // The checks run in priority order: a user pause wins over the ended
                        // state, and any other stop leaves everything hidden.
                        if (isManualPause) {
                            // 手动暂停：显示超大播放按钮
                            showOnlyPlayBtn()
                        } else if (exoPlayer?.playbackState == Player.STATE_ENDED) {
                            // 结束后：只显示重播按钮（隐藏暂停按钮）
                            showOnlyReplayBtn()
                        } else {
                            // 自动暂停：保持隐藏（第一次状态）
                            hideAllControls()
                        }
                    }
                }

            }
        })
    }

    /**
     * 加载 intent 中 url 指向的视频（媒体源只创建一次）
     */
    private fun loadVideo() {
      // A missing "url" extra is parsed as the string "null".
      var uri =   Uri.parse(intent.getStringExtra("url").toString())

        // DefaultDataSource handles local file, asset, content and http(s) URIs alike.
        val dataSourceFactory: DataSource.Factory = DefaultDataSource.Factory(this)
        val mediaItem = MediaItem.fromUri(uri)
        // 缓存MediaSource，避免重复创建
        if (!isMediaSourceCreated) {
            mediaSource= ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaItem)
            isMediaSourceCreated = true
        }

        // 只在未设置媒体时设置并准备
        if (exoPlayer?.currentMediaItem == null) {
            // The !! holds because the block above has set mediaSource on this call or on an
            // earlier one.
            exoPlayer?.setMediaSource(mediaSource!!)
            exoPlayer?.prepare()
        }
    }

    /**
     * 设置视频点击事件（播放/暂停切换）
     */
    private fun setVideoClickEvent() {
        // 使用 OnTouchListener，仅在抬手时处理点击
        styledPlayerView.setOnTouchListener { _, event ->
            when (event.action) {
                // Every finger lift toggles playback, whatever movement came before it.
                MotionEvent.ACTION_UP -> { // 仅在抬手时触发
                    handleScreenClick()
                    true // 消耗事件
                }
                else -> false // 其他事件不处理
            }
        }
        styledPlayerView.setOnClickListener {
            handleScreenClick()
        }
    }

    /**
     * 处理屏幕点击
     */
    private fun handleScreenClick() {
        // The priority is: an ended video replays, a buffering one resumes, and otherwise the tap
        // toggles. For example, a tap while playing pauses and shows the play button; the next tap
        // plays and hides it.
        val player = exoPlayer ?: return
        if (player.playbackState == Player.STATE_ENDED) {
            replayVideo()
            return
        }
        if (player.playbackState == Player.STATE_BUFFERING) {
            // 缓冲中未播放：恢复播放
            if (!player.isPlaying) {
                player.play()
                isVideoPaused = false
                isManualPause = false
                hideAllControls()
            }
            return
        }
        // showOnlyPlayBtn sets the overlay directly, and isManualPause = true lets later READY
        // callbacks keep the play button visible.
        if (player.isPlaying) {
            player.pause()
            isVideoPaused = true
            isManualPause = true
            showOnlyPlayBtn()  // 手动暂停：只显示播放按钮
        } else {
            player.play()
            // 播放：隐藏所有
            isVideoPaused = false
            isManualPause = false
            hideAllControls()
        }
    }

    // -------------------------- 辅助函数 --------------------------
    private fun hideAllControls() {
        // Only the four overlays are hidden; videoProgressBar is never touched here, so the time
        // bar stays as it is.
        exoPlay.visibility = View.GONE
        exoPause.visibility = View.GONE
        exoReplay.visibility = View.GONE
        loadingProgress.visibility = View.GONE
    }

    /**
     * Hides the rest first, so the play button is the only overlay left.
     */
    private fun showOnlyPlayBtn() {
        hideAllControls()
        exoPlay.visibility = View.VISIBLE  // 手动暂停时：只显示超大播放按钮（与第一次不同）
    }

    private fun showOnlyPauseBtn() {
        hideAllControls()  // 不用
    }

    /**
     * 仅重播按钮显示
     */
    private fun showOnlyReplayBtn() {
        // Clears the other overlays before showing replay, so the play button or loading circle
        // never stays under it.
        hideAllControls()
        exoReplay.visibility = View.VISIBLE
    }

    /**
     * 仅加载圈显示
     */
    private fun showOnlyLoading() {
        // Used only while the player is buffering and not playing.
        hideAllControls()
        loadingProgress.visibility = View.VISIBLE
    }

    private fun hidePlayIconsDelayed() {
    }

    /**
     * 重新播放视频
     */
    private fun replayVideo() {
        // Seeking to 0 takes the player out of ENDED. With playWhenReady set, it goes ENDED →
        // BUFFERING → READY and playing, and the callbacks keep the overlays hidden.
        exoPlayer?.let {
            it.seekTo(0)
            it.playWhenReady = true
            isVideoPaused = false
            isManualPause = false
            hideAllControls()
        }
    }

    /**
     * 根据播放状态更新控制器显示/隐藏
     */
    private fun updateControllerVisibility() {
        // Drives the StyledPlayerView's own controller, separately from the four custom overlays.
        val isPlaying = exoPlayer?.isPlaying ?: false
        if (isPlaying) {
            styledPlayerView.hideController()
        } else {
            styledPlayerView.showController()
        }
    }

    // 进度条拖动监听
    private class ProgressBarScrubListener(private val exoPlayer: SimpleExoPlayer) : TimeBar.OnScrubListener {
        /**
         * Pausing here makes onIsPlayingChanged fire with isManualPause false, so no play button
         * appears while dragging.
         */
        override fun onScrubStart(timeBar: TimeBar, position: Long) {
            // 进度条拖动开始：暂停播放
            exoPlayer.pause()
        }

        /**
         * Seeks on every move so the shown frame follows the finger.
         */
        override fun onScrubMove(timeBar: TimeBar, position: Long) {
            // 进度条拖动中：同步更新播放位置（跟手）
            exoPlayer.seekTo(position)
        }
        /**
         * On a cancelled drag the final seek still happens but playback stays paused. For example,
         * a drag released at 4000 ms with canceled false seeks there and plays.
         */
        override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
            // 进度条拖动结束：跳转播放位置
            exoPlayer.seekTo(position)
            // 未取消时恢复播放
            if (!canceled) {
                exoPlayer.play()
            }
        }
    }

    // -------------------------- 进度条同步逻辑 --------------------------
    private class ProgressUpdateRunnable(
        private val activity: SameStyleDetails,
        private val handler: Handler
    ) : Runnable {
        /**
         * Runs on the main looper, so it can touch the views directly.
         */
        override fun run() {
            // 核心更新逻辑
            activity.updateProgressBar()
            // The loop reposts every 1000 ms, also while buffering or paused, so the bar follows
            // playback whenever it starts; onDestroy ends it.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * 初始化自定义进度条（拖动监听 + 同步播放进度）
     */
    private fun initVideoProgressBar() {
        // Inside apply, this is the player and this@SameStyleDetails is the activity. Each call
        // adds one more listener and one more loop, and playVideo calls it once.
        exoPlayer?.apply {
            videoProgressBar.addListener(ProgressBarScrubListener(this))
            // 启动进度条更新
            // The first run happens after initView returns, on the main thread.
            handler.post(ProgressUpdateRunnable(this@SameStyleDetails, handler))
        }
    }

    // 更新自定义进度条（同步播放/缓冲/总长度）
    private fun updateProgressBar() {
        exoPlayer?.let { player ->
            val currentPosition = player.currentPosition
            // duration is negative (C.TIME_UNSET) until the media length is known.
            val duration = player.duration
            val bufferedPosition = player.bufferedPosition

            // For example, at 3.2 s into a 10 s clip with 5 s buffered, the bar gets position
            // 3200, duration 10000 and buffered 5000.
            if (duration > 0) { // 时长未知时不更新
                videoProgressBar.setPosition(currentPosition) // 当前播放位置
                videoProgressBar.setDuration(duration)       // 视频总长度
                videoProgressBar.setBufferedPosition(bufferedPosition) // 缓冲位置
            }
        }
    }

    // 生命周期管理：暂停时暂停播放，恢复时继续播放，销毁时释放播放器
    override fun onPause() {
        // Flags are reset so a later READY does not show the play button. Whether the overlays
        // change then depends on the onIsPlayingChanged callback.
        super.onPause()
        exoPlayer?.pause()
        isVideoPaused = true
        isManualPause = false
        hideAllControls()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after initView, and resumes even
        // after a manual pause. If the video has ended, play() leaves it at the end until replay.
        exoPlayer?.play()
        isVideoPaused = false
        isManualPause = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removed before release so the progress loop never runs against a released player.
        handler.removeCallbacksAndMessages(null)
        exoPlayer?.release()
        // Nulling the field makes handleScreenClick, replayVideo and updateProgressBar skip their
        // work.
        exoPlayer = null
        EventBus.getDefault().unregister(this)
    }
}
