/*
 * Logs the result of reading EQ info under manager.tag, with the device name and either the error
 * message or the Boolean result; nothing is sent back.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.utils.JL_Log

/**
 * 获取eq信息回调
 */
class GetEqInfoCallback(private val manager: BluetoothManager) :
    OnRcspActionCallback<Boolean> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        JL_Log.d(manager.tag, ">>>>>> real getEqInfo ${device?.name},,${error?.message}")
    }

    /**
     * A null device or message is logged as the text null rather than skipped.
     */
    override fun onSuccess(device: BluetoothDevice?, message: Boolean?) {
        JL_Log.d(manager.tag, ">>>>>> real getEqInfo ${device?.name},,$message")
    }
}
