/*
 * Immutable OTA session snapshot; each field defaults to null, zero or false, and changes come
 * through copy().
 */
package com.prirotia.recording.card.lib.model

data class OtaSessionState(
    val firmwareFileName: String? = null,
    val firmwareBytes: Long = 0L,
    val targetVersion: String? = null,
    val hotspotSsid: String? = null,
    val hotspotIp: String? = null,
    val hotspotPort: Int? = null,
    val otaUrl: String? = null,
    val socketConnected: Boolean = false
)
