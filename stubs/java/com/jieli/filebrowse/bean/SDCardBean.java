/* Stand-in for the JieLi file-browse library (com.jieli.filebrowse, not served by any registry): only the members the project calls. */
package com.jieli.filebrowse.bean;

import android.bluetooth.BluetoothDevice;

/** A storage (SD card) of a device; the library's obfuscated accessors a() and b(). */
public class SDCardBean {
    private final int index;
    private final BluetoothDevice device;

    public SDCardBean(int index, BluetoothDevice device) {
        this.index = index;
        this.device = device;
    }

    /** The storage's index. */
    public int a() {
        return index;
    }

    /** The device holding it. */
    public BluetoothDevice b() {
        return device;
    }
}
