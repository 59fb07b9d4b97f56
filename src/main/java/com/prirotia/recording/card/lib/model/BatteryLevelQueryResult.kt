package com.prirotia.recording.card.lib.model

/**
 * 电池电量查询结果
 */
data class BatteryLevelQueryResult(
    val batteryLevel: Int,
    val rawPayload: ByteArray,
    val sourceMessage: String? = null
)
