/*
 * Notified when a session completes; by default the notification does nothing.
 */
package com.prirotia.recording.card.lib.callback

interface SessionCompletionListener {
    fun onSessionCompleted() = Unit
}
