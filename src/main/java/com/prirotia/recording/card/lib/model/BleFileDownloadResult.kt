package com.prirotia.recording.card.lib.model

/**
 * 文件下载收包结果
 */
data class BleFileDownloadResult(
    val fileName: String,
    val success: Boolean,
    val totalBytes: Long,
    val receivedBytes: Long,
    val progress: Int,
    val startFrame: ByteArray? = null,
    val endFrame: ByteArray? = null,
    val message: String? = null
)
