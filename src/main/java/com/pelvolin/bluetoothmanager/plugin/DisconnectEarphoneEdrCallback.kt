/*
 * Turns DhfBoxHelper outcomes into string maps for Flutter. A failure becomes type "failure" with
 * its reason, and a success becomes type "success" with the box BLE address and the EDR address.
 * Both maps go to manager.postEvent together with the shared resultCalled flag and the pending
 * result.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.util.Log

import com.melleria.jlbledemo.ble.DhfBoxHelper

import io.flutter.plugin.common.MethodChannel

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * DhfBox 操作结果回调
 */
internal class DisconnectEarphoneEdrCallback(
    private val manager: BluetoothManager,
    private val resultCalled: AtomicBoolean,
    private val result: MethodChannel.Result
) : DhfBoxHelper.Callback {
    override fun onFailure(reason: String) {
        Log.e(manager.tag, "addDhfBoxListener onFailure")
        val errorMap = HashMap<String, String>()
        errorMap["type"] = "failure"
        errorMap["reason"] = reason
        // The shared resultCalled flag is passed through unchanged, because this class never reads
        // or sets it itself.
        manager.postEvent(resultCalled, result, errorMap)
    }

    override fun onSuccess(boxBleAddress: String, edrAddress: String) {
        Log.i(manager.tag, "addDhfBoxListener onSuccess")
        val resultMap = HashMap<String, String>()
        resultMap["type"] = "success"
        resultMap["boxBleAddress"] = boxBleAddress
        resultMap["edrAddress"] = edrAddress
        manager.postEvent(resultCalled, result, resultMap)
    }
}
