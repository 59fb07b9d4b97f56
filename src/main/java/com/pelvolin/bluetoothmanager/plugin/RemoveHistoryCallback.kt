/*
 * Logs the result of removing a history device. Neither outcome reaches Flutter, and the error's
 * details are not included in the log.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.util.Log

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.interfaces.IActionCallback

/**
 * 历史记录删除回调
 */
internal class RemoveHistoryCallback(private val manager: BluetoothManager) :
    IActionCallback<HistoryBluetoothDevice> {

    override fun onError(error: BaseError?) {
        Log.d(manager.tag, ">>>>>>>>>>>> 删除失败")
    }

    override fun onSuccess(history: HistoryBluetoothDevice?) {
        // With a null history, the message reads "remove nullok".
        Log.i(manager.tag, "remove ${history?.name}ok")
    }
}
