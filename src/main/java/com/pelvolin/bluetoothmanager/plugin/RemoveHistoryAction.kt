/*
 * Removes each stored history device whose name and address equal the call's "name" and "address"
 * arguments. Each match goes to btManager along with a RemoveHistoryCallback that only logs.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.util.Log

import io.flutter.plugin.common.MethodCall

/**
 * 删除历史记录
 */
internal class RemoveHistoryAction(
    private val call: MethodCall,
    private val manager: BluetoothManager
) : () -> Unit {
    override fun invoke() {
        val name = call.argument<String>("name")
        val address = call.argument<String>("address")
        manager.getHistoryList(false).forEach { hd ->
            val history = hd.history
            // Every match is removed, not only the first. A missing argument is null, so it
            // matches only a null field.
            if (history.name == name && history.address == address) {
                Log.i(
                    manager.tag,
                    ">>>>>>>>>>>>> removeHistoryDevice ${history.name}"
                )
                manager.btManager.removeHistoryDevice(
                    history,
                    RemoveHistoryCallback(manager)
                )
            }
        }
    }
}
