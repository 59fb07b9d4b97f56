/*
 * Decoded reply in which only success is required, and payload defaults to an empty array.
 */
package com.prirotia.recording.card.lib.protocol

data class RecordingResponse(
    val requestId: String? = null,
    val success: Boolean,
    val code: Int? = null,
    val message: String? = null,
    val payload: ByteArray = ByteArray(0)
)
