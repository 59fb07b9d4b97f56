package com.prirotia.recording.card.lib

import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.exception.RecordControlFailedException
import com.prirotia.recording.card.lib.exception.RecordingGainFailedException
import com.prirotia.recording.card.lib.exception.RecordingModeQueryFailedException
import com.prirotia.recording.card.lib.exception.RecordingModeSwitchFailedException
import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.RecordControlResult
import com.prirotia.recording.card.lib.model.RecordingGainResult
import com.prirotia.recording.card.lib.model.RecordingModeQueryResult
import com.prirotia.recording.card.lib.model.RecordingModeSwitchResult
import com.prirotia.recording.card.lib.model.SyncTimeResult
import com.prirotia.recording.card.lib.model.UdiskModeResult
import com.prirotia.recording.card.lib.protocol.RecordingResponse

/**
 * Every handler below follows the same rule. It reads the pending request under the object's lock
 * and parses outside it. It then claims the request under the lock again, and only if the same
 * instance is still pending. A request is completed at most once, even if it is replaced or
 * cleared in between.
 */
object RecordingCardSdk {

    /**
     * Timeout and settle runnables are posted on this handler, so removeCallbacks must go through
     * the same instance to cancel them.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    internal fun handleRecordControlResponse(runtime: SdkRuntime, response: RecordingResponse) {
        // With nothing pending, every response for this command is dropped.
        val pending = synchronized(this) { runtime.pendingRecordControl } ?: return
        // Infrastructure messages are skipped before parsing and are not kept in observedPayloads.
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordControlResponse(response, pending.action)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordControl === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    // Keeps only the 8 most recent unparsed payloads, so with 9 unparsed frames
                    // the first is dropped.
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        // Clearing the field and cancelling the queued timeout together means the timeout and the
        // response cannot both complete this request. The identity check stops a reply from
        // completing a newer request that replaced this one.
        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordControl !== pending) {
                null
            } else {
                runtime.pendingRecordControl = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // Callbacks run after the lock is released, so callback code never runs while this lock is
        // held.
        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordControlFailedException(
                    "record control failed action=${callbackTarget.action}, state=${parsed.state}, " +
                            "raw=${parsed.rawPayload.toHexString()}",
                    callbackTarget.action,
                    parsed.state,
                    parsed.rawPayload
                )
            )
            return
        }
        callbackTarget.callback.onSuccess(
            RecordControlResult(
                action = callbackTarget.action,
                state = parsed.state,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage,
                stopSuccess = parsed.stopSuccess,
                stopDurationSeconds = parsed.stopDurationSeconds,
                stopFileName = parsed.stopFileName,
                stopFileCreatedAt = parsed.stopFileCreatedAt
            )
        )
        // Capture side effects run only after a successful callback. A failed action never starts
        // or finalizes streaming capture.
        when (callbackTarget.action) {
            RecordControlAction.START_NEW,
            RecordControlAction.CONTINUE,
            RecordControlAction.START -> {
                ensureStreamingCapture(runtime)
            }
            RecordControlAction.STOP -> {
                finalizeStreamingCaptureOnStop(runtime, parsed)
            }
            // Pausing leaves streaming capture as it is.
            RecordControlAction.PAUSE -> Unit
        }
    }

    internal fun handleRecordStateResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordStateQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordStateResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordStateQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordStateQuery !== pending) {
                null
            } else {
                runtime.pendingRecordStateQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        callbackTarget.callback.onSuccess(parsed)
    }

    internal fun handleRecordingFileListResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingFileListQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingFileListFrame(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingFileListQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    // File-list frames keep a longer history of 12 unparsed payloads, because a
                    // listing spans several frames.
                    if (pending.observedPayloads.size > 12) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            if (runtime.config.enableLog) {
                "file-list frame ignored. message=${response.message}, " +
                        "payload=${response.payload.toHexString()}"
            }
            return
        }

        // A parsed frame does not complete the query. It only adds files and re-arms the settle
        // timer, and the settle runnable delivers the accumulated list.
        synchronized(this) {
            if (runtime.pendingRecordingFileListQuery !== pending) {
                return@synchronized
            }
            // Files from every frame are appended in arrival order with no de-duplication.
            pending.files.addAll(parsed.files)
            // A copy is stored, and at most the latest 32 frame payloads are kept.
            pending.rawPayloads += parsed.rawPayload.copyOf()
            if (pending.rawPayloads.size > 32) {
                pending.rawPayloads.removeAt(0)
            }
            // Holds the message of the last frame only.
            pending.latestSourceMessage = response.message
            // Restart the settle timer so the list completes only after frames stop arriving
            mainHandler.removeCallbacks(pending.settleRunnable)
            // Frames at 0 ms and 1000 ms give a settle time of 2200 ms. A gap longer than 1200 ms
            // between frames ends the list early.
            mainHandler.postDelayed(pending.settleRunnable, 1200L)
        }
        if (runtime.config.enableLog) {
            val sample = parsed.files.firstOrNull()?.fileName ?: "-"
            "file-list frame parsed files=${parsed.files.size}, first=$sample, " +
                    "payload=${parsed.rawPayload.toHexString()}"
        }
    }

    internal fun handleRecordingGainResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingGain } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingGainResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingGain === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }
        // A query and a set are answered with different command codes
        val expectedCommand = if (pending.requestedGain == null) 0x06 else 0x0B
        // A reply with the other command code stays pending and is recorded like an unparsable
        // frame. The timeout can still fire.
        if (parsed.commandCode != expectedCommand) {
            synchronized(this) {
                if (runtime.pendingRecordingGain === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordingGain !== pending) {
                null
            } else {
                runtime.pendingRecordingGain = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // A device-reported failure goes to onFailure with the requested gain, which is null for a
        // query.
        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordingGainFailedException(
                    "recording gain call failed request=${callbackTarget.requestedGain}, raw=${parsed.rawPayload.toHexString()}",
                    callbackTarget.requestedGain,
                    parsed.rawPayload
                )
            )
            return
        }

        // The success flag is passed as true because failures have already returned.
        callbackTarget.callback.onSuccess(
            RecordingGainResult(
                parsed.gain,
                true,
                parsed.statusCode,
                callbackTarget.requestedGain,
                parsed.sourceMessage,
                parsed.rawPayload
            )
        )
    }

    internal fun handleRecordingModeQueryResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingModeQuery } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingModeQueryResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingModeQuery === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordingModeQuery !== pending) {
                null
            } else {
                runtime.pendingRecordingModeQuery = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // A query that succeeds but reports no mode is still a failure for the caller.
        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordingModeQueryFailedException(
                    "query recording mode failed raw=${parsed.rawPayload.toHexString()}",
                    parsed.rawPayload
                )
            )
            return
        }
        val queriedMode = parsed.mode
        if (queriedMode == null) {
            callbackTarget.callback.onFailure(
                RecordingModeQueryFailedException(
                    "query recording mode failed due to empty mode raw=${parsed.rawPayload.toHexString()}",
                    parsed.rawPayload
                )
            )
            return
        }

        callbackTarget.callback.onSuccess(
            RecordingModeQueryResult(
                mode = queriedMode,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage
            )
        )
        // lastRecordingMode changes only after the success callback returns, so the callback still
        // sees the previous value. A failed query leaves it unchanged.
        synchronized(this) {
            runtime.lastRecordingMode = queriedMode
        }
    }

    internal fun handleRecordingModeSwitchResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingRecordingModeSwitch } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseRecordingModeSwitchResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingRecordingModeSwitch === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingRecordingModeSwitch !== pending) {
                null
            } else {
                runtime.pendingRecordingModeSwitch = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        if (!parsed.success) {
            callbackTarget.callback.onFailure(
                RecordingModeSwitchFailedException(
                    "recording mode switch failed mode=${callbackTarget.mode}, raw=${parsed.rawPayload.toHexString()}",
                    callbackTarget.mode,
                    parsed.rawPayload
                )
            )
            return
        }

        // The result and lastRecordingMode use the mode the device reported, not the mode that was
        // requested.
        callbackTarget.callback.onSuccess(
            RecordingModeSwitchResult(
                mode = parsed.mode,
                success = true,
                rawPayload = parsed.rawPayload,
                sourceMessage = parsed.sourceMessage
            )
        )
        synchronized(this) {
            runtime.lastRecordingMode = parsed.mode
        }
    }

    internal fun handleSyncTimeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingSyncTime } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseSyncTimeResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingSyncTime === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingSyncTime !== pending) {
                null
            } else {
                runtime.pendingSyncTime = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // A sync-time reply never goes to onFailure. A device failure arrives through onSuccess
        // with success = false.
        callbackTarget.callback.onSuccess(
            SyncTimeResult(
                success = parsed.success,
                statusCode = parsed.statusCode,
                sourceMessage = parsed.sourceMessage,
                rawPayload = parsed.rawPayload
            )
        )
    }

    internal fun handleUdiskModeResponse(runtime: SdkRuntime, response: RecordingResponse) {
        val pending = synchronized(this) { runtime.pendingUdiskMode } ?: return
        if (isInfrastructureResponse(response.message)) return

        val parsed = parseUdiskModeResponse(response)
        if (parsed == null) {
            synchronized(this) {
                if (runtime.pendingUdiskMode === pending) {
                    pending.observedPayloads += response.payload.toHexString()
                    if (pending.observedPayloads.size > 8) {
                        pending.observedPayloads.removeAt(0)
                    }
                }
            }
            return
        }

        val callbackTarget = synchronized(this) {
            if (runtime.pendingUdiskMode !== pending) {
                null
            } else {
                runtime.pendingUdiskMode = null
                mainHandler.removeCallbacks(pending.timeoutRunnable)
                pending
            }
        } ?: return

        // The enabled state comes from the reply, and the requested mode is passed alongside it so
        // the caller can compare the two.
        callbackTarget.callback.onSuccess(
            UdiskModeResult(
                parsed.enabled,
                parsed.statusCode,
                callbackTarget.requestedMode,
                parsed.sourceMessage,
                parsed.rawPayload
            )
        )
    }

}
