/*
 * A single process-wide handler that logs each operation code a device requests, together with the
 * device.
 */
package com.pelvolin.bluetooth.manager;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.utils.JL_Log;

/**
 * Operations the device asks the app for; they are logged.
 */
public class DeviceOpHandler {
    private static volatile DeviceOpHandler sInstance;

    /**
     * Double-checked locking: volatile lets the unlocked read see a fully built instance, and the
     * lock stops two threads from each creating one.
     */
    public static DeviceOpHandler getInstance() {
        if (sInstance == null) {
            synchronized (DeviceOpHandler.class) {
                if (sInstance == null) {
                    sInstance = new DeviceOpHandler();
                }
            }
        }
        return sInstance;
    }

    public void onDeviceRequestOp(BluetoothDevice device, int op) {
        JL_Log.i("DeviceOpHandler", "onDeviceRequestOp", device + ", op : " + op);
    }
}
