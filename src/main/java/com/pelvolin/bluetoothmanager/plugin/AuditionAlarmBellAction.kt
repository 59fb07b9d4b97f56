/*
 * Auditions the first default alarm bell of the connected device. When the device info has no bell
 * list yet, it first reads the list. It returns 0 whenever no exception escapes, including when no
 * device is connected, and -1 otherwise.
 */
package com.pelvolin.bluetoothmanager.plugin

import com.jieli.bluetooth.bean.device.alarm.AuditionParam
import com.jieli.bluetooth.impl.rcsp.RCSPController

//获取闹钟并进行试听
internal object AuditionAlarmBellAction : () -> Int {
    override fun invoke(): Int {
        return try {
            val currentDevice = RCSPController.getInstance().usingDevice
            if (RCSPController.getInstance().isDeviceConnected(currentDevice)) {
                val deviceInfo = RCSPController.getInstance().deviceInfo
                //获取闹钟试听列表
                if (deviceInfo.alarmDefaultBells == null) {
                    // The read is asynchronous and AlarmBellReadCallback auditions once the list
                    // arrives, so a 0 here only means the read was started.
                    RCSPController.getInstance().readAlarmDefaultBellList(
                        currentDevice,
                        AlarmBellReadCallback(currentDevice)
                    )
                } else {
                    val bellList = deviceInfo.alarmDefaultBells
                    val param = AuditionParam()
                    param.type =
                        0 // 试听的闹钟类型
                    param.dev = 0 // 试听的闹钟设备
                    // An empty list makes index 0 throw, and the catch below turns that into -1.
                    param.cluster = bellList!![0].index
                    param.name = bellList[0].name
                    RCSPController.getInstance()
                        .auditionAlarmBell(currentDevice, param, null)
                }
            }
            0
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }
    }
}
