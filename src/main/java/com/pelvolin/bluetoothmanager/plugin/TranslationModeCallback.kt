/*
 * Runs after translation mode has been exited. On success it enters translation mode again with
 * settings from the Flutter call; on error it only logs.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.translation.TranslationMode
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.utils.JL_Log
import io.flutter.plugin.common.MethodCall

/**
 * 退出翻译模式的回调，成功后按调用参数重新进入翻译模式
 */
class TranslationModeCallback(private val manager: BluetoothManager, private val call: MethodCall) :
    OnRcspActionCallback<Int> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        error?.let {
            JL_Log.d(manager.tag, "translationOp?.exitMode error ${error.message}")
        }
    }

    override fun onSuccess(device: BluetoothDevice?, message: Int?) {
        JL_Log.d(manager.tag, "translationOp?.exitMode success")
        // If manager.translationOp is null, the success is only logged and the mode is not
        // re-entered.
        manager.translationOp?.let { impl ->
            val mode = TranslationMode(
                call.argument("mode") ?: 2,
                call.argument("audioType") ?: 2,
                1,
                16000
            )
            // Missing arguments fall back to mode 2, audioType 2 and strategy 0. For example, a
            // call with only mode 1 enters mode 1 with audioType 2 and strategy 0.
            val strategy: Int? = call.argument("strategy")
            impl.enterMode(
                mode.setRecordingStrategy(strategy ?: 0),
                manager.translationCallback
            )
        }
    }
}
