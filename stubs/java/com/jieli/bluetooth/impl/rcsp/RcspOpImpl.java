/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;

/** The RCSP operations the functions (translation, files) are built on. */
public class RcspOpImpl {
    private final RCSPController controller;

    public RcspOpImpl(RCSPController controller) {
        this.controller = controller;
    }

    public RCSPController getController() {
        return controller;
    }

    public BluetoothDevice getConnectedDevice() {
        return controller.getUsingDevice();
    }
}
