/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.file.op;

import android.bluetooth.BluetoothDevice;

/** Creates a file on the device from a local file (same name). */
public class CreateFileParam {
    private final BluetoothDevice device;
    private final String filePath;

    public CreateFileParam(BluetoothDevice device, String filePath) {
        this.device = device;
        this.filePath = filePath;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getFilePath() {
        return filePath;
    }
}
