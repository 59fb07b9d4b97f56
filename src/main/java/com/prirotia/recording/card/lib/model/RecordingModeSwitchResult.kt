/*
 * Carries the mode a switch targeted, its success flag, raw payload and optional message.
 */
package com.prirotia.recording.card.lib.model

data class RecordingModeSwitchResult(
  val mode: RecordingMode,
  val success: Boolean,
  val rawPayload: ByteArray,
  val sourceMessage: String? = null
)
