/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean;

/** SDK options; the stand-in uses skipNoNameDev (scan) and timeoutMs (connect). */
public class BluetoothOption {
    private boolean useMultiDevice, enterLowPowerMode, mandatoryUseBLE, skipNoNameDev, useDeviceAuth = true;
    private int timeoutMs = 10000;

    public static BluetoothOption createDefaultOption() {
        return new BluetoothOption();
    }

    public BluetoothOption setUseMultiDevice(boolean value) { useMultiDevice = value; return this; }

    public BluetoothOption setEnterLowPowerMode(boolean value) { enterLowPowerMode = value; return this; }

    public BluetoothOption setMandatoryUseBLE(boolean value) { mandatoryUseBLE = value; return this; }

    public BluetoothOption setSkipNoNameDev(boolean value) { skipNoNameDev = value; return this; }

    public BluetoothOption setUseDeviceAuth(boolean value) { useDeviceAuth = value; return this; }

    public BluetoothOption setTimeoutMs(int value) { timeoutMs = value; return this; }

    public boolean isSkipNoNameDev() { return skipNoNameDev; }

    public int getTimeoutMs() { return timeoutMs; }
}
