package com.pelvolin.bluetoothmanager.plugin

import android.bluetooth.BluetoothDevice
import com.jieli.bluetooth.bean.base.BaseError
import com.jieli.bluetooth.bean.device.alarm.AuditionParam
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback

/** 读取默认闹钟铃声列表后试听第一个铃声 */
class AlarmBellReadCallback(
    private val currentDevice: BluetoothDevice?,
) : OnRcspActionCallback<Boolean> {
    override fun onSuccess(device: BluetoothDevice?, message: Boolean?) {
        // Info is read again after the list arrives, because the snapshot taken before the read
        // had no default bells.
        // With no info (the device is gone) or no default bells there is nothing to audition.
        val bellList = RCSPController.getInstance().deviceInfo?.alarmDefaultBells
        if (bellList.isNullOrEmpty()) return
        val param = AuditionParam()
        param.type = 0 // 试听的闹钟类型
        param.dev = 0 // 试听的闹钟设备
        // Always auditions the first bell.
        param.cluster = bellList[0].index
        param.name = bellList[0].name
        RCSPController.getInstance().auditionAlarmBell(currentDevice, param, null)
    }

    /**
     * Read failures are ignored, so nothing is auditioned.
     */
    override fun onError(device: BluetoothDevice?, error: BaseError?) {
    }

}
