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

    public String getVersionName() { return versionName; }

    public int getVersionCode() { return versionCode; }

    public String getProtocolVersion() { return protocolVersion; }

    public String getEdrAddr() { return edrAddr; }

    public String getBleAddr() { return bleAddr; }

    public int getEdrStatus() { return edrStatus; }

    public String getName() { return name; }

    public String getLicense() { return license; }

    public int getVolume() { return volume; }

    public int getMaxVol() { return maxVol; }

    public int getQuantity() { return quantity; }

    public int getSdkType() { return sdkType; }

    public EqInfo getEqInfo() { return eqInfo; }

    public List<DefaultAlarmBell> getAlarmDefaultBells() { return alarmDefaultBells; }

    @Override
    public String toString() {
        return "DeviceInfo{name='" + name + "', version=" + versionName + ", sdkType=" + sdkType + "}";
    }
}
