/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.file.op;

import android.bluetooth.BluetoothDevice;

/** Reads the device's file of that name into a local file. */
public class ReadFileParam {
    private final BluetoothDevice device;
    private final String filename;
    private final String outputPath;

    public ReadFileParam(BluetoothDevice device, String filename, String outputPath) {
        this.device = device;
        this.filename = filename;
        this.outputPath = outputPath;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getFilename() {
        return filename;
    }

    public String getOutputPath() {
        return outputPath;
    }
}
