package com.prirotia.recording.card.lib

import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.prirotia.recording.card.lib.exception.DeleteRecordingFileFailedException
import com.prirotia.recording.card.lib.exception.NoiseReductionModeFailedException
import com.prirotia.recording.card.lib.model.BatteryLevelQueryResult
import com.prirotia.recording.card.lib.model.DeleteRecordingFileResult
import com.prirotia.recording.card.lib.model.DeviceVersionQueryResult
import com.prirotia.recording.card.lib.model.DiskUsageQueryResult
import com.prirotia.recording.card.lib.model.NoiseReductionModeResult
import com.prirotia.recording.card.lib.model.OtaHotspotInfoResult
import com.prirotia.recording.card.lib.model.OtaUpgradeStartResult
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import java.security.KeyStore
import java.util.Locale
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

@Suppress(
    "LargeClass",
    "LongMethod",
    "TooGenericExceptionCaught",
    "SwallowedException",
)
object RecordingCardSdk {

    /**
     * This caps the number of audio frames buffered for one streaming capture before new frames
     * are dropped.
     */
    private const val STREAMING_QUEUE_CAPACITY = 4096
    /**
     * With 50, the check matches the 1st, 51st and 101st dropped frame, and so on.
     */
    private const val STREAMING_LOG_SAMPLE_INTERVAL = 50
    /**
     * This caps the number of unparsed payload hex strings kept on each pending request.
     */
    private const val PENDING_PAYLOAD_DUMP_LIMIT = 8

    /**
     * Request timeouts run on the main looper. Completing a request removes its timeoutRunnable
     * from this handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    enum class WifiControlFrameKind {
        INFO,
        ACK,
    }

    private fun getOrCreateCheckDevKey(): SecretKey {
        // AndroidKeyStore has to be loaded with a null parameter before any lookup.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey("recording_card_check_dev_key", null)
        // An existing secret key under the alias is reused, so the key stays the same across
        // calls.
        if (existing is SecretKey) return existing

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        // GCM requires ENCRYPTION_PADDING_NONE. The 256-bit AES key is created and kept inside
        // AndroidKeyStore.
        val parameterSpec = KeyGenParameterSpec.Builder(
            "recording_card_check_dev_key",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(parameterSpec)
        return keyGenerator.generateKey()
    }

    internal fun handleBatteryLevelResponse(runtime: SdkRuntime, response: RecordingResponse) {
        // The pending request is read under the lock, and a response with no request waiting is
        // dropped before any parsing happens.
        val pending = synchronized(this) { runtime.pendingBatteryLevelQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseBatteryLevelResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingBatteryLevelQuery === pending) {
                    // The identity check keeps payloads from being attached to a request that has
                    // already finished. Only the newest PENDING_PAYLOAD_DUMP_LIMIT entries are
                    // kept: with a limit of 8, the 9th entry evicts the 1st.
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        // Parsing ran outside the lock, so a timeout or a newer request may have replaced this
        // pending entry. Only the caller that still finds the same instance (===) clears it and
        // cancels its timeout, so each callback fires at most once.
        val target = synchronized(this) {
            if (runtime.pendingBatteryLevelQuery !== pending) {
                null
            } else {
                runtime.pendingBatteryLevelQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // The callback runs outside the lock, so client code can issue a new request from inside
        // it without holding this object's monitor.
        target.callback.onSuccess(
            BatteryLevelQueryResult(
                batteryLevel = parsed.batteryLevel,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
            ),
        )
    }

    internal fun handleBleFileDownloadResponse(runtime: SdkRuntime, response: RecordingResponse) {
        if (isInfrastructureResponse(response.message)) return
        val payload = response.payload
        // Empty payloads carry no file data and are skipped before the frame check.
        if (payload.isEmpty()) return
        val message = response.message.orEmpty()
        // A blank message also counts as a BLE frame. Any other tagged message is ignored here.
        val bleFrame = message.isBlank() || message.startsWith("BLE_NOTIFY:")
        if (!bleFrame) return
        processBleFileDownloadPayload(runtime, payload)
    }

    internal fun handleDeleteRecordingFileResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) {
            runtime.pendingDeleteRecordingFile
        } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseDeleteRecordingFileResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingDeleteRecordingFile === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingDeleteRecordingFile !== pending) {
                null
            } else {
                runtime.pendingDeleteRecordingFile = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // Once a delete response is parsed, the request always completes: a device-reported
        // failure goes to onFailure with the file name and raw payload.
        if (!parsed.success) {
            target.callback.onFailure(
                DeleteRecordingFileFailedException(
                    "delete recording file failed fileName=${target.fileName}, raw=${parsed.rawPayload.toHexString()}",
                    target.fileName,
                    parsed.rawPayload,
                ),
            )
            return
        }

        target.callback.onSuccess(
            DeleteRecordingFileResult(
                fileName = target.fileName,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
            ),
        )
    }

    internal fun handleDeviceVersionResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingDeviceVersionQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseDeviceVersionResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingDeviceVersionQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingDeviceVersionQuery !== pending) {
                null
            } else {
                runtime.pendingDeviceVersionQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        target.callback.onSuccess(
            DeviceVersionQueryResult(
                versionBytes = parsed.version,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
            ),
        )
    }

    internal fun handleDiskUsageResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingDiskUsageQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseDiskUsageResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingDiskUsageQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingDiskUsageQuery !== pending) {
                null
            } else {
                runtime.pendingDiskUsageQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        target.callback.onSuccess(
            DiskUsageQueryResult(
                usedMegabytes = parsed.usedMegabytes,
                totalKilobytes = parsed.totalKilobytes,
                usedBytes = parsed.usedBytes,
                totalBytes = parsed.totalBytes,
                sourceMessage = parsed.sourceMessage,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    internal fun handleNoiseReductionModeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) {
            runtime.pendingNoiseReductionMode
        } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseNoiseReductionModeResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingNoiseReductionMode === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        // A response whose command code does not match the pending request is treated like an
        // unparseable one: its hex is kept for diagnostics and the request stays open. A null
        // requestedMode expects 0x07; any requested mode expects 0x0C.
        val expectedCode = if (pending.requestedMode == null) 0x07 else 0x0C
        if (parsed.commandCode != expectedCode) {
            synchronized(this) {
                if (runtime.pendingNoiseReductionMode === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingNoiseReductionMode !== pending) {
                null
            } else {
                runtime.pendingNoiseReductionMode = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // A parsed failure still clears the pending request. The requested mode and raw payload go
        // into the exception.
        if (!parsed.success) {
            target.callback.onFailure(
                NoiseReductionModeFailedException(
                    "noise reduction call failed request=${target.requestedMode}, raw=${parsed.rawPayload.toHexString()}",
                    target.requestedMode,
                    parsed.rawPayload,
                ),
            )
            return
        }

        target.callback.onSuccess(
            NoiseReductionModeResult(
                enabled = parsed.enabled,
                success = true,
                statusCode = parsed.statusCode,
                requestedMode = target.requestedMode,
                sourceMessage = parsed.sourceMessage,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    internal fun handleOtaOpenWifiResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingOtaOpenWifi } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseOtaHotspotInfo(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingOtaOpenWifi === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingOtaOpenWifi !== pending) {
                null
            } else {
                runtime.pendingOtaOpenWifi = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // The latest open-Wi-Fi info and the hotspot SSID are stored before the callback runs, so
        // code inside the callback reading the runtime sees the new values.
        synchronized(this) {
            runtime.latestWifiOpenInfo = WifiControlParseResult(
                frameKind = WifiControlFrameKind.INFO,
                parseSucceeded = true,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
                ssid = parsed.ssid,
                password = parsed.password,
                ipv4Address = parsed.ip,
                port = parsed.port,
            )
            runtime.otaHotspotSsid = parsed.ssid
        }

        target.callback.onSuccess(
            OtaHotspotInfoResult(
                ssid = parsed.ssid,
                password = parsed.password,
                ip = parsed.ip,
                port = parsed.port,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    internal fun handleOtaStartUpgradeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingOtaStartUpgrade } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseOtaStartUpgradeAck(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingOtaStartUpgrade === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > PENDING_PAYLOAD_DUMP_LIMIT) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val target = synchronized(this) {
            if (runtime.pendingOtaStartUpgrade !== pending) {
                null
            } else {
                runtime.pendingOtaStartUpgrade = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // A parsed ack always completes through onSuccess, even when it reports failure. Callers
        // must read success and statusCode.
        target.callback.onSuccess(
            OtaUpgradeStartResult(
                requestedUrl = target.requestedUrl,
                success = parsed.success,
                statusCode = parsed.statusCode,
                rawPayload = parsed.rawPayload,
            ),
        )
    }

    /**
     * 从原始 BLE Notify payload 中提取实时录音音频帧。
     *
     * 仅处理带 `BLE_NOTIFY:` 前缀、走 FFE4 通道、并通过 [isLikelyStreamingControlFrame]
     * 排除控制帧后的纯音频数据。空闲期（无 pendingStreamingCapture）直接丢弃；
     * 队列满或写入失败时累计丢包统计。
     */
    internal fun handleRealtimeStreamingAudioPayload(
        runtime: SdkRuntime,
        response: RecordingResponse,
    ) {
        val message = response.message ?: return
        // This prefix check ignores case. The file-download path uses a case-sensitive startsWith.
        if (!message.startsWith("BLE_NOTIFY:", ignoreCase = true)) return
        // Locale.US keeps the lowercase result independent of the device locale, for example the
        // Turkish dotted and dotless i, so the characteristic match stays stable.
        val lowerMessage = message.lowercase(Locale.US)
        if (!lowerMessage.contains("0000ffe4")) return

        val payload = response.payload
        // Empty payloads and frames that look like control frames never reach the audio queue.
        if (payload.isEmpty() || isLikelyStreamingControlFrame(payload)) return

        // While no capture is pending, audio frames are dropped and nothing is counted.
        val pending = synchronized(this) { runtime.pendingStreamingCapture } ?: return
        // The size check enforces STREAMING_QUEUE_CAPACITY whatever bound the queue has itself. A
        // failed offer is counted as a drop in the same way. copyOf stores a separate array, so
        // later writes to the response payload cannot change a queued frame.
        if (pending.queue.size >= STREAMING_QUEUE_CAPACITY || !pending.queue.offer(payload.copyOf())) {
            pending.droppedFrames += 1
            pending.droppedBytes += payload.size
            if (runtime.config.enableLog &&
                pending.droppedFrames % STREAMING_LOG_SAMPLE_INTERVAL == 1
            ) {
                // 丢包统计只在此处拼装，不对外输出
                "streaming capture queue full: droppedFrames=${pending.droppedFrames}, " +
                    "droppedBytes=${pending.droppedBytes}"
            }
        }
    }
}
