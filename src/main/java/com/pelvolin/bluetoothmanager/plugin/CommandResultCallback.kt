/*
 * Turns the outcome of an RCSP command into a Flutter reply: a zero command status yields 0, while
 * a nonzero status or an error code yields -1, each posted through the manager's main handler.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback

import io.flutter.plugin.common.MethodChannel

/**
 * 发送固定指令结果回调
 */
internal class CommandResultCallback(
    private val manager: BluetoothManager,
    private val result: MethodChannel.Result
) : RcspCommandCallback {
    override fun onCommandResponse(device: BluetoothDevice?, cmd: CommandBase<*, *>) {
        // Any nonzero status, positive or negative, counts as failure.
        if (cmd.status != 0) {
            manager.mainHandler?.post { result.success(-1) }
        } else {
            manager.mainHandler?.post { result.success(0) }
        }
    }

    override fun onErrCode(device: BluetoothDevice?, error: BaseError?) {
        manager.mainHandler?.post { result.success(-1) }
    }
}
