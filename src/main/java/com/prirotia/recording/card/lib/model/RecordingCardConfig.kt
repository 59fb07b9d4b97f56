/*
 * Holds SDK settings with defaults: logging off, auto-reconnect on, a 300-second (five-minute)
 * auth clock skew tolerance, and 15-second connection and 10-second command timeouts.
 */
package com.prirotia.recording.card.lib.model

data class RecordingCardConfig(
    val appName: String = "RecordingCardSdk",
    val enableLog: Boolean = false,
    val autoReconnect: Boolean = true,
    val appKey: String = "",
    val signKey: String = "",
    val apiBaseUrl: String = "https://api.sdk-host.example/",
    val authClockSkewToleranceSeconds: Long = 300,
    val connectionTimeoutMillis: Long = 15_000,
    val commandTimeoutMillis: Long = 10_000,
    val bleOptions: BleConnectorOptions = BleConnectorOptions()
)
