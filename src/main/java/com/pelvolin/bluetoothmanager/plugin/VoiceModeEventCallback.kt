/*
 * Answers a pending Flutter call with the device's current voice mode, sent as a map of the mode
 * and the left and right maximum and current values, posted to manager.mainHandler.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.VoiceMode
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback
import com.jieli.bluetooth.utils.JL_Log
import io.flutter.plugin.common.MethodChannel

/**
 * 返回当前声音模式，收到一次后移除自身
 */
class VoiceModeEventCallback(
    private val manager: BluetoothManager,
    private val controller: RCSPController,
    private val result: MethodChannel.Result
) : BTRcspEventCallback() {
    override fun onCurrentVoiceMode(device: BluetoothDevice?, voiceMode: VoiceMode) {
        JL_Log.d(manager.tag, ">>>>>>>> voiceMode $voiceMode")
        val map = mapOf(
            "mode" to voiceMode.mode,
            "leftMax" to voiceMode.leftMax,
            "leftCurVal" to voiceMode.leftCurVal,
            "rightMax" to voiceMode.rightMax,
            "rightCurVal" to voiceMode.rightCurVal
        )
        // 输出一次
        manager.mainHandler?.post { result.success(map) }
        // Removing itself after the first report stops later voice-mode events from replying to
        // result a second time, which a MethodChannel result does not allow.
        controller.removeBTRcspEventCallback(this)
    }
}
