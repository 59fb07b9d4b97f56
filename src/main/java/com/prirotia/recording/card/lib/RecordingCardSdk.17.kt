package com.prirotia.recording.card.lib

// Nested data types for cloud authentication sessions and for the results of
// parsing device replies: recording file deletion, device version, disk usage,
// noise reduction mode, and OTA hotspot information.
class RecordingCardSdk {
    /**
     * Both refresh fields default to null when a session has no refresh token.
     */
    data class CloudAuthSession(
        val accessToken: String,
        val expireTimeSeconds: Long,
        val refreshToken: String? = null,
        val refreshExpireTimeSeconds: Long? = null,
    )

    data class OtaHotspotInfoParseResult(
        val ssid: String,
        val password: String,
        val ip: String,
        val port: Int,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * enabled is nullable apart from success, so a result may carry no mode state.
     */
    data class NoiseReductionModeParseResult(
        val commandCode: Int,
        val success: Boolean,
        val statusCode: Int,
        val enabled: Boolean?,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    /**
     * Used size is in megabytes but total in kilobytes, next to byte counts, so compare like units
     * only. rawPayload is a ByteArray, so the generated equals and hashCode compare it by
     * reference, not by content.
     */
    data class DiskUsageParseResult(
        val usedMegabytes: Long,
        val totalKilobytes: Long,
        val usedBytes: Long,
        val totalBytes: Long,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    data class DeviceVersionParseResult(
        val version: String,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

    data class DeleteRecordingFileParseResult(
        val success: Boolean,
        val rawPayload: ByteArray,
        val sourceMessage: String? = null,
    )

}
