/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;

/** Bluetooth events; every method does nothing unless overridden. */
public class BluetoothCallbackImpl {
    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {}

    public void onBondStatus(BluetoothDevice device, int status) {}

    public void onConnection(BluetoothDevice device, int status) {}

    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {}

    public void onDiscoveryStatus(boolean bBle, boolean bStart) {}
}
