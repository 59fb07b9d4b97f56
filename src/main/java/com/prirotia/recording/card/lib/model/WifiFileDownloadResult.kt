package com.prirotia.recording.card.lib.model

/**
 * Wi-Fi file download response.
 */
data class WifiFileDownloadResult(
    val fileName: String,
    val success: Boolean,
    val totalBytes: Long,
    val receivedBytes: Long,
    val progress: Int,
    val startFrame: ByteArray? = null,
    val endFrame: ByteArray? = null,
    val message: String? = null
)
