/*
 * Holds one storage-usage reading from the device, with the raw reply payload kept alongside.
 */
package com.prirotia.recording.card.lib.model

/** 存储空间查询结果。 */
data class DiskUsageQueryResult(
    val usedMegabytes: Long,
    val totalKilobytes: Long,
    val usedBytes: Long,
    val totalBytes: Long,
    val sourceMessage: String? = null,
    val rawPayload: ByteArray
) {
    /**
     * Integer division drops the remainder, so 2047 used bytes gives 1.
     */
    val usedKilobytes: Long
        get() = usedBytes / 1024L
}
