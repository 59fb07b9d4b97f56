package com.prirotia.recording.card.lib.model

/**
 * 删除录音文件结果
 */
data class DeleteRecordingFileResult(
    val fileName: String,
    val rawPayload: ByteArray,
    val sourceMessage: String? = null
)
