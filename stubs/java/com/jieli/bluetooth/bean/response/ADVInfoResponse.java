/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.response;

import java.util.ArrayList;
import java.util.List;

/** An earphone's settings and battery state. */
public class ADVInfoResponse {
    private int pid, vid, uid, leftDeviceQuantity, rightDeviceQuantity, chargingBinQuantity, workModel, micChannel, inEarSettings;
    private boolean leftCharging, rightCharging, deviceCharging;
    private String deviceName, language;
    private int[] modes;
    private List<KeySettings> keySettingsList = new ArrayList<>();
    private List<LedSettings> ledSettingsList = new ArrayList<>();

    public int getPid() { return pid; }

    public void setPid(int pid) { this.pid = pid; }

    public int getVid() { return vid; }

    public void setVid(int vid) { this.vid = vid; }

    public int getUid() { return uid; }

    public void setUid(int uid) { this.uid = uid; }

    public int getLeftDeviceQuantity() { return leftDeviceQuantity; }

    public void setLeftDeviceQuantity(int value) { this.leftDeviceQuantity = value; }

    public boolean isLeftCharging() { return leftCharging; }

    public void setLeftCharging(boolean value) { this.leftCharging = value; }

    public int getRightDeviceQuantity() { return rightDeviceQuantity; }

    public void setRightDeviceQuantity(int value) { this.rightDeviceQuantity = value; }

    public boolean isRightCharging() { return rightCharging; }

    public void setRightCharging(boolean value) { this.rightCharging = value; }

    public int getChargingBinQuantity() { return chargingBinQuantity; }

    public void setChargingBinQuantity(int value) { this.chargingBinQuantity = value; }

    public boolean isDeviceCharging() { return deviceCharging; }

    public void setDeviceCharging(boolean value) { this.deviceCharging = value; }

    public String getDeviceName() { return deviceName; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public int getWorkModel() { return workModel; }

    public void setWorkModel(int workModel) { this.workModel = workModel; }

    public int getMicChannel() { return micChannel; }

    public void setMicChannel(int value) { this.micChannel = value; }

    public int getInEarSettings() { return inEarSettings; }

    public void setInEarSettings(int value) { this.inEarSettings = value; }

    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }

    public int[] getModes() { return modes; }

    public void setModes(int[] modes) { this.modes = modes; }

    public List<KeySettings> getKeySettingsList() { return keySettingsList; }

    public void setKeySettingsList(List<KeySettings> list) { this.keySettingsList = list; }

    public List<LedSettings> getLedSettingsList() { return ledSettingsList; }

    public void setLedSettingsList(List<LedSettings> list) { this.ledSettingsList = list; }

    public static class KeySettings {
        private Integer keyNum, action, function;

        public Integer getKeyNum() { return keyNum; }

        public void setKeyNum(Integer keyNum) { this.keyNum = keyNum; }

        public Integer getAction() { return action; }

        public void setAction(Integer action) { this.action = action; }

        public Integer getFunction() { return function; }

        public void setFunction(Integer function) { this.function = function; }

        @Override
        public String toString() {
            return "KeySettings{keyNum=" + keyNum + ", action=" + action + ", function=" + function + "}";
        }
    }

    public static class LedSettings {
        private int scene, effect;

        public int getScene() { return scene; }

        public int getEffect() { return effect; }
    }
}
