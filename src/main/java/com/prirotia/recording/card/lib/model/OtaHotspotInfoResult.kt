/*
 * Carries a device hotspot's name, password, IP and port with the raw payload bytes.
 */
package com.prirotia.recording.card.lib.model

data class OtaHotspotInfoResult(
    val ssid: String,
    val password: String,
    val ip: String,
    val port: Int,
    val rawPayload: ByteArray
)
