/*
 * Reports whether an upgrade verified, with the expected and device-reported version strings.
 */
package com.prirotia.recording.card.lib.model

data class OtaUpgradeVerifyResult(
    val success: Boolean,
    val targetVersion: String,
    val deviceVersion: String
)
