/*
 * Wraps a MediaPlayer that loops the bundled raw audio resource. AudioFocusHelper starts, pauses,
 * stops and releases it from its session callback.
 */
package com.melleria.plugin.native_handler.audio_focus

import android.content.Context
import android.media.MediaPlayer

import com.melleria.plugin.native_handler.R

/**
 * 焦点辅助音频播放器
 */
class AudioFocusPlayer {

    /**
     * Lateinit: init must run before any other method.
     */
    private lateinit var mediaPlayer: MediaPlayer

    fun init(context: Context) {
        // MediaPlayer.create returns an already prepared player, so start can be called without
        // prepare.
        mediaPlayer = MediaPlayer.create(context, R.raw.audio_focus_assistant)
        // 循环播放
        mediaPlayer.isLooping = true
    }

    /**
     * 是否播放中
     */
    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying
    }

    /**
     * 暂停
     */
    fun pause() {
        mediaPlayer.pause()
    }

    /**
     * 停止
     */
    fun stop() {
        mediaPlayer.stop()
    }

    /**
     * 释放
     */
    fun release() {
        mediaPlayer.release()
    }

    /**
     * 开始播放
     */
    fun start() {
        mediaPlayer.start()
    }
}
