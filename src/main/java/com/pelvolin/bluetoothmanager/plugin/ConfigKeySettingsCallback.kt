/*
 * Logs the outcome of a key settings request under manager.tag, with the device name and either
 * the error message or the Int result; nothing is sent back.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.utils.JL_Log

/**
 *  设置按键 回调
 */
class ConfigKeySettingsCallback(private val manager: BluetoothManager) :
    OnRcspActionCallback<Int> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        JL_Log.d(manager.tag, ">>>>>> configKeySettings ${device?.name},,${error?.message}")
    }

    /**
     * A null device or message is logged as the text null rather than skipped.
     */
    override fun onSuccess(device: BluetoothDevice?, message: Int?) {
        JL_Log.d(manager.tag, ">>>>>>configKeySettings ${device?.name},,$message")
    }
}
