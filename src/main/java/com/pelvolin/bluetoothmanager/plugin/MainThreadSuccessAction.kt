/*
 * Replies 0 to the pending Flutter result, posted through the manager's main handler.
 */
package com.pelvolin.bluetoothmanager.plugin

import io.flutter.plugin.common.MethodChannel

/**
 * 在主线程回调成功
 */
internal class MainThreadSuccessAction(
    private val manager: BluetoothManager,
    private val result: MethodChannel.Result
) : () -> Unit {
    override fun invoke() {
        manager.mainHandler?.post { result.success(0) }
    }
}
