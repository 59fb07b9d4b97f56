/*
 * Bundles parsed recording files with their raw payloads and an optional message.
 */
package com.prirotia.recording.card.lib.model

data class RecordingFileListResult(
    val files: List<RecordingFileInfo>,
    val rawPayloads: List<ByteArray>,
    val sourceMessage: String? = null
)
