/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;

/** A function built on the RCSP operations (files, tasks). */
public class BaseFunction {
    protected final String tag = getClass().getSimpleName();
    protected final RcspOpImpl rcspOp;

    public BaseFunction(RcspOpImpl rcspOp) {
        this.rcspOp = rcspOp;
    }

    /** Whether the flow (1: file work) runs on the device. */
    public boolean isFlowRunning(BluetoothDevice device, int flow) {
        return rcspOp.isFlowRunning(device, flow);
    }

    /** The base holds nothing to release. */
    public void destroy() {
    }
}
