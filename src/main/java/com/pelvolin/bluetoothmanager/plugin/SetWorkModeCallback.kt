/*
 * Reports a work-mode change to Flutter once. The flutterMode and jlValue values are kept only for
 * log lines. The first outcome to claim the shared resultCalled flag posts 0 for success or -1 for
 * error on the main handler.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback

import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 设置工作模式回调
 */
internal class SetWorkModeCallback(
    private val flutterMode: Int,
    private val jlValue: Int,
    private val resultCalled: AtomicBoolean,
    private val manager: BluetoothManager,
    private val result: MethodChannel.Result
) : OnRcspActionCallback<Int> {
    /**
     * The failure is logged at warn level before the flag check, so even a late, ignored error
     * still appears in the log.
     */
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
        Log.w(
            manager.tag,
            "setWorkMode - 设置失败: flutterMode=$flutterMode, jlValue=$jlValue, error=$error"
        )
        // 发送错误码 -1
        if (resultCalled.compareAndSet(false, true)) {
            // Only the first outcome on the shared flag replies. Unlike SetVoiceModeCallback, a
            // later outcome is dropped without a log.
            manager.mainHandler?.post { result.success(-1) }
        }
    }

    override fun onSuccess(device: BluetoothDevice?, message: Int?) {
        Log.i(manager.tag, "setWorkMode - 设置成功: flutterMode=$flutterMode, jlValue=$jlValue")
        // 发送成功码 0
        if (resultCalled.compareAndSet(false, true)) {
            manager.mainHandler?.post { result.success(0) }
        }
    }
}
