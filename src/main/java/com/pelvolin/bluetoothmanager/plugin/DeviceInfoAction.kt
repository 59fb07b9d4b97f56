/*
 * Copies fields of the controller's current device info into a new mutable map keyed by plain
 * names, for returning to the caller. Values are taken as they stand at call time, and only the
 * two addresses are reformatted.
 */
package com.pelvolin.bluetoothmanager.plugin

import com.jieli.bluetooth.impl.rcsp.RCSPController
import java.util.Locale

internal object DeviceInfoAction : () -> MutableMap<String, Any?> {
    override fun invoke(): MutableMap<String, Any?> {
        // The getter's result is used without a null check, so every field read below depends on
        // it.
        val deviceInfo = RCSPController.getInstance().deviceInfo
        val deviceInfoMap: MutableMap<String, Any?> = java.util.HashMap()
        deviceInfoMap["versionName"] = deviceInfo.versionName
        deviceInfoMap["versionCode"] = deviceInfo.versionCode
        deviceInfoMap["protocolVersion"] = deviceInfo.protocolVersion
        val edrAddr = deviceInfo.edrAddr
        // Colons are stripped and letters lowercased with a fixed locale, so 12:AB:CD becomes
        // 12abcd whatever the device language is.
        deviceInfoMap["edrAddr"] = edrAddr.replace(":", "").lowercase(Locale.ROOT)
        deviceInfoMap["bleAddr"] = deviceInfo.bleAddr.replace(":", "").lowercase(Locale.ROOT)
        deviceInfoMap["edrStatus"] = deviceInfo.edrStatus
        deviceInfoMap["name"] = deviceInfo.name
        deviceInfoMap["license"] = deviceInfo.license
        deviceInfoMap["volume"] = deviceInfo.volume
        deviceInfoMap["maxVol"] = deviceInfo.maxVol
        deviceInfoMap["quantity"] = deviceInfo.quantity
        deviceInfoMap["sdkType"] = deviceInfo.sdkType
        return deviceInfoMap
    }
}
