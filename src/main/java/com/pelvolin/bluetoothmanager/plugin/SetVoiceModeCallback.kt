/*
 * Answers the pending Flutter result once for a voice-mode action: success replies 0 and error
 * replies -1, both posted through the manager's main handler. The AtomicBoolean is shared with the
 * caller, so whichever outcome first flips it from false to true is the one that replies.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 操作结果回调（只调用一次）
 */
internal class SetVoiceModeCallback(
    private val resultCalled: AtomicBoolean,
    private val manager: BluetoothManager,
    private val result: MethodChannel.Result
) : OnRcspActionCallback<Boolean> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        // compareAndSet makes the check and the set a single atomic step, so two outcomes on
        // different threads cannot both reply; any later outcome only logs a warning.
        if (resultCalled.compareAndSet(false, true)) {
            manager.mainHandler?.post { result.success(-1) }
        } else {
            Log.w(
                manager.tag,
                "onError, but result.success already called, ignoring duplicate call"
            )
        }
    }

    override fun onSuccess(device: BluetoothDevice?, message: Boolean?) {
        if (resultCalled.compareAndSet(false, true)) {
            manager.mainHandler?.post { result.success(0) }
        } else {
            Log.w(
                manager.tag,
                "onSuccess, but result.success already called, ignoring duplicate call"
            )
        }
    }
}
