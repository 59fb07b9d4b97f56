package com.prirotia.recording.card.lib.model

/** OTA 通信初始化结果。 */
data class OtaCommunicationInitResult(
    val ssid: String,
    val host: String,
    val port: Int,
    val localIp: String,
    val otaUrl: String
)
