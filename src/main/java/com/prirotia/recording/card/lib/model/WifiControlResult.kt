package com.prirotia.recording.card.lib.model

/**
 * Wi-Fi control response.
 */
data class WifiControlResult(
    val requestedEnable: Boolean,
    val success: Boolean,
    val rawPayload: ByteArray,
    val sourceMessage: String? = null,
    val ssid: String? = null,
    val password: String? = null,
    val ip: String? = null,
    val port: Int? = null
)
