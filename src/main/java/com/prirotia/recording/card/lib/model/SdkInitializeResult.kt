/*
 * Reports the SDK initialization outcome, a message, whether it reinitialized, and any throwable.
 */
package com.prirotia.recording.card.lib.model

data class SdkInitializeResult(
  val success: Boolean,
  val message: String,
  val reinitialized: Boolean,
  val throwable: Throwable? = null
)
