/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.file.op;

import android.bluetooth.BluetoothDevice;

/** Which files to delete on a device; way 0: by cluster, 1: by name. */
public class DeleteFileParam {
    private final BluetoothDevice device;
    private final int way;

    protected DeleteFileParam(BluetoothDevice device, int way) {
        this.device = device;
        this.way = way;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getWay() {
        return way;
    }
}
