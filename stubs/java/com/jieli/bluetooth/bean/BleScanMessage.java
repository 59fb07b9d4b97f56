/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean;

/** What a device advertises while scanned. */
public class BleScanMessage {
    private int seq, action, vid, uid, pid, deviceType, version, rssi;
    private String edrAddr;
    private boolean leftCharging, rightCharging, deviceCharging;
    private int leftDeviceQuantity, rightDeviceQuantity, chargingBinQuantity;

    public BleScanMessage setSeq(int seq) { this.seq = seq; return this; }

    public BleScanMessage setAction(int action) { this.action = action; return this; }

    public BleScanMessage setVid(int vid) { this.vid = vid; return this; }

    public BleScanMessage setUid(int uid) { this.uid = uid; return this; }

    public BleScanMessage setPid(int pid) { this.pid = pid; return this; }

    public BleScanMessage setEdrAddr(String edrAddr) { this.edrAddr = edrAddr; return this; }

    public BleScanMessage setDeviceType(int deviceType) { this.deviceType = deviceType; return this; }

    public BleScanMessage setVersion(int version) { this.version = version; return this; }

    public BleScanMessage setRssi(int rssi) { this.rssi = rssi; return this; }

    public BleScanMessage setLeftCharging(boolean leftCharging) { this.leftCharging = leftCharging; return this; }

    public BleScanMessage setLeftDeviceQuantity(int value) { this.leftDeviceQuantity = value; return this; }

    public BleScanMessage setRightCharging(boolean rightCharging) { this.rightCharging = rightCharging; return this; }

    public BleScanMessage setRightDeviceQuantity(int value) { this.rightDeviceQuantity = value; return this; }

    public BleScanMessage setDeviceCharging(boolean deviceCharging) { this.deviceCharging = deviceCharging; return this; }

    public BleScanMessage setChargingBinQuantity(int value) { this.chargingBinQuantity = value; return this; }

    public int getVid() { return vid; }

    public int getUid() { return uid; }

    public int getPid() { return pid; }

    public int getRssi() { return rssi; }

    public boolean isLeftCharging() { return leftCharging; }

    public int getLeftDeviceQuantity() { return leftDeviceQuantity; }

    public boolean isRightCharging() { return rightCharging; }

    public int getRightDeviceQuantity() { return rightDeviceQuantity; }

    public boolean isDeviceCharging() { return deviceCharging; }

    public int getChargingBinQuantity() { return chargingBinQuantity; }
}
