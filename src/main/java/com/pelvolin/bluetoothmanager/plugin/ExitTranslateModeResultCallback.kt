/*
 * Handles the device's reply to leaving translation mode by logging it and setting manager.feed to
 * true. The flag ends up true after a success, or after an error that carries a BaseError.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.utils.JL_Log

/**
 * 翻译模式退出回调
 */
class ExitTranslateModeResultCallback(private val manager: BluetoothManager) :
    OnRcspActionCallback<Int> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        JL_Log.e(manager.tag, "exitTranslateMode退出失败")
        // A null error is only logged, and feed is left as it was.
        if (error != null) {
            JL_Log.d(manager.tag, "translationOp?.exitMode error ${error.message}")
            try {
                if (!manager.feed) {
                    manager.feed = true
                }
            } catch (e: Exception) {

            }
            JL_Log.e(manager.tag, "exitTranslateMode退出失败不为空")

        } else {
            JL_Log.e(manager.tag, "exitTranslateMode退出失败空")

        }
    }

    override fun onSuccess(device: BluetoothDevice?, message: Int?) {
        JL_Log.d(manager.tag, "exitMode success")
        JL_Log.d(manager.tag, "exitTranslateMode success")
        // Success sets feed the same way a non-null error does.
        try {
            if (!manager.feed) {
                manager.feed = true
            }
        } catch (e: Exception) {
        }
    }
}
