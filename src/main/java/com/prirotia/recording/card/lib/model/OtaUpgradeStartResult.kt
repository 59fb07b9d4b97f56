/*
 * Pairs the upgrade start URL and status code with a success flag and the raw bytes.
 */
package com.prirotia.recording.card.lib.model

data class OtaUpgradeStartResult(
    val url: String,
    val success: Boolean,
    val statusCode: Int,
    val rawPayload: ByteArray
)
