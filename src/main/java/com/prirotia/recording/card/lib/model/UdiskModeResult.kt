/*
 * Reports whether Udisk mode is enabled, its raw status, the requested mode when given, and
 * payload.
 */
package com.prirotia.recording.card.lib.model

data class UdiskModeResult(
  val enabled: Boolean,
  val rawStatus: Int,
  val requestedMode: Boolean? = null,
  val sourceMessage: String? = null,
  val rawPayload: ByteArray
)
