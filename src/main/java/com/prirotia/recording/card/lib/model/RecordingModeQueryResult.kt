/*
 * Holds a queried recording mode with its raw payload and optional message.
 */
package com.prirotia.recording.card.lib.model

data class RecordingModeQueryResult(
  val mode: RecordingMode,
  val rawPayload: ByteArray,
  val sourceMessage: String? = null
)
