package com.prirotia.recording.card.lib.model

/** 设备版本查询结果，附带原始回包。 */
data class DeviceVersionQueryResult(
    val version: String,
    val rawPayload: ByteArray,
    val sourceMessage: String? = null
)
