/*
 * Turns off a device's advertising broadcast the first time that device sends an ADV-info
 * notification (command 194), remembering handled devices by address in blockList. onConnection
 * removes the address, so the next 194 from that device turns broadcast off again.
 */
package com.pelvolin.bluetooth.manager;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.impl.rcsp.RCSPController;

import java.util.ArrayList;
import java.util.List;

public class StopAdvStreamHandler {
    private final RCSPController mController;

    private final List<String> blockList = new ArrayList<>();

    public StopAdvStreamHandler(RCSPController controller) {
        this.mController = controller;
    }

    public void onConnection(BluetoothDevice device, int status) {
        blockList.remove(device.getAddress());
    }

    public void onDeviceCommand(BluetoothDevice device, CommandBase command) {
        switch (command.getId()){
            case 194: // 收到 ADV 信息通知后，每台设备只关闭一次广播
                if(blockList.contains(device.getAddress())){
                    return;
                }
                blockList.add(device.getAddress());
                // With a null callback, the outcome of the broadcast request is not observed here.
                mController.controlAdvBroadcast(device, false, null);
                break;
        }
    }
}
