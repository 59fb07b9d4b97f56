/*
 * Listens to the OTA library's connection events and logs each connection change under manager.tag
 * after the base class has handled it; errors only go to the base class.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.utils.JL_Log
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.model.base.BaseError

class ConnectionEventCallback(
    private val manager: BluetoothManager,
) : BtEventCallback() {
    override fun onConnection(
        device: BluetoothDevice?,
        status: Int
    ) {
        super.onConnection(device, status)
        JL_Log.d(manager.tag, ">>>>>>>> onConnection")
    }

    override fun onError(error: BaseError?) {
        super.onError(error)
    }
}
