package com.prirotia.recording.card.lib.model

/** 降噪模式结果。 */
data class NoiseReductionModeResult(
    val enabled: Boolean?,
    val success: Boolean,
    val rawStatus: Int,
    val requestedMode: Boolean?,
    val sourceMessage: String? = null,
    val rawPayload: ByteArray
)
