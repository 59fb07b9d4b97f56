/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.parameter;

/** Advertising info an earphone notifies: ids and battery/charging state. */
public class NotifyAdvInfoParam {
    public int seq, action, vid, uid, pid, deviceType, version;
    public String edrAddr;
    public boolean leftCharging, rightCharging, deviceCharging;
    public int leftDeviceQuantity, rightDeviceQuantity, chargingBinQuantity;

    public int getSeq() { return seq; }

    public int getAction() { return action; }

    public int getVid() { return vid; }

    public int getUid() { return uid; }

    public int getPid() { return pid; }

    public String getEdrAddr() { return edrAddr; }

    public int getDeviceType() { return deviceType; }

    public int getVersion() { return version; }

    public boolean isLeftCharging() { return leftCharging; }

    public int getLeftDeviceQuantity() { return leftDeviceQuantity; }

    public boolean isRightCharging() { return rightCharging; }

    public int getRightDeviceQuantity() { return rightDeviceQuantity; }

    public boolean isDeviceCharging() { return deviceCharging; }

    public int getChargingBinQuantity() { return chargingBinQuantity; }
}
