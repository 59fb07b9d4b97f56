/*
 * Signals the end of a packet burst: each packet re-arms a main-looper timer, and once no packet
 * arrives for endTimeoutMillis the listener is notified once; reset cancels the pending timer
 * without notifying.
 */
package com.prirotia.recording.card.lib.protocol

import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.SessionCompletionListener

/**
 * 会话结束判定：收到首包后置 reading=true；收到新包则重置静默计时。
 * 静默超过 [endTimeoutMillis] 未再收到包时判定会话结束。
 */
internal class PacketTimeoutSession(
    private val endTimeoutMillis: Long = 2000L,
    private val listener: SessionCompletionListener? = null
) {
    private val handler = Handler(Looper.getMainLooper())
    private var endRunnable: Runnable? = null
    private var reading = false

    fun onPacketReceived() {
        if (!reading) reading = true
        // Dropping the previous runnable keeps a single pending check, so packets 1.5 s apart
        // never end the session with the default 2000 ms timeout.
        endRunnable?.let { handler.removeCallbacks(it) }
        endRunnable = Runnable { notifyEnd() }
        handler.postDelayed(endRunnable!!, endTimeoutMillis)
    }

    fun reset() {
        reading = false
        endRunnable?.let { handler.removeCallbacks(it) }
        endRunnable = null
    }

    private fun notifyEnd() {
        if (!reading) return
        reading = false
        endRunnable?.let { handler.removeCallbacks(it) }
        endRunnable = null
        listener?.onSessionCompleted()
    }
}
