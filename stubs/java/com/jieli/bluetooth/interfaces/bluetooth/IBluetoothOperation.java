/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;

public interface IBluetoothOperation {
    boolean isConnectedBLEDevice(BluetoothDevice device);

    boolean isScanning();

    boolean isConnecting();

    BluetoothDevice getConnectingDevice();

    void reconnectHistoryBluetoothDevice(HistoryBluetoothDevice history, long timeoutMs, IConnectionStatusListener listener);

    BluetoothDevice getCacheEdrDevice(BluetoothDevice device);

    BluetoothDevice getActivityBluetoothDevice();

    void setActivityBluetoothDevice(BluetoothDevice device);
}
