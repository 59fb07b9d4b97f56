package com.prirotia.recording.card.lib.model

import java.io.File

/** OTA 固件准备结果。 */
data class OtaFirmwarePrepareResult(
    val file: File,
    val fileName: String,
    val targetVersion: String,
    val totalBytes: Long
)
