package com.pelvolin.bluetoothmanager.plugin

import com.jieli.bluetooth.utils.JL_Log
import com.pelvolin.bluetooth.manager.AITranslationImpl

class DecodedDataListener(private val manager: BluetoothManager) :
    AITranslationImpl.OnDecodeStreamCallbackListener {
    override fun onDecodedDataReceived(
        data: ByteArray,
        dataSource: Int?
    ) {
        // Sends on manager.handler's thread, not the decoder's; lastDevice is read when the
        // posted task runs, not when data arrives.
        manager.handler.post {
            manager.sendTranslateData(manager.lastDevice, data, dataSource)
            JL_Log.i(
                manager.tag,
                "translationDataCallback"
            )
        }
    }
}
