/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.alarm.AlarmBean;
import com.jieli.bluetooth.bean.device.double_connect.ConnectedBtInfo;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;

/** RCSP events of a device; every method does nothing unless overridden. */
public class BTRcspEventCallback {
    public void onConnection(BluetoothDevice device, int status) {}

    public void onBondStatus(BluetoothDevice device, int status) {}

    public void onCurrentVoiceMode(BluetoothDevice device, VoiceMode voiceMode) {}

    public void onDeviceCommand(BluetoothDevice device, CommandBase<?, ?> command) {}

    public void onDeviceRequestOp(BluetoothDevice device, int op) {}

    public void onAlarmNotify(BluetoothDevice device, AlarmBean alarmBean) {}

    public void onAlarmStop(BluetoothDevice device, AlarmBean alarmBean) {}

    public void onSwitchConnectedDevice(BluetoothDevice device) {}

    public void onEqChange(BluetoothDevice device, EqInfo eqInfo) {}

    public void onConnectedBtInfo(BluetoothDevice device, ConnectedBtInfo connectedBtInfo) {}

    public void onEqPresetChange(BluetoothDevice device, EqPresetInfo presetInfo) {}
}
