/*
 * Starts a scan through manager.btManager for the call's time argument, using 10000 when it is
 * absent, and returns scan's result unchanged.
 */
package com.pelvolin.bluetoothmanager.plugin

import io.flutter.plugin.common.MethodCall

/**
 * 扫描
 */
internal class ScanAction(private val call: MethodCall, private val manager: BluetoothManager) :
    () -> Any? {
    override fun invoke(): Any? {
        val time: Int = call.argument("time") ?: 10000
        return manager.btManager.scan(time)
    }
}
