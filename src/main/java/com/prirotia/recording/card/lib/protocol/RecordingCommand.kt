/*
 * Command value, where payload defaults to empty and metadata to an empty map.
 */
package com.prirotia.recording.card.lib.protocol

data class RecordingCommand(
    val name: String,
    val requestId: String? = null,
    val payload: ByteArray = ByteArray(0),
    val metadata: Map<String, String> = emptyMap()
)
