package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.exception.ApiAuthenticationException
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.RecordState
import com.prirotia.recording.card.lib.model.RecordStateQueryResult
import com.prirotia.recording.card.lib.model.RecordingFileInfo
import com.prirotia.recording.card.lib.model.RecordingMode
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import java.nio.charset.StandardCharsets

// Private parsers that turn raw device response frames into typed results, plus small byte-decoding helpers.
object RecordingCardSdk {
    private fun parseTokenEnvelope(
        envelope: ApiEnvelope,
        apiName: String,
    ): CloudAuthSession {
        val data = envelope.data ?: throw ApiAuthenticationException(
            "$apiName missing data",
            envelope.code,
        )
        // The access token is required and a blank value is rejected. The refresh token is
        // optional and becomes null when blank.
        val accessToken = data.optString("access_token", "")
            .trim()
            .takeIf { it.isNotEmpty() }
            ?: throw ApiAuthenticationException("$apiName missing access_token", envelope.code)
        // This defaults to 0 when the key is absent or not numeric.
        val accessTokenExpireTime = data.optLong("expire_time", 0L)
        val refreshToken = data.optString("refresh_token", "")
            .trim()
            .takeIf { it.isNotEmpty() }
        // The refresh expiry is null when the key is absent or its value is 0 or less.
        val refreshTokenExpireTime = if (data.has("refresh_expire_time")) {
            data.optLong("refresh_expire_time", 0L).takeIf { it > 0L }
        } else {
            null
        }
        return CloudAuthSession(
            accessToken = accessToken,
            accessTokenExpireTime = accessTokenExpireTime,
            refreshToken = refreshToken,
            refreshTokenExpireTime = refreshTokenExpireTime,
        )
    }

    private fun parseRecordStateResponse(response: RecordingResponse): RecordStateQueryResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        // Byte 0 must be 0x00. The state byte must map to a known RecordState, or the frame is
        // rejected.
        if ((payload[0].toInt() and 0xFF) != 0x00) {
            return null
        }
        val recordStateValue = payload[1].toInt() and 0xFF
        val recordState = RecordState.fromProtocolValue(recordStateValue) ?: return null
        return RecordStateQueryResult(
            recordState = recordState,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseRecordControlResponse(
        response: RecordingResponse,
        action: RecordControlAction,
    ): RecordControlParseResult? {
        val payload = response.payload
        if (payload.size < 3) {
            return null
        }

        val responseAction = payload[0].toInt() and 0xFF
        // Every non-START action expects the same 0x02 acknowledgement byte.
        val expectedAction = when (action) {
            RecordControlAction.START -> 0x01
            RecordControlAction.STOP,
            RecordControlAction.PAUSE,
            RecordControlAction.CANCEL,
            RecordControlAction.KEEP,
            -> 0x02
        }
        if (responseAction != expectedAction) {
            return null
        }

        // Byte order differs by action. START carries the client-agree flag at byte 1 and the
        // state at byte 2, while the other actions carry the state at byte 1 and the flag at byte
        // 2.
        val (recordStateValue, validFlag) = when (action) {
            RecordControlAction.START -> {
                val clientAgree = payload[1].toInt() and 0xFF
                val recordState = payload[2].toInt() and 0xFF
                recordState to clientAgree
            }

            RecordControlAction.STOP,
            RecordControlAction.PAUSE,
            RecordControlAction.CANCEL,
            RecordControlAction.KEEP,
            -> {
                val recordState = payload[1].toInt() and 0xFF
                val actionValue = payload[2].toInt() and 0xFF
                recordState to actionValue
            }
        }

        val recordState = RecordState.fromProtocolValue(recordStateValue) ?: return null
        // The flag must be exactly 0 or 1. Any other value rejects the whole frame, even when the
        // state was valid.
        if (validFlag != 0x00 && validFlag != 0x01) {
            return null
        }

        // The file size is read from bytes 3..6 only for STOP, and only when all four bytes are
        // present.
        val serverFileSize = if (action == RecordControlAction.STOP && payload.size >= 7) {
            parseUInt32BigEndian(payload, 3).takeIf { it >= 0L }
        } else {
            null
        }
        val recordFileName = if (action == RecordControlAction.STOP) {
            parseStopRecordFileName(payload)
        } else {
            null
        }

        return RecordControlParseResult(
            state = recordState,
            valid = validFlag == 0x01,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
            clientAgreeUpdate = when (action) {
                // Only STOP reports a client-agree update. It reuses the byte 2 flag.
                RecordControlAction.STOP -> validFlag == 0x01
                else -> null
            },
            serverFileSize = serverFileSize,
            recordFileName = recordFileName,
            recordFileCreatedAt = recordFileName?.let(::extractCreatedAt),
        )
    }

    private fun parseRecordingModeQueryResponse(response: RecordingResponse): RecordingModeQueryParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0x0E) {
            return null
        }

        val firstValue = payload[1].toInt() and 0xFF
        // A value of 0x00 means no local mode, and no mode value is reported.
        if (firstValue == 0x00) {
            return RecordingModeQueryParseResult(
                hasLocalMode = false,
                recordingMode = null,
                rawPayload = payload.copyOf(),
                rawMessage = response.message,
            )
        }

        // A leading 0x01 is first read as a marker for a nested mode in byte 2. If byte 2 is
        // missing or not a known mode, 0x01 itself is then tried as the mode value below.
        if (payload.size >= 3 && firstValue == 0x01) {
            val nestedMode = payload[2].toInt() and 0xFF
            val parsedNestedMode = RecordingMode.fromProtocolValue(nestedMode)
            if (parsedNestedMode != null) {
                return RecordingModeQueryParseResult(
                    hasLocalMode = true,
                    recordingMode = parsedNestedMode,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }
        }

        val recordingMode = RecordingMode.fromProtocolValue(firstValue) ?: return null
        return RecordingModeQueryParseResult(
            hasLocalMode = true,
            recordingMode = recordingMode,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseRecordingModeSwitchResponse(response: RecordingResponse): RecordingModeSwitchParseResult? {
        val payload = response.payload
        if (payload.size < 3) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0x0D) {
            return null
        }

        val recordingMode = RecordingMode.fromProtocolValue(payload[1].toInt() and 0xFF) ?: return null
        val validFlag = payload[2].toInt() and 0xFF
        // A switch acknowledgement is valid only with a 0 or 1 result flag.
        if (validFlag != 0x00 && validFlag != 0x01) {
            return null
        }

        return RecordingModeSwitchParseResult(
            recordingMode = recordingMode,
            success = validFlag == 0x01,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseRecordingGainResponse(response: RecordingResponse): RecordingGainParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }

        val responseType = payload[0].toInt() and 0xFF
        if (
            responseType != 0x06 &&
            responseType != 0x0B
        ) {
            return null
        }

        if (responseType == 0x06) {
            // In the two-byte form the second byte serves as both the on flag and the gain. For
            // example, [0x06, 0x05] is reported as on with gain 5, and [0x06, 0x00] is reported as
            // off.
            if (payload.size == 2) {
                val enabled = (payload[1].toInt() and 0xFF) != 0x00
                return RecordingGainParseResult(
                    responseType = responseType,
                    isOn = enabled,
                    isOnValue = if (enabled) 0x01 else 0x00,
                    recordingGain = if (enabled) payload[1].toInt() and 0xFF else null,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }

            val isOnValue = payload[1].toInt() and 0xFF
            if (isOnValue == 0x00) {
                return RecordingGainParseResult(
                    responseType = responseType,
                    isOn = false,
                    isOnValue = isOnValue,
                    recordingGain = null,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }

            // With three or more bytes, an on flag other than 0 or 1, or an on flag of 1 without a
            // gain byte, rejects the frame.
            if (isOnValue == 0x01 && payload.size >= 3) {
                return RecordingGainParseResult(
                    responseType = responseType,
                    isOn = true,
                    isOnValue = isOnValue,
                    recordingGain = payload[2].toInt() and 0xFF,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }

            return null
        }

        // Type 0x0B carries only an on/off flag and never a gain value.
        val isOnValue = payload[1].toInt() and 0xFF
        if (isOnValue != 0x00 && isOnValue != 0x01) {
            return null
        }

        return RecordingGainParseResult(
            responseType = responseType,
            isOn = isOnValue == 0x01,
            isOnValue = isOnValue,
            recordingGain = null,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseNoiseReductionModeResponse(response: RecordingResponse): NoiseReductionModeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }

        val responseType = payload[0].toInt() and 0xFF
        if (
            responseType != 0x07 &&
            responseType != 0x0C
        ) {
            return null
        }

        if (responseType == 0x07) {
            // A two-byte 0x07 frame is always reported as on. Its second byte is read as the mode,
            // where 0x01 means true.
            if (payload.size == 2) {
                val noiseReductionValue = payload[1].toInt() and 0xFF
                return NoiseReductionModeParseResult(
                    setModeAckValue = responseType,
                    isOn = true,
                    noiseReductionValue = 0x01,
                    noiseReductionMode = noiseReductionValue == 0x01,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }

            val noiseReductionValue = payload[1].toInt() and 0xFF
            if (noiseReductionValue == 0x00) {
                return NoiseReductionModeParseResult(
                    setModeAckValue = responseType,
                    isOn = false,
                    noiseReductionValue = noiseReductionValue,
                    noiseReductionMode = null,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }

            if (noiseReductionValue == 0x01 && payload.size >= 3) {
                return NoiseReductionModeParseResult(
                    setModeAckValue = responseType,
                    isOn = true,
                    noiseReductionValue = noiseReductionValue,
                    noiseReductionMode = (payload[2].toInt() and 0xFF) == 0x01,
                    rawPayload = payload.copyOf(),
                    rawMessage = response.message,
                )
            }

            return null
        }

        // Type 0x0C carries only an on/off flag and never a mode.
        val noiseReductionValue = payload[1].toInt() and 0xFF
        if (noiseReductionValue != 0x00 && noiseReductionValue != 0x01) {
            return null
        }

        return NoiseReductionModeParseResult(
            setModeAckValue = responseType,
            isOn = noiseReductionValue == 0x01,
            noiseReductionValue = noiseReductionValue,
            noiseReductionMode = null,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseRecordingFileListFrame(response: RecordingResponse): RecordingFileListFrameParseResult? {
        val payload = normalizeRecordingFileListPayload(response.payload) ?: return null
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0x03) {
            return null
        }

        // An empty list may arrive as: [0x03, 0x00]
        if (payload.size == 2 && (payload[1].toInt() and 0xFF) == 0x00) {
            return RecordingFileListFrameParseResult(
                files = emptyList(),
                rawPayload = payload,
            )
        }

        if (payload.size < 3) {
            return null
        }

        // The declared count is tried as a 16-bit value in both byte orders with entries from offset 3;
        // after a leading zero byte it is also tried one byte later with entries from offset 4.
        // The candidate yielding the most parsed entries wins.
        val candidateOffsets = linkedSetOf<Pair<Int, Int>>() // count, startIndex
        val firstByte = payload[1].toInt() and 0xFF
        val secondByte = payload[2].toInt() and 0xFF
        // Example: [0x03, 0x00, 0x02, ...] gives count 0x0002 = 2 in this order and 0x0200 = 512
        // in the swapped order, and 512 is then skipped by the 0..255 range check.
        candidateOffsets += ((firstByte shl 8) or secondByte) to 3
        candidateOffsets += ((secondByte shl 8) or firstByte) to 3
        if (payload.size >= 4 && firstByte == 0x00) {
            val thirdByte = payload[3].toInt() and 0xFF
            candidateOffsets += ((secondByte shl 8) or thirdByte) to 4
            candidateOffsets += ((thirdByte shl 8) or secondByte) to 4
        }

        var best: List<RecordingFileInfo>? = null
        var bestCount = -1
        for ((declaredCount, startIndex) in candidateOffsets) {
            // Counts above 255 are never tried. If every candidate is rejected here, best stays
            // null and the frame is not parsed.
            if (declaredCount !in 0..255 || startIndex !in 0..payload.size) {
                continue
            }

            // A zero count still counts as a candidate. It wins with an empty list when no other
            // candidate yields an entry.
            val parsed = if (declaredCount == 0) emptyList<RecordingFileInfo>() else parseRecordingFileEntries(
                payload = payload,
                startOffset = startIndex,
                declaredCount = declaredCount,
            )

            if (parsed.size > bestCount) {
                bestCount = parsed.size
                best = parsed
            }
        }

        if (best == null) {
            return null
        }
        return RecordingFileListFrameParseResult(
            files = best,
            rawPayload = payload,
        )
    }

    private fun parseRecordingFileEntries(
        payload: ByteArray,
        startOffset: Int,
        declaredCount: Int,
    ): List<RecordingFileInfo> {
        val recordingFiles = mutableListOf<RecordingFileInfo>()
        var offset = startOffset
        // At least 4 bytes must remain for the entry header (tag, two value bytes, name length).
        // The loop also stops once the declared count is reached, so any trailing bytes are
        // ignored.
        while (recordingFiles.size < declaredCount && offset + 4 <= payload.size) {
            // Entry layout: 1 byte, 16-bit little-endian value, name length, name bytes.
            val entryTag = payload[offset].toInt() and 0xFF
            val entryValueLow = payload[offset + 1].toInt() and 0xFF
            val entryValueHigh = payload[offset + 2].toInt() and 0xFF
            // Example: bytes 0x34, 0x12 give entryValue 0x1234.
            val entryValue = entryValueLow or (entryValueHigh shl 8)
            offset += 3

            val fileNameLength = payload[offset].toInt() and 0xFF
            offset += 1
            // A zero-length or truncated name ends the scan. Entries parsed before it are kept and
            // returned.
            if (fileNameLength <= 0 || offset + fileNameLength > payload.size) {
                break
            }

            val fileName = String(
                bytes = payload,
                offset = offset,
                length = fileNameLength,
                charset = StandardCharsets.UTF_8,
            )
            offset += fileNameLength
            recordingFiles += RecordingFileInfo(
                entryTag,
                entryValue,
                fileName,
                extractCreatedAt(fileName),
            )
        }
        return recordingFiles
    }

    private fun parseDeleteRecordingFileResponse(response: RecordingResponse): DeleteRecordingFileParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0x05) {
            return null
        }
        val status = payload[1].toInt() and 0xFF
        // Status values other than 0 and 1 reject the frame rather than reporting a failure.
        if (status != 0x00 && status != 0x01) {
            return null
        }
        return DeleteRecordingFileParseResult(
            success = status == 0x01,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseDiskUsageResponse(response: RecordingResponse): DiskUsageParseResult? {
        val payload = response.payload
        if (payload.size < 11) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE8) {
            return null
        }

        // Byte 1 must equal the payload length minus the opcode byte. For example, an 11-byte
        // payload needs a value of 10. Byte 2 is skipped, used KB is read from bytes 3..6 and free
        // KB from bytes 7..10.
        val payloadLength = payload[1].toInt() and 0xFF
        if (payloadLength != payload.size - 1) {
            return null
        }

        val usedKb = parseUInt32BigEndian(payload, offset = 3).takeIf { it >= 0L } ?: return null
        val freeKb = parseUInt32BigEndian(payload, offset = 7).takeIf { it >= 0L } ?: return null

        return DiskUsageParseResult(
            usedKb = usedKb,
            freeKb = freeKb,
            usedBytes = usedKb * 1024L,
            freeBytes = freeKb * 1024L,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseBatteryLevelResponse(response: RecordingResponse): BatteryLevelParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE1) {
            return null
        }
        // The battery byte is passed through unchecked and can be 0..255.
        return BatteryLevelParseResult(
            batteryLevel = payload[1].toInt() and 0xFF,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    /**
     * Three layouts are tried in order, and the first name that passes isLikelyAudioFileName wins:
     * every byte from offset 7; a length byte at offset 7 with the name from offset 8; and byte 6
     * read as a length with the name from offset 7.
     */
    private fun parseStopRecordFileName(payload: ByteArray): String? {
        if (payload.size <= 7) {
            return null
        }

        // Example: a 20-byte payload gives a 13-byte name candidate at offsets 7..19.
        val lengthAtOffset7 = payload.size - 7
        decodeStopRecordFileName(payload, fileNameOffset = 7, fileNameLength = lengthAtOffset7)?.let {
            return it
        }

        val trailingLength = payload[7].toInt() and 0xFF
        decodeStopRecordFileName(payload, fileNameOffset = 8, fileNameLength = trailingLength)?.let {
            return it
        }

        val fileSizeLength = payload[6].toInt() and 0xFF
        decodeStopRecordFileName(payload, fileNameOffset = 7, fileNameLength = fileSizeLength)?.let {
            return it
        }

        return null
    }

    private fun decodeStopRecordFileName(
        payload: ByteArray,
        fileNameOffset: Int,
        fileNameLength: Int,
    ): String? {
        if (fileNameOffset < 0 || fileNameLength <= 0 || fileNameOffset + fileNameLength > payload.size) {
            return null
        }

        // Strip spaces, control characters and NUL padding from both ends.
        return String(
            bytes = payload,
            offset = fileNameOffset,
            length = fileNameLength,
            charset = StandardCharsets.UTF_8,
        ).trim { it <= ' ' || it == '\u0000' }.takeIf(::isLikelyAudioFileName)
    }

    private fun parseUInt32BigEndian(source: ByteArray, offset: Int): Long {
        // This needs offset + 4 <= size. It returns -1 otherwise, which callers filter out with
        // takeIf { it >= 0 }. A Long holds the full unsigned range up to 4294967295.
        if (offset + 3 >= source.size) {
            return -1L
        }

        return (
            ((source[offset].toLong() and 0xFF) shl 24) or
                ((source[offset + 1].toLong() and 0xFF) shl 16) or
                ((source[offset + 2].toLong() and 0xFF) shl 8) or
                (source[offset + 3].toLong() and 0xFF)
            )
    }

    private fun parseUdiskModeResponse(response: RecordingResponse): UdiskModeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE4) {
            return null
        }

        // Any status other than 0x01 reports disabled. The raw value is kept in statusValue.
        val statusValue = payload[1].toInt() and 0xFF
        return UdiskModeParseResult(
            enabled = statusValue == 0x01,
            statusValue = statusValue,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseOtaHotspotInfo(
        response: RecordingResponse,
    ): OtaHotspotInfoParseResult? {
        val payload = response.payload
        if (payload.size < 4) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE6) {
            return null
        }

        // Layout: opcode, SSID length, SSID, password length, password. Both lengths must be
        // nonzero and in bounds, and both strings must be non-empty after trimming.
        val ssidLength = payload[1].toInt() and 0xFF
        if (ssidLength <= 0 || 2 + ssidLength > payload.size) {
            return null
        }
        val hotspotSsid = String(payload, 2, ssidLength, StandardCharsets.UTF_8).trim()
        val passwordOffset = 2 + ssidLength
        if (passwordOffset >= payload.size) {
            return null
        }
        val passwordLength = payload[passwordOffset].toInt() and 0xFF
        val passwordStart = passwordOffset + 1
        if (passwordLength <= 0 || passwordStart + passwordLength > payload.size) {
            return null
        }
        val hotspotPassword = String(payload, passwordStart, passwordLength, StandardCharsets.UTF_8).trim()
        if (hotspotSsid.isEmpty() || hotspotPassword.isEmpty()) {
            return null
        }

        return OtaHotspotInfoParseResult(
            hotspotSsid = hotspotSsid,
            hotspotPassword = hotspotPassword,
            host = "192.168.10.1",
            port = 22000,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseOtaStartUpgradeAck(response: RecordingResponse): OtaStartUpgradeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE7) {
            return null
        }

        // Any status other than 0x01 counts as not accepted. The raw value is kept.
        val statusValue = payload[1].toInt() and 0xFF
        return OtaStartUpgradeParseResult(
            accepted = statusValue == 0x01,
            statusValue = statusValue,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseDeviceVersionResponse(
        response: RecordingResponse,
    ): DeviceVersionParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE3) {
            return null
        }

        // Everything after the opcode is text. It is trimmed of control characters and NUL
        // padding, then cut at the first comma. For example, "V1.2,abc" becomes "V1.2".
        val version = String(payload, 1, payload.size - 1, StandardCharsets.UTF_8)
            .trim { it <= ' ' || it == '\u0000' }
            .substringBefore(",")
            .trim()
        if (version.isEmpty()) {
            return null
        }

        return DeviceVersionParseResult(
            version = version,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

    private fun parseSyncTimeResponse(
        response: RecordingResponse,
    ): SyncTimeParseResult? {
        val payload = response.payload
        if (payload.size < 2) {
            return null
        }
        if ((payload[0].toInt() and 0xFF) != 0xE5) {
            return null
        }

        // Any status other than 0x01 counts as not synced. The raw value is kept.
        val statusValue = payload[1].toInt() and 0xFF
        return SyncTimeParseResult(
            synced = statusValue == 0x01,
            statusValue = statusValue,
            rawPayload = payload.copyOf(),
            rawMessage = response.message,
        )
    }

}
