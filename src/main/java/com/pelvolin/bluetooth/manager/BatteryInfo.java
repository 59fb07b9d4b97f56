package com.pelvolin.bluetooth.manager;

/**
 * A battery level (0 to 100) handed to RcspEventHandleTask.onBatteryChange, which keeps nothing of it.
 */
public class BatteryInfo {
    public BatteryInfo(int battery) {
    }
}
