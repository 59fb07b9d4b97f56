/*
 * Describes one recording file: its index, length in seconds, name and optional creation time.
 */
package com.prirotia.recording.card.lib.model

data class RecordingFileInfo(
    val index: Int,
    val durationSeconds: Int,
    val fileName: String,
    val createdAt: String? = null
)
