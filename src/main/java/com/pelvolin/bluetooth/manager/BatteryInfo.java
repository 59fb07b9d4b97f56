package com.pelvolin.bluetooth.manager;

/**
 * Battery level of the device, 0 to 100.
 */
public class BatteryInfo {
    private final int battery;

    public BatteryInfo(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }
}
