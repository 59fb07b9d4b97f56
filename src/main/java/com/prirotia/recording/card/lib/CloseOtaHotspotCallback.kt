/*
 * Turns an asynchronous Wi-Fi control reply into values a blocked caller can read through shared
 * holders and a latch. Whichever callback fires records its outcome and releases the latch. A
 * reply with success false still fills the result but also sets an error holding the payload as
 * hex.
 */
package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.WifiControlCallback
import com.prirotia.recording.card.lib.model.WifiControlResult

import java.util.concurrent.CountDownLatch

import kotlin.jvm.internal.Ref

class CloseOtaHotspotCallback(
    private val closeResult: Ref.ObjectRef<WifiControlResult?>,
    private val closeError: Ref.ObjectRef<Throwable?>,
    private val latch: CountDownLatch
) : WifiControlCallback {
    override fun onSuccess(result: WifiControlResult) {
        closeResult.element = result
        if (!result.success) {
            closeError.element =
                IllegalStateException("close ota hotspot rejected, payload=${RecordingCardSdk.toHexString(result.rawPayload)}")
        }
        // The latch is released only after both holders are written, so a thread returning from
        // await sees them filled.
        latch.countDown()
    }

    override fun onFailure(throwable: Throwable) {
        closeError.element = throwable
        latch.countDown()
    }
}
