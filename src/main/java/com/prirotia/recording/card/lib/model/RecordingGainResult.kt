/*
 * Reports a gain operation's success flag, raw status, and the requested and returned gain, either
 * of which may be null.
 */
package com.prirotia.recording.card.lib.model

data class RecordingGainResult(
    val gain: Int?,
    val success: Boolean,
    val rawStatus: Int,
    val requestedGain: Int?,
    val sourceMessage: String? = null,
    val rawPayload: ByteArray
)
