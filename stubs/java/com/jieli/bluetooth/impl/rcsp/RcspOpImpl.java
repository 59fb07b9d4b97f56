/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The RCSP operations the functions (translation, files) are built on. */
public class RcspOpImpl {
    private final RCSPController controller;
    /** "address/flow" of each flow running on a device (flow 1: file work). */
    private final Set<String> flows = ConcurrentHashMap.newKeySet();

    public RcspOpImpl(RCSPController controller) {
        this.controller = controller;
    }

    public RCSPController getController() {
        return controller;
    }

    public BluetoothDevice getConnectedDevice() {
        return controller.getUsingDevice();
    }

    public void sendRcspCommand(BluetoothDevice device, CommandBase<?, ?> command, RcspCommandCallback callback) {
        controller.sendRcspCommand(device, command, callback);
    }

    public boolean isFlowRunning(BluetoothDevice device, int flow) {
        return device != null && flows.contains(device.getAddress() + "/" + flow);
    }

    public void setFlowRunning(BluetoothDevice device, int flow, boolean running) {
        if (device == null) return;
        if (running) flows.add(device.getAddress() + "/" + flow);
        else flows.remove(device.getAddress() + "/" + flow);
    }
}
