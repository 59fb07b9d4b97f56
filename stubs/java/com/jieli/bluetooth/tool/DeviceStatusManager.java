/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.response.ADVInfoResponse;

import java.util.HashMap;
import java.util.Map;

/** Per-device cache of the last advertising info. */
public class DeviceStatusManager {
    private static final DeviceStatusManager INSTANCE = new DeviceStatusManager();
    private final Map<String, ADVInfoResponse> advInfos = new HashMap<>();

    public static DeviceStatusManager getInstance() {
        return INSTANCE;
    }

    public synchronized ADVInfoResponse getAdvInfo(BluetoothDevice device) {
        return device == null ? null : advInfos.get(device.getAddress());
    }

    public synchronized void updateDeviceAdvInfo(BluetoothDevice device, ADVInfoResponse info) {
        if (device != null) advInfos.put(device.getAddress(), info);
    }

    /** Forgets every device (a new run). */
    public synchronized void clear() {
        advInfos.clear();
    }
}
