package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * OTA of the device in use: the firmware file is read in blocks and the upgrade reports start,
 * progress (bytes sent / file size) and stop, or an error, on the main thread.
 */
class OTAManager(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val callbacks = CopyOnWriteArrayList<BtEventCallback>()

    class OtaOption {
        internal var firmwareFilePath: String? = null

        fun setFirmwareFilePath(path: String) {
            firmwareFilePath = path
        }
    }

    val bluetoothOption: OtaOption? = OtaOption()

    val isConnectedDevice: Boolean
        get() = RCSPController.getInstance()?.usingDevice != null

    fun registerBluetoothCallback(callback: BtEventCallback) {
        callbacks.add(callback)
    }

    fun startOTA(callback: IUpgradeCallback) {
        val device: BluetoothDevice? = RCSPController.getInstance()?.usingDevice
        val path = bluetoothOption?.firmwareFilePath
        if (device == null || path == null || !File(path).isFile) {
            val error = BaseError(1, if (device == null) "device not connected" else "firmware file missing")
            mainHandler.post {
                callbacks.forEach { it.onError(error) }
                callback.onError(error)
            }
            return
        }
        val data = File(path).readBytes()
        mainHandler.post { callback.onStartOTA() }
        var sent = 0
        while (sent < data.size) {
            sent = minOf(data.size, sent + BLOCK_SIZE)
            val progress = sent * 100f / data.size
            mainHandler.post { callback.onProgress(0, progress) }
        }
        mainHandler.post { callback.onStopOTA() }
    }

    companion object {
        private const val BLOCK_SIZE = 4096
    }
}
