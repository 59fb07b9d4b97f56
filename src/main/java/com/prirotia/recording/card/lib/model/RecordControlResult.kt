/*
 * Holds an action's resulting state and raw payload; the stop fields default to null unless
 * supplied.
 */
package com.prirotia.recording.card.lib.model

data class RecordControlResult(
    val action: RecordControlAction,
    val state: RecordState,
    val rawPayload: ByteArray,
    val sourceMessage: String? = null,
    val stopSuccess: Boolean? = null,
    val stopDurationSeconds: Long? = null,
    val stopFileName: String? = null,
    val stopFileCreatedAt: String? = null
)
