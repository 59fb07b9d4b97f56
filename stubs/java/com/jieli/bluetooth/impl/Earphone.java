/* Stand-in for a JieLi earphone in range (the device side of the JieLi SDK stand-in): what it holds, and the
   frames it sends when the run asks. Not a vendor class. */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.command.tws.NotifyAdvInfoCmd;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.parameter.NotifyAdvInfoParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.tool.DeviceStatusManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Earphone {
    private static final Map<String, Earphone> IN_RANGE = new LinkedHashMap<>();

    public final BluetoothDevice device;
    public int sdkType = 2;
    public String versionName = "1.0.0";
    public int versionCode = 1;
    public int volume = 8;
    public int maxVol = 16;
    public int rssi = -60;
    public int left = 100, right = 100, bin = 100;
    public int workModel = 1;
    public boolean advBroadcast = true;
    public final VoiceMode voiceMode = new VoiceMode();
    public EqInfo eqInfo = new EqInfo(0, new byte[10], new int[]{31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000});
    public List<ADVInfoResponse.KeySettings> keySettings = new ArrayList<>();
    public final List<DefaultAlarmBell> bells = new ArrayList<>(Arrays.asList(
            new DefaultAlarmBell(1, "Bell 1"), new DefaultAlarmBell(2, "Bell 2")));
    /** The bell being auditioned, null when silent. */
    public DefaultAlarmBell playingBell;
    /** Payloads of the custom commands received, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private Earphone(BluetoothDevice device) {
        this.device = device;
        voiceMode.setLeftMax(10);
        voiceMode.setRightMax(10);
    }

    /** Puts an earphone in range (the host names the device first). */
    public static synchronized Earphone putInRange(BluetoothDevice device) {
        Earphone earphone = new Earphone(device);
        IN_RANGE.put(device.getAddress().toUpperCase(), earphone);
        return earphone;
    }

    public static synchronized Earphone find(String address) {
        return address == null ? null : IN_RANGE.get(address.toUpperCase());
    }

    public static synchronized List<Earphone> inRange() {
        return new ArrayList<>(IN_RANGE.values());
    }

    /** Takes every earphone out of range and drops the SDK's state (a new run). */
    public static synchronized void reset() {
        IN_RANGE.clear();
        RCSPController.destroyInstance();
        DeviceStatusManager.getInstance().clear();
    }

    BleScanMessage scanMessage() {
        return new BleScanMessage().setRssi(rssi).setEdrAddr(device.getAddress())
                .setLeftDeviceQuantity(left).setRightDeviceQuantity(right).setChargingBinQuantity(bin);
    }

    DeviceInfo deviceInfo(boolean connected) {
        DeviceInfo info = new DeviceInfo();
        info.name = device.getName();
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.protocolVersion = "1.0";
        info.edrAddr = device.getAddress();
        info.bleAddr = device.getAddress();
        info.edrStatus = connected ? 1 : 0;
        info.volume = volume;
        info.maxVol = maxVol;
        info.quantity = Math.min(left, right);
        info.sdkType = sdkType;
        info.eqInfo = eqInfo;
        return info;
    }

    public synchronized ADVInfoResponse advInfo() {
        ADVInfoResponse info = new ADVInfoResponse();
        info.setDeviceName(device.getName());
        info.setLeftDeviceQuantity(left);
        info.setRightDeviceQuantity(right);
        info.setChargingBinQuantity(bin);
        info.setWorkModel(workModel);
        info.setKeySettingsList(new ArrayList<>(keySettings));
        return info;
    }

    /** The 9 bytes of the voice-mode attribute. */
    public synchronized byte[] voiceModeBytes() {
        int[] v = {voiceMode.getLeftMax(), voiceMode.getLeftCurVal(), voiceMode.getRightMax(), voiceMode.getRightCurVal()};
        byte[] data = new byte[9];
        data[0] = (byte) voiceMode.getMode();
        for (int i = 0; i < 4; i++) {
            data[1 + 2 * i] = (byte) (v[i] >> 8);
            data[2 + 2 * i] = (byte) v[i];
        }
        return data;
    }

    // ---- frames the earphone sends (when connected) ----

    /** A custom command frame with the given payload. */
    public boolean sendCustom(byte[] data) {
        return send(new CustomCmd(new CustomParam(data)));
    }

    /** Battery levels change and the earphone notifies its advertising info. */
    public boolean notifyBattery(int left, int right, int bin) {
        NotifyAdvInfoParam param = new NotifyAdvInfoParam();
        synchronized (this) {
            this.left = left;
            this.right = right;
            this.bin = bin;
            param.edrAddr = device.getAddress();
            param.leftDeviceQuantity = left;
            param.rightDeviceQuantity = right;
            param.chargingBinQuantity = bin;
        }
        return send(new NotifyAdvInfoCmd(param));
    }

    /** System info update: battery (attribute 0) and voice mode (attribute 13). */
    public boolean notifySysInfo() {
        List<AttrBean> attrs = new ArrayList<>();
        attrs.add(new AttrBean((byte) 0, new byte[]{(byte) Math.min(left, right)}));
        attrs.add(new AttrBean((byte) 13, voiceModeBytes()));
        return send(new UpdateSysInfoCmd(new UpdateSysInfoParam((byte) 0xFF, attrs)));
    }

    private boolean send(CommandBase<?, ?> command) {
        RCSPController controller = RCSPController.getInstance();
        if (controller == null || !controller.isDeviceConnected(device)) return false;
        controller.onDeviceCommand(device, command);
        return true;
    }
}
