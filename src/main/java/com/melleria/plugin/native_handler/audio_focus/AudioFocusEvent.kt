/*
 * Maps four Android media key codes (play, pause, next, previous) to the event names that
 * media-button listeners receive.
 */
package com.melleria.plugin.native_handler.audio_focus

import android.view.KeyEvent

/**
 * 耳机事件
 */
enum class AudioFocusEvent(
    val keycodeMedia: Int,
    val btnName: String,
) {
    PLAY(KeyEvent.KEYCODE_MEDIA_PLAY, "play"),
    PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE, "pause"),
    SKIP_TO_NEXT(KeyEvent.KEYCODE_MEDIA_NEXT, "skipToNext"),
    SKIP_TO_PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "skipToPrevious"),
    ;

    companion object {
        /**
         * Linear search over the four values; a key code not listed, such as
         * KEYCODE_MEDIA_PLAY_PAUSE, gives null, so callers drop that press.
         */
        fun getAudioFocusEvent(keycodeMedia: Int): AudioFocusEvent? {
            return AudioFocusEvent.values().find { it.keycodeMedia == keycodeMedia }
        }

        /**
         * Same lookup as above, but returns only the name.
         */
        fun getAudioFocusEventName(keycodeMedia: Int): String? {
            return AudioFocusEvent.values().find { it.keycodeMedia == keycodeMedia }?.btnName
        }
    }
}
