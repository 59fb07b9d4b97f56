package com.prirotia.recording.card.lib.model

/**
 * 库对外统一连接请求模型。
 */
data class ConnectionTarget(
    val transport: TransportType,
    val deviceId: String? = null,
    val macAddress: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val extras: Map<String, String> = emptyMap()
)
