/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IConnectionStatusListener {
    void onStartConnect();

    void onConnectionInfo(BluetoothDevice device, int status);
}
