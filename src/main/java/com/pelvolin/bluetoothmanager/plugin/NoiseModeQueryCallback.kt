/*
 * Only logs the outcome of a noise-mode query: an error is logged at debug level with its
 * BaseError, and a success logs a fixed marker line.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback

/**
 * 噪声模式查询结果回调
 */
internal class NoiseModeQueryCallback(private val manager: BluetoothManager) :
    OnRcspActionCallback<Boolean> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        // BaseError may be null, and string templating then prints "null".
        Log.d(manager.tag, ">>>>>>>> 获取降噪模式失败BaseError $error")
    }

    override fun onSuccess(device: BluetoothDevice?, message: Boolean?) {
        Log.d(manager.tag, ">>>>>>>> filterNoiseMode")

    }

}
