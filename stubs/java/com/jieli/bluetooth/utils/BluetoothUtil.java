/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.impl.Earphone;

public class BluetoothUtil {
    /** The device of an earphone in range, else the adapter's device; null for a bad address. */
    public static BluetoothDevice getRemoteDevice(String address) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
        Earphone earphone = Earphone.find(address);
        if (earphone != null) return earphone.device;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getRemoteDevice(address);
    }

    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    public static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
