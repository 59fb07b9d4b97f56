/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;

/** A flow on a device: it starts, then stops with its result or fails. */
public interface OnFlowStateCallback<T> {
    void onStart(BluetoothDevice device);

    void onStop(BluetoothDevice device, T result);

    void onError(BluetoothDevice device, int code, String message);
}
