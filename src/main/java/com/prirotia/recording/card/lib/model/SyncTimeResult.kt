/*
 * Reports a time sync outcome with its status code, raw payload and optional message.
 */
package com.prirotia.recording.card.lib.model

data class SyncTimeResult(
  val success: Boolean,
  val statusCode: Int,
  val sourceMessage: String? = null,
  val rawPayload: ByteArray
)
