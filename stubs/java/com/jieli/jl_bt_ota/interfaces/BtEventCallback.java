/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_bt_ota.model.base.BaseError;

/** Connection events of the OTA library; every method does nothing unless overridden. */
public class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {}

    public void onError(BaseError error) {}
}
