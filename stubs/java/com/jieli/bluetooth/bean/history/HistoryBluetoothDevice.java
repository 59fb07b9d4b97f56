/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.history;

/** A device once connected, kept in the history list. */
public class HistoryBluetoothDevice {
    private final String name;
    private final String address;

    public HistoryBluetoothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "HistoryBluetoothDevice{name='" + name + "', address='" + address + "'}";
    }
}
