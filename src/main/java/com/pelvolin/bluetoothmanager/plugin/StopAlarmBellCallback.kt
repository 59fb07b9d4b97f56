/*
 * Reports the result of stopping an alarm bell to a Flutter MethodChannel result, sending 0 on
 * success and -1 on error. The shared resultCalled flag lets only the first callback answer, and
 * the answer is posted to manager.mainHandler.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback
import com.jieli.bluetooth.utils.JL_Log
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 包装 MethodChannel.Result，确保只输出一次, 且在主线程输出
 */
class StopAlarmBellCallback(
    private val resultCalled: AtomicBoolean,
    private val manager: BluetoothManager,
    private val result: MethodChannel.Result
) : OnRcspActionCallback<Boolean> {
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        // compareAndSet sets the flag before posting. If mainHandler is null, the flag is still
        // used up and no reply is ever sent.
        if (resultCalled.compareAndSet(false, true)) {
            // 表示没有结束 在主线程
            manager.mainHandler?.post {
                result.success(-1)
            }
        } else {
            JL_Log.d(manager.tag, "方法重复调用")
        }
    }

    override fun onSuccess(device: BluetoothDevice?, message: Boolean?) {
        if (resultCalled.compareAndSet(false, true)) {
            // 表示没有结束 在主线程
            manager.mainHandler?.post {
                result.success(0)
            }
        } else {
            JL_Log.d(manager.tag, "方法重复调用")
        }
    }

}
