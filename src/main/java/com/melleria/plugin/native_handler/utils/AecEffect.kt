/*
 * Attaches the platform's gain control, echo cancellation and noise suppression effects to one
 * audio session, holding at most one instance of each in the object's fields. initVoiceEnhance
 * first calls releaseVoiceEnhance, so calling it for a new session replaces the old effects, while
 * releaseVoiceEnhance disables, frees and clears them.
 */
package com.melleria.plugin.native_handler.utils

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import kotlin.jvm.JvmStatic

object AecEffect {
    private var automaticGainControl: AutomaticGainControl? = null
    private var acousticEchoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    /**
     * 启用语音增强
     *
     * @param audioSessionId 音频流ID
     */
    @JvmStatic
    fun initVoiceEnhance(audioSessionId: Int) {
        // The effects of an earlier session are released before the new ones replace them.
        releaseVoiceEnhance()
        if (AutomaticGainControl.isAvailable()) {
            // create can return null when the effect cannot be attached, and the null-safe call
            // then skips enabling it.
            automaticGainControl = AutomaticGainControl.create(audioSessionId)
            automaticGainControl?.setEnabled(true)
        }
        if (AcousticEchoCanceler.isAvailable()) {
            acousticEchoCanceler = AcousticEchoCanceler.create(audioSessionId)
            acousticEchoCanceler?.setEnabled(true)
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId)
            noiseSuppressor?.setEnabled(true)
        }
    }

    @JvmStatic
    fun isAvailable(): Boolean {
        // True if any single effect exists on the device, even when the other two do not.
        return AutomaticGainControl.isAvailable() ||
                NoiseSuppressor.isAvailable() ||
                AcousticEchoCanceler.isAvailable()
    }

    @JvmStatic
    fun releaseVoiceEnhance() {
        // A field that is null, because its effect was never created or was already released, is
        // skipped, so repeated calls do nothing.
        automaticGainControl?.setEnabled(false)
        automaticGainControl?.release()
        automaticGainControl = null

        acousticEchoCanceler?.setEnabled(false)
        acousticEchoCanceler?.release()
        acousticEchoCanceler = null

        noiseSuppressor?.setEnabled(false)
        noiseSuppressor?.release()
        noiseSuppressor = null
    }
}
