/*
 * Relays translation events from the device to the manager: errors go to sendTranslateError and
 * mode changes go to sendTranslateMode. Incoming audio only records the sending device as
 * manager.lastDevice.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import android.util.Log

import com.jieli.bluetooth.bean.translation.AudioData
import com.jieli.bluetooth.bean.translation.TranslationMode
import com.jieli.bluetooth.interfaces.rcsp.translation.TranslationCallback
import com.jieli.bluetooth.utils.JL_Log

/**
 * 翻译事件回调
 */
internal class TranslationEventCallback(private val manager: BluetoothManager) :
    TranslationCallback {
    override fun onError(device: BluetoothDevice?, code: Int, message: String?) {
        Log.d(manager.tag, "translationCallback error $code $message")
        manager.sendTranslateError(device, code, message)
    }

    override fun onModeChange(device: BluetoothDevice, mode: TranslationMode) {
        JL_Log.d(manager.tag, "onModeChange by Device", "device : $device, $mode")
        manager.sendTranslateMode(device, mode);
    }

    override fun onReceiveAudioData(device: BluetoothDevice, audioData: AudioData) {
        Log.d(manager.tag, "onReceiveAudioData")
        // Each audio packet overwrites lastDevice, so it holds the device that sent the most
        // recent audio.
        manager.lastDevice = device
    }

}
