/*
 * Owns a media session and a media/music audio focus request, both built on the first registration
 * after init has supplied a context. Headset presses reach the session callback, are matched
 * through AudioFocusEvent, and are handed to the listener by name. Play, pause and stop commands
 * update the session's playback state and drive an optional looping AudioFocusPlayer, while
 * focusPlayState turns pause and stop into play. System focus changes come back as transport
 * commands to that same callback. Call init first, then requestAudioFocus or reRegister; release
 * tears everything down so a later request can rebuild it.
 */
package com.melleria.plugin.native_handler.audio_focus

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

class AudioFocusHelper {

    /**
     * Null until the first registration and again after release; every command below goes through
     * this session's controller.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Set from the session's controller in initSession and cleared in release.
     */
    private var transportControls: MediaControllerCompat.TransportControls? = null
    private var audioManager: AudioManager? = null
    /**
     * Created in init. Release and reRegister use it, so init must run before them.
     */
    private lateinit var handler: Handler

    // 注册情况
    private var registerState = false

    // 监听实例
    private var onMediaButtonListener: OnMediaButtonListener? = null

    private var context: Context? = null
    private var audioFocusRequestCompat: AudioFocusRequestCompat? = null

    // 焦点播放器
    private var audioFocusPlayer: AudioFocusPlayer? = null

    // 焦点状态是否需要播放
    private var focusPlayState: Boolean = false

    /**
     * Focus changes are sent as transport commands through the session, so they land in the
     * callback below, where focusPlayState can turn a pause or a stop into play.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // 重新获得焦点
                mediaSession?.controller?.transportControls?.play()
            }
            // Abandoning with its default stop=true sends a further stop after the one above.
            // Focus changes not listed here, such as a transient loss that allows ducking, do
            // nothing.
            AudioManager.AUDIOFOCUS_LOSS -> {
                // 永久失去焦点
                mediaSession?.controller?.transportControls?.stop()
                abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // 短暂失去焦点
                mediaSession?.controller?.transportControls?.pause()
                audioFocusPlayer?.takeIf { it.isPlaying() }?.pause()
            }
        }
    }

    private fun initAudioManager(context: Context) {
        // 用途：媒体（1），内容类型：音乐（2）
        val audioAttributes = AudioAttributesCompat.Builder().setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC).build()
        // Asks for long-term focus. With willPauseWhenDucked set to false, the system can lower
        // the volume itself instead of asking the app to pause.
        audioFocusRequestCompat = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener(audioFocusChangeListener)
            .setWillPauseWhenDucked(false)
            .build()
        // May be null, in which case requestAudioFocus returns false and abandoning skips the
        // system call.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
    }

    private fun initSession(context: Context) {
        mediaSession = MediaSessionCompat(context, "HeadsetEvent")
        transportControls = mediaSession?.controller?.transportControls
        mediaSession?.setCallback(object : MediaSessionCompat.Callback() {
            // Only ACTION_DOWN is forwarded, so each press is reported once, and unknown keys are
            // dropped. The super call still lets the library turn the key into onPlay, onPause and
            // the other callbacks.
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                (mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT))?.apply {
                    if (action == KeyEvent.ACTION_DOWN) {
                        AudioFocusEvent.getAudioFocusEvent(keyCode)?.let {
                            onMediaButtonListener?.onMediaButtonEvent(it.btnName)
                        }
                    }
                }
                return super.onMediaButtonEvent(mediaButtonEvent)
            }

            // While focusPlayState is true, a pause is refused and the session keeps reporting
            // playing.
            override fun onPause() {
                if (focusPlayState) {
                    // 不能停止
                    playEvent()
                } else {
                    mediaSession?.setPlaybackState(buildSimplePlaybackStateCompat(PlaybackStateCompat.STATE_PAUSED))
                    audioFocusPlayer?.takeIf { it.isPlaying() }?.pause()
                }
                super.onPause()
            }

            override fun onPlay() {
                playEvent()
                super.onPlay()
            }

            // Starts the player only if it is not already playing, so repeated play commands don't
            // restart it.
            private fun playEvent() {
                mediaSession?.setPlaybackState(buildSimplePlaybackStateCompat(PlaybackStateCompat.STATE_PLAYING))
                audioFocusPlayer?.takeIf { !it.isPlaying() }?.start()
            }

            override fun onStop() {
                if (focusPlayState) {
                    // 不能停止
                    playEvent()
                } else {
                    mediaSession?.setPlaybackState(buildSimplePlaybackStateCompat(PlaybackStateCompat.STATE_STOPPED))
                    audioFocusPlayer?.stop()
                }
                super.onStop()
            }

            // These actions are advertised with every state, so controllers always see play,
            // pause, stop and skip as available.
            private fun getAvailableActions(): Long = PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE

            // Position 0 and speed 1, stamped with the current elapsed realtime.
            private fun buildSimplePlaybackStateCompat(state: Int): PlaybackStateCompat {
                return PlaybackStateCompat.Builder()
                    .setActions(getAvailableActions())
                    .setState(state, 0, 1f, SystemClock.elapsedRealtime())
                    .build()
            }
        })
    }

    /**
     * Must be called before any other method, because registration uses context!! and release uses
     * the handler.
     */
    fun init(context: Context, onMediaButtonListener: OnMediaButtonListener) {
        this.context = context
        this.onMediaButtonListener = onMediaButtonListener
        handler = Handler(Looper.getMainLooper())
    }

    /**
     * The session and focus request are built once per release cycle, but the player is checked on
     * its own. For example, requestAudioFocus(false) followed by requestAudioFocus(true) builds
     * the session on the first call and only the player on the second.
     */
    private fun registerFocus(enablePlay: Boolean = false) {
        if (!registerState) {
            registerState = true
            // 注册 mediaSession
            initSession(context!!)
            // 注册焦点
            initAudioManager(context!!)
        }
        if (enablePlay && audioFocusPlayer == null) {
            audioFocusPlayer = AudioFocusPlayer().apply { init(context!!) }
        }
    }

    /**
     * 释放后重新注册，注册后需要使用 requestAudioFocus 获取焦点
     * @param delayMillis 延迟注册时间，若不需要延迟则为0
     * @param enablePlay 是否需要注册播放器
     */
    fun reRegister(delayMillis: Long, enablePlay: Boolean = false) {
        // Release runs first, so the old session, player and any still-pending delayed
        // registration are dropped before rebuilding.
        release()
        if (delayMillis == 0L) {
            registerFocus(enablePlay)
        } else {
            // A release called within delayMillis removes this callback, so the registration never
            // happens.
            handler.postDelayed({ registerFocus(enablePlay) }, delayMillis)
        }
    }

    /**
     * 注销，释放资源
     */
    fun release(): Boolean {
        // Abandoning runs while the session still exists, so its stop command reaches the live
        // callback before the session is released.
        registerState = false
        // Drops a registration that reRegister still has pending.
        handler.removeCallbacksAndMessages(null)
        abandonAudioFocus()
        transportControls = null
        mediaSession?.setCallback(null)
        mediaSession?.release()
        mediaSession = null
        audioFocusPlayer?.release()
        audioFocusPlayer = null
        // With the request nulled, later abandon calls skip the system call until registration
        // builds a new request.
        audioFocusRequestCompat = null
        return true
    }

    /**
     * 获取焦点
     * @param enablePlay 是否需要播放
     */
    fun requestAudioFocus(enablePlay: Boolean = false): Boolean {
        // After registerFocus the request is non-null, which the force unwrap below relies on.
        registerFocus(enablePlay)
        val audioManager = this.audioManager
        return if (audioManager != null && AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequestCompat!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // The session becomes active only once focus is granted; a refusal leaves it inactive
            // and returns false.
            mediaSession?.isActive = true
            if (enablePlay) {
                // Goes through the callback, which sets the state to PLAYING and starts the player
                // if one exists.
                mediaSession?.controller?.transportControls?.play()
            }
            true
        } else {
            false
        }
    }

    /**
     * 设置焦点状态是否需要播放
     */
    fun setFocusPlayState(focusPlayState: Boolean) {
        // Read by onPause, onStop and abandonAudioFocus.
        this.focusPlayState = focusPlayState
    }

    /**
     * 放弃焦点
     */
    fun abandonAudioFocus(stop: Boolean = true): Boolean {
        // With focusPlayState true, onStop would keep playing, so the player is stopped directly
        // here.
        if (focusPlayState && stop) {
            audioFocusPlayer?.stop()
        }
        if (stop) {
            mediaSession?.controller?.transportControls?.stop()
        }
        val audioManager = this.audioManager
        audioFocusRequestCompat?.let { if (audioManager != null) AudioManagerCompat.abandonAudioFocusRequest(audioManager, it) }
        // The session is deactivated even when stop is false.
        mediaSession?.isActive = false
        return true
    }
}
