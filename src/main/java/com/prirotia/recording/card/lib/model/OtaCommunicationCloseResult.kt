package com.prirotia.recording.card.lib.model

/** OTA 通信通道关闭结果。 */
data class OtaCommunicationCloseResult(
    val socketClosed: Boolean,
    val hotspotClosed: Boolean,
    val hotspotCloseRawPayload: ByteArray? = null
)
