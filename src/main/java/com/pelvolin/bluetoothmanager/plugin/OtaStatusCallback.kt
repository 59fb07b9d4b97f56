/*
 * Forwards each OTA upgrade event to manager.sendOTAStatus under the event's name, together with
 * the device in use and a map of event details, which is empty for start, stop and cancel. Cancel,
 * error and stop clear manager.otaInProgress. Start, progress and reconnect leave it unchanged, so
 * a reconnect request does not end the upgrade.
 */
package com.pelvolin.bluetoothmanager.plugin

import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.utils.JL_Log
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError

/**
 * OTA回调
 *
 * @param manager 蓝牙管理器
 */
class OtaStatusCallback(private val manager: BluetoothManager) : IUpgradeCallback {
    override fun onCancelOTA() {
        JL_Log.d(manager.tag, ">>>>>>>> onCancelOTA     ")
        manager.otaInProgress.set(false)
        manager.sendOTAStatus(
            RCSPController.getInstance().getUsingDevice(),
            "onCancelOTA",
            HashMap()
        )
    }

    override fun onError(baseError: BaseError?) {
        JL_Log.d(manager.tag, ">>>>>>>> onError ${baseError?.message}")
        manager.otaInProgress.set(false)
        val map = HashMap<String, Any>()
        // Missing error details become an empty message and code 0, so the map never holds null.
        // For example, a null baseError sends an empty ota_error_msg and an ota_error_code of 0.
        map["ota_error_msg"] = baseError?.message.orEmpty()
        map["ota_error_code"] = baseError?.code ?: 0
        manager.sendOTAStatus(
            RCSPController.getInstance().getUsingDevice(),
            "onError",
            map
        )
    }

    override fun onNeedReconnect(addr: String?, isNewReconnectWay: Boolean) {
        JL_Log.d(manager.tag, ">>>>>>>> onNeedReconnect $addr")
        val map = HashMap<String, Any>()
        // Despite its key name, this entry holds the reconnect address, or an empty string when
        // the address is null.
        map["ota_recoonect_type"] = addr.orEmpty()
        map["ota_reconnect"] = isNewReconnectWay
        manager.sendOTAStatus(
            RCSPController.getInstance().getUsingDevice(),
            "onNeedReconnect",
            map
        )
    }

    override fun onProgress(type: Int, progress: Float) {
        JL_Log.d(manager.tag, ">>>>>>>> onProgress   $type $progress")
        val map = HashMap<String, Any>()
        // The type goes under the int key and the progress under the float key, both passed on
        // unchanged.
        map["ota_progress_int"] = type
        map["ota_progress_float"] = progress

        // 传回
        manager.sendOTAStatus(
            RCSPController.getInstance().getUsingDevice(),
            "onProgress",
            map
        )
    }

    /**
     * Start only reports the event and does not set otaInProgress here.
     */
    override fun onStartOTA() {
        JL_Log.d(manager.tag, ">>>>>>>> onStartOTA     ")

        manager.sendOTAStatus(
            RCSPController.getInstance().getUsingDevice(),
            "onStartOTA",
            HashMap()
        )
    }

    override fun onStopOTA() {
        JL_Log.d(manager.tag, ">>>>>>>> onStopOTA     ")
        manager.otaInProgress.set(false)
        manager.sendOTAStatus(
            RCSPController.getInstance().getUsingDevice(),
            "onStopOTA",
            HashMap()
        )
    }
}
