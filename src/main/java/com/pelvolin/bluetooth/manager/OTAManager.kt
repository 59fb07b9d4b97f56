/*
 * Drives a firmware upgrade over the JL RCSP controller. startOTA checks for a device in use and a
 * readable firmware file, reads the whole file into memory, then chains sendBlock calls, each one
 * started from the previous block's response. Every failure goes through fail, which tells the
 * registered Bluetooth callbacks first and then the upgrade callback. The firmware path must be
 * set on bluetoothOption before startOTA is called.
 */
package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.jieli.bluetooth.bean.base.CommandBase
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback
import com.jieli.bluetooth.utils.CommandBuilder
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * OTA of the device in use: the firmware file is sent in blocks, each one after the device has
 * answered the last. The upgrade reports start, progress (bytes sent / file size) and stop, or an
 * error, on the main thread.
 */
class OTAManager(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so callbacks may be added while fail is iterating over them.
     */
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
        // A missing device gives "device not connected" and takes precedence; otherwise a null
        // path or one that is not a regular file gives "firmware file missing".
        if (device == null || path == null || !File(path).isFile) {
            mainHandler.post { fail(callback, if (device == null) "device not connected" else "firmware file missing") }
            return
        }
        // The file is read on the caller's thread, before anything is posted.
        val data = File(path).readBytes()
        mainHandler.post {
            callback.onStartOTA()
            sendBlock(device, data, 0, callback)
        }
    }

    private fun sendBlock(device: BluetoothDevice, data: ByteArray, offset: Int, callback: IUpgradeCallback) {
        // Example: a 10000-byte file gives blocks 0–4096, 4096–8192 and 8192–10000, reporting
        // 40.96, 81.92 and 100 before onStopOTA.
        val end = minOf(data.size, offset + BLOCK_SIZE)
        val block = CommandBuilder.buildCustomCmd(data.copyOfRange(offset, end))
        RCSPController.getInstance().sendRcspCommand(device, block, object : RcspCommandCallback {
            override fun onCommandResponse(device: BluetoothDevice, cmd: CommandBase<*, *>) {
                // A nonzero status ends the chain, and no later block is sent.
                if (cmd.status != 0) {
                    fail(callback, "block at $offset refused: ${cmd.status}", cmd.status)
                    return
                }
                // Progress is the percentage of bytes acknowledged so far; end is the exclusive
                // end of this block.
                callback.onProgress(0, end * 100f / data.size)
                if (end < data.size) sendBlock(device, data, end, callback) else callback.onStopOTA()
            }

            override fun onErrCode(device: BluetoothDevice, error: com.jieli.bluetooth.bean.base.BaseError) {
                fail(callback, error.message, error.code)
            }
        })
    }

    /** code: the earphone's refusal status or the SDK error's code; 1 when the upgrade cannot start. */
    private fun fail(callback: IUpgradeCallback, message: String, code: Int = 1) {
        val error = BaseError(code, message)
        callbacks.forEach { it.onError(error) }
        callback.onError(error)
    }

    companion object {
        private const val BLOCK_SIZE = 4096
    }
}
