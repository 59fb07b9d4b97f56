/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device;

import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.eq.EqInfo;

import java.util.List;

/** What the SDK learnt from a connected device. */
public class DeviceInfo {
    public String versionName, protocolVersion, edrAddr, bleAddr, name, license;
    public int versionCode, edrStatus, volume, maxVol, quantity, sdkType;
    public EqInfo eqInfo;
    public List<DefaultAlarmBell> alarmDefaultBells;

    public int getSdkType() { return sdkType; }

    @Override
    public String toString() {
        return "DeviceInfo{name='" + name + "', version=" + versionName + ", sdkType=" + sdkType + "}";
    }
}
