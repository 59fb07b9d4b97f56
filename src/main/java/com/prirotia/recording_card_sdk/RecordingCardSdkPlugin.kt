/*
 * Bridges a Flutter app to the native RecordingCardSdk, using a method channel for requests and an
 * event channel for pushed updates. Each incoming call is dispatched by name to a handler. The
 * handler reads its arguments and calls the matching SDK operation with a timeout and an anonymous
 * callback. It answers the Dart future later, from that callback. Every callback result, state
 * change, raw response and download progress update is posted through one main-looper Handler
 * before it touches a channel. State, response and error events only start flowing after
 * "initialize" has registered the SDK listener.
 */
package com.prirotia.recording_card_sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.prirotia.recording.card.lib.RecordingCardSdk
import com.prirotia.recording.card.lib.callback.BatteryLevelQueryCallback
import com.prirotia.recording.card.lib.callback.BleFileDownloadCallback
import com.prirotia.recording.card.lib.callback.DeleteRecordingFileCallback
import com.prirotia.recording.card.lib.callback.DeviceVersionQueryCallback
import com.prirotia.recording.card.lib.callback.DiskUsageQueryCallback
import com.prirotia.recording.card.lib.callback.NoiseReductionModeCallback
import com.prirotia.recording.card.lib.callback.OtaHotspotInfoCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeStartCallback
import com.prirotia.recording.card.lib.callback.OtaUpgradeVerifyCallback
import com.prirotia.recording.card.lib.callback.RecordControlCallback
import com.prirotia.recording.card.lib.callback.RecordStateQueryCallback
import com.prirotia.recording.card.lib.callback.RecordingCardListener
import com.prirotia.recording.card.lib.callback.RecordingFileListCallback
import com.prirotia.recording.card.lib.callback.SyncTimeCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.callback.WifiFileDownloadCallback
import com.prirotia.recording.card.lib.core.RealBleRecordingCardConnector
import com.prirotia.recording.card.lib.model.BatteryLevelQueryResult
import com.prirotia.recording.card.lib.model.BleFileDownloadResult
import com.prirotia.recording.card.lib.model.ConnectionState
import com.prirotia.recording.card.lib.model.DeleteRecordingFileResult
import com.prirotia.recording.card.lib.model.DeviceVersionQueryResult
import com.prirotia.recording.card.lib.model.DiskUsageQueryResult
import com.prirotia.recording.card.lib.model.NoiseReductionModeResult
import com.prirotia.recording.card.lib.model.OtaHotspotInfoResult
import com.prirotia.recording.card.lib.model.OtaUpgradeStartResult
import com.prirotia.recording.card.lib.model.OtaUpgradeVerifyResult
import com.prirotia.recording.card.lib.model.RecordControlResult
import com.prirotia.recording.card.lib.model.RecordStateQueryResult
import com.prirotia.recording.card.lib.model.RecordingCardConfig
import com.prirotia.recording.card.lib.model.RecordingFileListResult
import com.prirotia.recording.card.lib.model.SyncTimeResult
import com.prirotia.recording.card.lib.model.UdiskModeResult
import com.prirotia.recording.card.lib.model.WifiControlResult
import com.prirotia.recording.card.lib.model.WifiFileDownloadResult
import com.prirotia.recording.card.lib.protocol.RecordingResponse

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.ByteArrayOutputStream

/**
 * A single instance answers method calls and also serves the event stream's listen and cancel, so
 * both channels share the sink and handler held below.
 */
class RecordingCardSdkPlugin :
  FlutterPlugin,
  MethodCallHandler,
  EventChannel.StreamHandler {
  /**
   * Taken from the engine binding and handed to the SDK in initialize; it is lateinit, so any use
   * before onAttachedToEngine throws.
   */
  private lateinit var context: Context
  private lateinit var channel: MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * Null while no Dart listener is subscribed; emit reads it with a safe call, so events produced
   * in that time are dropped, not buffered.
   */
  private var eventSink: EventChannel.EventSink? = null
  /**
   * Bound to the main looper so every reply and event reaches Flutter on the platform thread,
   * whatever thread the SDK callbacks run on.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
    // Registering this object for both channels ties request handling and event delivery to the
    // same instance state.
    channel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // The sink from the newest subscription overwrites any earlier one, so only the latest Dart
    // listener receives events.
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Unhooks both channels and drops the sink; the SDK is not released here, only through the
    // "release" method call.
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    eventSink = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // runCatching only catches exceptions thrown synchronously during dispatch, such as a missing
    // required argument; failures reported later through SDK callbacks are answered by those
    // callbacks instead.
    runCatching {
      when (call.method) {
        "initialize" -> initialize(call, result)
        "release" -> {
          RecordingCardSdk.release()
          result.success(null)
        }
        "isInitialized" -> result.success(RecordingCardSdk.isInitialized())
        "startScan" -> result.error(
          "UNSUPPORTED",
          "Android SDK connects by MAC address and does not expose scanning.",
          null
        )
        "stopScan" -> result.success(null)
        "connect" -> connect(call, result)
        "disconnect" -> {
          RecordingCardSdk.disconnect()
          result.success(null)
        }
        "currentState" -> result.success(RecordingCardSdk.currentState.name)
        "queryDeviceVersion" -> queryDeviceVersion(call, result)
        "queryRecordState" -> queryRecordState(call, result)
        "queryDiskUsage" -> queryDiskUsage(call, result)
        "queryBatteryLevel" -> queryBatteryLevel(call, result)
        "queryNoiseReductionMode" -> queryNoiseReductionMode(call, result)
        "setNoiseReductionMode" -> setNoiseReductionMode(call, result)
        "queryUdiskMode" -> queryUdiskMode(call, result)
        "setUdiskMode" -> setUdiskMode(call, result)
        "queryRecordingFiles" -> queryRecordingFiles(call, result)
        "deleteRecordingFile" -> deleteRecordingFile(call, result)
        "syncDeviceTime" -> syncDeviceTime(call, result)
        "requestOtaHotspotInfo" -> requestOtaHotspotInfo(call, result)
        "sendOtaUpgradeCommand" -> sendOtaUpgradeCommand(call, result)
        "verifyOtaUpgrade" -> verifyOtaUpgrade(call, result)
        "controlWifi" -> controlWifi(call, result)
        "startNewRecording" -> startNewRecording(call, result)
        "resumeRecording" -> resumeRecording(call, result)
        "pauseRecording" -> pauseRecording(call, result)
        "stopRecording" -> stopRecording(call, result)
        "downloadRecordingFileByBle" -> downloadRecordingFileByBle(call, result)
        "downloadRecordingFileByWifi" -> downloadRecordingFileByWifi(call, result)
        else -> result.notImplemented()
      }
    }.onFailure {
      // Any synchronous throw becomes an SDK_ERROR reply with the full stack trace as details. For
      // example, "connect" without macAddress makes requiredString throw "macAddress is required",
      // which lands here.
      result.error("SDK_ERROR", it.message, it.stackTraceToString())
    }
  }

  private fun initialize(call: MethodCall, result: Result) {
    // Absent arguments fall back to false or to orEmpty, so building the config never throws;
    // whether those values are accepted is left to RecordingCardSdk.initialize.
    val config = RecordingCardConfig(
      enableLog = call.argument<Boolean>("enableLog") ?: false,
      appKey = call.argument<String>("appKey").orEmpty(),
      signKey = call.argument<String>("signKey").orEmpty(),
      apiBaseUrl = call.argument<String>("apiBaseUrl").orEmpty()
    )
    // A fresh RealBleRecordingCardConnector is built on every initialize call, and the returned
    // reinitialized flag is passed back to Dart unchanged.
    val initResult = RecordingCardSdk.initialize(
      context = context,
      config = config,
      connector = RealBleRecordingCardConnector()
    )
    // The listener is registered after every initialize call, whatever initResult reports; without
    // it no "state", "response" or "error" events reach Dart.
    RecordingCardSdk.updateListener(object : RecordingCardListener {
      override fun onStateChanged(state: ConnectionState) {
        emit("state", mapOf("state" to state.name))
      }

      override fun onResponse(response: RecordingResponse) {
        // The response payload is sent as a lowercase hex string, so Dart receives text rather
        // than a byte list.
        emit(
          "response",
          mapOf(
            "success" to response.success,
            "requestId" to response.requestId,
            "message" to response.message,
            "payloadHex" to response.payload.toHexString()
          )
        )
      }

      override fun onError(throwable: Throwable) {
        // SDK-level errors go out as an "error" event rather than a method reply, because no
        // pending call owns them.
        emitError(throwable)
      }
    })
    // Replied directly on the calling thread, unlike the callback-based handlers, which post their
    // replies.
    result.success(
      mapOf(
        "success" to initResult.success,
        "message" to initResult.message,
        "reinitialized" to initResult.reinitialized
      )
    )
  }

  /**
   * Returns at once with the state read right after connectSdk, which may not yet be connected;
   * later transitions arrive only as "state" events.
   */
  private fun connect(call: MethodCall, result: Result) {
    val macAddress = call.requiredString("macAddress")
    RecordingCardSdk.connectSdk(macAddress)
    result.success(mapOf("macAddress" to macAddress, "state" to RecordingCardSdk.currentState.name))
  }

  private fun queryDeviceVersion(call: MethodCall, result: Result) {
    // Query and setter handlers share this pattern: the timeout comes from the call (5000 ms when
    // timeoutMillis is absent), success is flattened by toMap and posted, and failure is posted as
    // SDK_ERROR. The Dart future stays pending until one of the two callbacks runs.
    RecordingCardSdk.queryDeviceVersion(call.timeoutMillis(), object : DeviceVersionQueryCallback {
      override fun onSuccess(value: DeviceVersionQueryResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun queryRecordState(call: MethodCall, result: Result) {
    RecordingCardSdk.queryRecordState(call.timeoutMillis(), object : RecordStateQueryCallback {
      override fun onSuccess(value: RecordStateQueryResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun queryDiskUsage(call: MethodCall, result: Result) {
    RecordingCardSdk.queryDiskUsage(call.timeoutMillis(), object : DiskUsageQueryCallback {
      override fun onSuccess(value: DiskUsageQueryResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun queryBatteryLevel(call: MethodCall, result: Result) {
    RecordingCardSdk.queryBatteryLevel(call.timeoutMillis(), object : BatteryLevelQueryCallback {
      override fun onSuccess(value: BatteryLevelQueryResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun queryNoiseReductionMode(call: MethodCall, result: Result) {
    RecordingCardSdk.queryNoiseReductionMode(call.timeoutMillis(), object : NoiseReductionModeCallback {
      override fun onSuccess(value: NoiseReductionModeResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun setNoiseReductionMode(call: MethodCall, result: Result) {
    // enabled is required; when it is absent, requiredBool throws before the SDK is called, and
    // the reply comes from onMethodCall's failure branch.
    RecordingCardSdk.setNoiseReductionMode(
      call.requiredBool("enabled"),
      call.timeoutMillis(),
      object : NoiseReductionModeCallback {
        override fun onSuccess(value: NoiseReductionModeResult) {
          success(result, toMap(value))
        }

        override fun onFailure(throwable: Throwable) {
          result.failure(throwable)
        }
      }
    )
  }

  private fun queryUdiskMode(call: MethodCall, result: Result) {
    RecordingCardSdk.queryUdiskMode(call.timeoutMillis(), object : UdiskModeCallback {
      override fun onSuccess(value: UdiskModeResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun setUdiskMode(call: MethodCall, result: Result) {
    RecordingCardSdk.setUdiskMode(
      call.requiredBool("enabled"),
      call.timeoutMillis(),
      object : UdiskModeCallback {
        override fun onSuccess(value: UdiskModeResult) {
          success(result, toMap(value))
        }

        override fun onFailure(throwable: Throwable) {
          result.failure(throwable)
        }
      }
    )
  }

  private fun queryRecordingFiles(call: MethodCall, result: Result) {
    // Listing files uses a longer default, 8000 ms, when Dart passes no timeoutMillis.
    RecordingCardSdk.queryRecordingFileList(call.timeoutMillis(8_000L), object : RecordingFileListCallback {
      override fun onSuccess(value: RecordingFileListResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun deleteRecordingFile(call: MethodCall, result: Result) {
    // Blank names are rejected before the SDK call: "  " throws "fileName is required".
    RecordingCardSdk.deleteRecordingFile(
      call.requiredString("fileName"),
      call.timeoutMillis(),
      object : DeleteRecordingFileCallback {
        override fun onSuccess(value: DeleteRecordingFileResult) {
          success(result, toMap(value))
        }

        override fun onFailure(throwable: Throwable) {
          result.failure(throwable)
        }
      }
    )
  }

  private fun syncDeviceTime(call: MethodCall, result: Result) {
    // Only the optional timeout is read; this handler passes no time value of its own.
    RecordingCardSdk.syncDeviceTime(call.timeoutMillis(), object : SyncTimeCallback {
      override fun onSuccess(value: SyncTimeResult) {
        success(result, toMap(value))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun requestOtaHotspotInfo(call: MethodCall, result: Result) {
    RecordingCardSdk.requestOtaHotspotInfo(call.timeoutMillis(8_000L), object : OtaHotspotInfoCallback {
      override fun onSuccess(value: OtaHotspotInfoResult) {
        // Only ssid and password are returned for the OTA hotspot, with no raw payload hex.
        success(result, mapOf("ssid" to value.ssid, "password" to value.password))
      }

      override fun onFailure(throwable: Throwable) {
        result.failure(throwable)
      }
    })
  }

  private fun sendOtaUpgradeCommand(call: MethodCall, result: Result) {
    // url must be non-blank; the default timeout here is 8000 ms.
    RecordingCardSdk.sendOtaUpgradeCommand(
      call.requiredString("url"),
      call.timeoutMillis(8_000L),
      object : OtaUpgradeStartCallback {
        override fun onSuccess(value: OtaUpgradeStartResult) {
          // The start result goes back as its toString text, not as a field map like the other
          // handlers.
          success(result, mapOf("result" to value.toString()))
        }

        override fun onFailure(throwable: Throwable) {
          result.failure(throwable)
        }
      }
    )
  }

  private fun verifyOtaUpgrade(call: MethodCall, result: Result) {
    // targetVersion is optional and passed through as a possibly-null value, unlike the required
    // arguments elsewhere; the default timeout is 6000 ms.
    RecordingCardSdk.verifyOtaUpgrade(
      call.argument<String>("targetVersion"),
      call.timeoutMillis(6_000L),
      object : OtaUpgradeVerifyCallback {
        override fun onSuccess(value: OtaUpgradeVerifyResult) {
          success(result, mapOf("result" to value.toString()))
        }

        override fun onFailure(throwable: Throwable) {
          result.failure(throwable)
        }
      }
    )
  }

  private fun controlWifi(call: MethodCall, result: Result) {
    RecordingCardSdk.controlWifi(
      call.requiredBool("enabled"),
      call.timeoutMillis(),
      object : WifiControlCallback {
        override fun onSuccess(value: WifiControlResult) {
          success(result, toMap(value))
        }

        override fun onFailure(throwable: Throwable) {
          result.failure(throwable)
        }
      }
    )
  }

  private fun startNewRecording(call: MethodCall, result: Result) {
    // position falls back to 0 when Dart omits it.
    RecordingCardSdk.startNewRecording(
      call.argument<Int>("position") ?: 0,
      call.timeoutMillis(),
      recordControlCallback(result)
    )
  }

  private fun resumeRecording(call: MethodCall, result: Result) {
    // The Dart name resumeRecording maps to the SDK's continueRecording.
    RecordingCardSdk.continueRecording(call.timeoutMillis(), recordControlCallback(result))
  }

  private fun pauseRecording(call: MethodCall, result: Result) {
    RecordingCardSdk.pauseRecording(call.timeoutMillis(), recordControlCallback(result))
  }

  private fun stopRecording(call: MethodCall, result: Result) {
    RecordingCardSdk.stopRecording(call.timeoutMillis(), recordControlCallback(result))
  }

  /**
   * Each call builds a new callback bound to its own Result, so each of the four recording-control
   * handlers replies to its own future.
   */
  private fun recordControlCallback(result: Result) = object : RecordControlCallback {
    override fun onSuccess(value: RecordControlResult) {
      success(result, toMap(value))
    }

    override fun onFailure(throwable: Throwable) {
      result.failure(throwable)
    }
  }

  /**
   * Downloads a file over BLE into memory and returns the whole file as one byte array, while
   * progress is streamed as "download" events. Default timeout is 60000 ms.
   */
  private fun downloadRecordingFileByBle(call: MethodCall, result: Result) {
    val fileName = call.requiredString("fileName")
    // Owned by this one download: chunk callbacks append to it and onSuccess hands its contents to
    // Dart, so the full file is held in memory until then.
    val output = ByteArrayOutputStream()
    // startOffset is read as Number so either Int or Long from the codec works; absent means 0.
    RecordingCardSdk.downloadRecordingFileByBle(
      fileName = fileName,
      startOffset = call.argument<Number>("startOffset")?.toLong() ?: 0L,
      timeoutMillis = call.timeoutMillis(60_000L),
      callback = object : BleFileDownloadCallback {
        // rawHeader is not forwarded; Dart gets only the name and totalBytes from the start
        // notification.
        override fun onStart(fileName: String, totalBytes: Long, rawHeader: ByteArray) {
          emit(
            "download",
            mapOf(
              "transport" to "ble",
              "state" to "start",
              "fileName" to fileName,
              "totalBytes" to totalBytes
            )
          )
        }

        override fun onAudioChunk(
          fileName: String,
          chunk: ByteArray,
          receivedBytes: Long,
          totalBytes: Long,
          progress: Int
        ) {
          // Chunks are appended in callback order, so the reply bytes follow the order in which
          // the SDK delivered them.
          output.write(chunk)
          // receivedBytes, totalBytes and progress are forwarded exactly as the SDK reports them;
          // nothing is recomputed from the buffer.
          emit(
            "download",
            mapOf(
              "transport" to "ble",
              "state" to "progress",
              "fileName" to fileName,
              "receivedBytes" to receivedBytes,
              "totalBytes" to totalBytes,
              "progress" to progress
            )
          )
        }

        override fun onSuccess(value: BleFileDownloadResult) {
          // Both this event and the reply go through the same main Handler. The "success" event is
          // queued ahead of the future's completion. fileName here is the requested name from the
          // outer handler.
          emit("download", mapOf("transport" to "ble", "state" to "success", "fileName" to fileName))
          success(result, output.toByteArray())
        }

        override fun onFailure(throwable: Throwable, partialResult: BleFileDownloadResult?) {
          // Bytes already buffered and partialResult are discarded; Dart receives only the error,
          // with no "download" failure event.
          result.failure(throwable)
        }
      }
    )
  }

  /**
   * Same flow as the BLE download, but with no startOffset, a 15000 ms default timeout, and extra
   * "packet" events.
   */
  private fun downloadRecordingFileByWifi(call: MethodCall, result: Result) {
    val fileName = call.requiredString("fileName")
    val output = ByteArrayOutputStream()
    RecordingCardSdk.downloadRecordingFileByWifi(
      fileName = fileName,
      timeoutMillis = call.timeoutMillis(15_000L),
      callback = object : WifiFileDownloadCallback {
        override fun onStart(fileName: String, totalBytes: Long, rawHeader: ByteArray) {
          emit(
            "download",
            mapOf(
              "transport" to "wifi",
              "state" to "start",
              "fileName" to fileName,
              "totalBytes" to totalBytes
            )
          )
        }

        override fun onAudioChunk(
          fileName: String,
          chunk: ByteArray,
          receivedBytes: Long,
          totalBytes: Long,
          progress: Int
        ) {
          output.write(chunk)
          emit(
            "download",
            mapOf(
              "transport" to "wifi",
              "state" to "progress",
              "fileName" to fileName,
              "receivedBytes" to receivedBytes,
              "totalBytes" to totalBytes,
              "progress" to progress
            )
          )
        }

        override fun onSocketPacket(packet: ByteArray) {
          // Packet events carry only the byte count; packets are not written into output, which
          // receives audio chunks only.
          emit(
            "download",
            mapOf("transport" to "wifi", "state" to "packet", "bytes" to packet.size)
          )
        }

        override fun onSuccess(value: WifiFileDownloadResult) {
          emit("download", mapOf("transport" to "wifi", "state" to "success", "fileName" to fileName))
          success(result, output.toByteArray())
        }

        override fun onFailure(throwable: Throwable, partialResult: WifiFileDownloadResult?) {
          result.failure(throwable)
        }
      }
    )
  }

  /**
   * With {"timeoutMillis": 3000}, this returns 3000L; absent or null gives defaultValue, which is
   * 5000 unless the handler passes another value.
   */
  private fun MethodCall.timeoutMillis(defaultValue: Long = 5_000L): Long =
    argument<Number>("timeoutMillis")?.toLong() ?: defaultValue

  /**
   * Blank strings count as missing. The thrown IllegalStateException is caught by onMethodCall
   * only when this runs during dispatch.
   */
  private fun MethodCall.requiredString(name: String): String =
    argument<String>(name)?.takeIf { it.isNotBlank() } ?: error("$name is required")

  /**
   * Only absence is checked here; there is no blank-style test as for strings.
   */
  private fun MethodCall.requiredBool(name: String): Boolean =
    argument<Boolean>(name) ?: error("$name is required")

  private fun Result.failure(throwable: Throwable) {
    // Inside the lambda, the three-argument error resolves to Result.error on the receiver.
    // Details carry throwable.toString(), not the stack trace used for synchronous failures.
    mainHandler.post { error("SDK_ERROR", throwable.message, throwable.toString()) }
  }

  private fun success(result: Result, value: Any?) {
    // Posting makes Result.success run on the platform thread even when the SDK callback fires on
    // a worker thread.
    mainHandler.post { result.success(value) }
  }

  private fun emit(type: String, payload: Map<String, Any?>) {
    // Every event is wrapped as a map with "type" and "payload" keys. The sink is read when the
    // post runs, so an event queued before onCancel is dropped.
    mainHandler.post { eventSink?.success(mapOf("type" to type, "payload" to payload)) }
  }

  private fun emitError(throwable: Throwable) {
    // message may be null, so the toString form is sent alongside it, which still names the
    // exception class.
    emit("error", mapOf("message" to throwable.message, "error" to throwable.toString()))
  }

  /**
   * These toMap overloads flatten SDK result objects into plain maps the codec can carry. Enums
   * become their names, and byte payloads become hex strings.
   */
  private fun toMap(value: DeviceVersionQueryResult) = mapOf(
    "version" to value.version,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  private fun toMap(value: RecordStateQueryResult) = mapOf(
    "state" to value.state.name,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  private fun toMap(value: DiskUsageQueryResult) = mapOf(
    "usedKilobytes" to value.usedKilobytes,
    "totalKilobytes" to value.totalKilobytes,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  private fun toMap(value: BatteryLevelQueryResult) = mapOf(
    "batteryLevel" to value.batteryLevel,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  private fun toMap(value: NoiseReductionModeResult) = mapOf(
    "enabled" to value.enabled,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  private fun toMap(value: UdiskModeResult) = mapOf(
    "enabled" to value.enabled,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  /**
   * Each file entry is reduced to name, duration and creation time, and no raw payload is included
   * for the list.
   */
  private fun toMap(value: RecordingFileListResult) = mapOf(
    "files" to value.files.map {
      mapOf("fileName" to it.fileName, "durationSeconds" to it.durationSeconds, "createdAt" to it.createdAt)
    }
  )

  private fun toMap(value: DeleteRecordingFileResult) = mapOf(
    "fileName" to value.fileName,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  private fun toMap(value: SyncTimeResult) = mapOf(
    "success" to value.success,
    "statusCode" to value.statusCode,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  /**
   * Every field is copied as the SDK reports it, including requestedEnable, so Dart can compare
   * the requested state with success.
   */
  private fun toMap(value: WifiControlResult) = mapOf(
    "requestedEnable" to value.requestedEnable,
    "success" to value.success,
    "ssid" to value.ssid,
    "password" to value.password,
    "ip" to value.ip,
    "port" to value.port,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  /** The stop* fields are passed through unchanged. */
  private fun toMap(value: RecordControlResult) = mapOf(
    "action" to value.action.name,
    "state" to value.state.name,
    "stopSuccess" to value.stopSuccess,
    "stopDurationSeconds" to value.stopDurationSeconds,
    "stopFileName" to value.stopFileName,
    "stopFileCreatedAt" to value.stopFileCreatedAt,
    "rawPayloadHex" to value.rawPayload.toHexString()
  )

  /**
   * Writes two lowercase hex digits per byte, including negative bytes: [0x0A, -1] becomes "0aff",
   * so the output is always twice the array length.
   */
  private fun ByteArray.toHexString(): String = joinToString(separator = "") { "%02x".format(it) }

  companion object {
    /**
     * The Dart side must open channels with exactly these names, or calls and events never reach
     * this plugin.
     */
    private const val CHANNEL_NAME = "recording_card_sdk"
    private const val EVENT_CHANNEL_NAME = "recording_card_sdk/events"
  }
}
