/*
 * Pairs a recording state with its raw payload bytes and an optional message.
 */
package com.prirotia.recording.card.lib.model

data class RecordStateQueryResult(
    val state: RecordState,
    val rawPayload: ByteArray,
    val sourceMessage: String? = null
)
