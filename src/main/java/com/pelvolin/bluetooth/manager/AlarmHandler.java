/*
 * Receives alarm notifications and alarm stops for a Bluetooth device and writes each one to the
 * JL log with the device and the alarm bean; nothing else is done.
 */
package com.pelvolin.bluetooth.manager;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.device.alarm.AlarmBean;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.utils.JL_Log;

/**
 * Alarm events of the device; they are logged.
 */
public class AlarmHandler {
    private static final String TAG = "AlarmHandler";

    /**
     * The controller is accepted but not kept.
     */
    public AlarmHandler(RCSPController controller) {
    }

    public void onAlarmNotify(BluetoothDevice device, AlarmBean alarmBean) {
        JL_Log.i(TAG, "onAlarmNotify", device + ", " + alarmBean);
    }

    public void onAlarmStop(BluetoothDevice device, AlarmBean alarmBean) {
        JL_Log.i(TAG, "onAlarmStop", device + ", " + alarmBean);
    }
}
