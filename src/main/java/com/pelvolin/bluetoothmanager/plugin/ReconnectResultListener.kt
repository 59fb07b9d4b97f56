/*
 * Maps a history-reconnect outcome to an integer code for the optional onResult function: 0 on
 * success and -1 on failure.
 */
package com.pelvolin.bluetoothmanager.plugin

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.interfaces.OnReconnectHistoryRecordListener

/**
 * 重连历史记录结果回调
 */
internal class ReconnectResultListener(private val onResult: ((Int) -> Void)?) :
    OnReconnectHistoryRecordListener {
    override fun onFailed(history: HistoryBluetoothDevice?, error: BaseError?) {
        // With a null onResult, both outcomes are dropped silently.
        onResult?.invoke(-1)
    }

    override fun onSuccess(record: HistoryBluetoothDevice?) {
        onResult?.invoke(0)
    }
}
