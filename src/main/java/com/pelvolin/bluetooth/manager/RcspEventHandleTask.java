/*
 * Bridges JieLi RCSP device events to Flutter. The SDK calls the overridden callbacks, which
 * either hand work to the alarm, device-op and advertising-stream handlers or turn payloads into
 * plain maps posted on the MethodChannel under event names such as onAdvInfo, onEqChange and
 * onTranslateMode. Advertising info reaches Flutter by three paths that all end in sendAdvInfo: a
 * device-settings query, a 194 notification, and framed 0xF1 battery reports. The notification and
 * battery paths build from partial data and fill the missing fields from the DeviceStatusManager
 * cache without writing back to it. Custom 255 commands are split between the framed AA…55 report
 * protocol and JSON text.
 */
package com.pelvolin.bluetooth.manager;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.command.tws.NotifyAdvInfoCmd;
import com.jieli.bluetooth.bean.command.tws.RequestAdvOpCmd;
import com.jieli.bluetooth.bean.device.alarm.AlarmBean;
import com.jieli.bluetooth.bean.device.double_connect.ConnectedBtInfo;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.parameter.NotifyAdvInfoParam;
import com.jieli.bluetooth.bean.parameter.RequestAdvOpParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RcspEventHandleTask extends BTRcspEventCallback {
    private final AlarmHandler mAlarmHandler;
    private final StopAdvStreamHandler mStopAdvStreamHandler;
    private final RCSPController mController;
    /**
     * Every send method invokes this channel, so it must be non-null from construction onward.
     */
    private MethodChannel methodChannel;
    /**
     * Epoch milliseconds of the last call that logAdvInfo let through; it starts at 0, so the
     * first call passes.
     */
    private long mLastAdvInfoLogTime = 0;
    private static final long ADV_INFO_LOG_INTERVAL_MS = 5000;
    /**
     * Process-wide singleton shared with any other caller of DeviceOpHandler.getInstance(), unlike
     * the alarm and stop-stream handlers, which the constructor creates for this task alone.
     */
    private final DeviceOpHandler mDeviceOpHandler;

    // 协议首部/尾部及控制码
    private static final byte PROTOCOL_HEADER = (byte) 0xAA; // 170
    private static final byte PROTOCOL_TAIL = (byte) 0x55; // 85
    private static final byte PROTOCOL_CTRL_REPORT = (byte) 0xF1; // 241

    // Type 定义
    // 0x49 'I' - 弹幕内容
    private static final byte TYPE_BARRAGE_CONTENT = (byte) 0x49;
    // 0x4B 'K' - 弹幕数量
    private static final byte TYPE_BARRAGE_COUNT = (byte) 0x4B;
    // 0x4C 'L' - 电量上报
    private static final byte TYPE_BATTERY = (byte) 0x4C;
    // 0x60 '`' - 查找耳机状态
    private static final byte TYPE_FIND_EARPHONE = (byte) 0x60;

    /**
     * Both handlers built here receive the same controller that getAdvInfo, isCanUseTws and
     * onSwitchConnectedDevice use later.
     */
    public RcspEventHandleTask(MethodChannel methodChannel, RCSPController controller) {
        this.methodChannel = methodChannel;
        this.mController = controller;
        this.mDeviceOpHandler = DeviceOpHandler.getInstance();
        this.mAlarmHandler = new AlarmHandler(mController);
        this.mStopAdvStreamHandler = new StopAdvStreamHandler(mController);
    }

    /**
     * Always builds a new object, so callers can set the copy's fields without touching the cached
     * instance. current must be non-null. The modes array and the key and LED lists are shared
     * with the cached instance, not copied.
     */
    private static ADVInfoResponse cloneOrNewAdvInfo(ADVInfoResponse current) {
        ADVInfoResponse newInfo = new ADVInfoResponse();
        newInfo.setPid(current.getPid());
        newInfo.setVid(current.getVid());
        newInfo.setUid(current.getUid());
        newInfo.setLeftDeviceQuantity(current.getLeftDeviceQuantity());
        newInfo.setLeftCharging(current.isLeftCharging());
        newInfo.setRightDeviceQuantity(current.getRightDeviceQuantity());
        newInfo.setRightCharging(current.isRightCharging());
        newInfo.setChargingBinQuantity(current.getChargingBinQuantity());
        newInfo.setDeviceCharging(current.isDeviceCharging());
        newInfo.setDeviceName(current.getDeviceName());
        newInfo.setWorkModel(current.getWorkModel());
        newInfo.setMicChannel(current.getMicChannel());
        newInfo.setInEarSettings(current.getInEarSettings());
        newInfo.setLanguage(current.getLanguage());
        newInfo.setModes(current.getModes());
        newInfo.setKeySettingsList(current.getKeySettingsList());
        newInfo.setLedSettingsList(current.getLedSettingsList());
        return newInfo;
    }

    /**
     * Copies only the ids and the per-side battery and charging fields. Name, work model, mic
     * channel, language, modes and the key and LED lists stay at ADVInfoResponse defaults, which
     * is why case 194 backfills workModel from the cache. Null input returns null.
     */
    public static ADVInfoResponse convertADVInfoFromBleScanMessage(BleScanMessage msg) {
        if (msg == null) return null;
        ADVInfoResponse advInfoResponse = new ADVInfoResponse();
        advInfoResponse.setVid(msg.getVid());
        advInfoResponse.setUid(msg.getUid());
        advInfoResponse.setPid(msg.getPid());
        advInfoResponse.setLeftDeviceQuantity(msg.getLeftDeviceQuantity());
        advInfoResponse.setLeftCharging(msg.isLeftCharging());
        advInfoResponse.setRightDeviceQuantity(msg.getRightDeviceQuantity());
        advInfoResponse.setRightCharging(msg.isRightCharging());
        advInfoResponse.setChargingBinQuantity(msg.getChargingBinQuantity());
        advInfoResponse.setDeviceCharging(msg.isDeviceCharging());
        return advInfoResponse;
    }

    /**
     * Maps a 194 notification parameter through BleScanMessage's chained setters. Seq, action, EDR
     * address, device type and version are copied here but dropped again when the result passes
     * through convertADVInfoFromBleScanMessage.
     */
    public static BleScanMessage convertBleScanMsgFromNotifyADVInfo(NotifyAdvInfoParam param) {
        if (param == null) return null;
        return new BleScanMessage()
                .setSeq(param.getSeq())
                .setAction(param.getAction())
                .setVid(param.getVid())
                .setUid(param.getUid())
                .setPid(param.getPid())
                .setEdrAddr(param.getEdrAddr())
                .setDeviceType(param.getDeviceType())
                .setVersion(param.getVersion())
                .setLeftCharging(param.isLeftCharging())
                .setLeftDeviceQuantity(param.getLeftDeviceQuantity())
                .setRightCharging(param.isRightCharging())
                .setRightDeviceQuantity(param.getRightDeviceQuantity())
                .setDeviceCharging(param.isDeviceCharging())
                .setChargingBinQuantity(param.getChargingBinQuantity());
    }

    /**
     * A null entry yields an empty map rather than null, so the list sent to Flutter keeps one
     * element per source entry.
     */
    private static Map<String, Integer> convertKeySettings(ADVInfoResponse.KeySettings keySettings) {
        Map<String, Integer> map = new HashMap<>();
        if (keySettings == null) return map;
        map.put("keyNum", keySettings.getKeyNum());
        map.put("action", keySettings.getAction());
        map.put("function", keySettings.getFunction());
        return map;
    }

    /**
     * A null list becomes an empty list, so Flutter always receives a list under keySettingsList;
     * element order follows the source list.
     */
    private static List<Map<String, Integer>> convertKeySettingsList(List<ADVInfoResponse.KeySettings> keySettingsList) {
        List<Map<String, Integer>> list = new ArrayList<>();
        if (keySettingsList == null) return list;
        for (ADVInfoResponse.KeySettings item : keySettingsList) {
            list.add(convertKeySettings(item));
        }
        return list;
    }

    private static Map<String, Integer> convertLedSettings(ADVInfoResponse.LedSettings ledSettings) {
        Map<String, Integer> map = new HashMap<>();
        if (ledSettings == null) return map;
        map.put("scene", ledSettings.getScene());
        map.put("effect", ledSettings.getEffect());
        return map;
    }

    /**
     * Same null handling as the key list: null gives an empty list, and a null entry gives an
     * empty map.
     */
    private static List<Map<String, Integer>> convertLedSettingsList(List<ADVInfoResponse.LedSettings> ledSettingsList) {
        List<Map<String, Integer>> list = new ArrayList<>();
        if (ledSettingsList == null) return list;
        for (ADVInfoResponse.LedSettings item : ledSettingsList) {
            list.add(convertLedSettings(item));
        }
        return list;
    }

    /**
     * Builds the flat advInfo map; its keys are the names the Flutter side receives, so renaming
     * one changes that contract. Null input gives an empty map, so sendAdvInfo still posts an
     * event with an empty advInfo when a query returns null.
     */
    public static Map<String, Object> convertToMap(ADVInfoResponse advInfo) {
        Map<String, Object> map = new HashMap<>();
        if (advInfo == null) return map;
        map.put("pid", advInfo.getPid());
        map.put("vid", advInfo.getVid());
        map.put("uid", advInfo.getUid());
        map.put("leftDeviceQuantity", advInfo.getLeftDeviceQuantity());
        map.put("isLeftCharging", advInfo.isLeftCharging());
        map.put("rightDeviceQuantity", advInfo.getRightDeviceQuantity());
        map.put("isRightCharging", advInfo.isRightCharging());
        map.put("chargingBinQuantity", advInfo.getChargingBinQuantity());
        map.put("isDeviceCharging", advInfo.isDeviceCharging());
        map.put("deviceName", advInfo.getDeviceName());
        map.put("micChannel", advInfo.getMicChannel());
        
        map.put("workModel", advInfo.getWorkModel());
        
        map.put("inEarSettings", advInfo.getInEarSettings());

        map.put("language", advInfo.getLanguage());

        // modes：模式列表
        map.put("modes", advInfo.getModes());

        // keySettingsList：按键配置列表
        map.put("keySettingsList", convertKeySettingsList(advInfo.getKeySettingsList()));

        // ledSettingsList：RGB灯配置列表
        map.put("ledSettingsList", convertLedSettingsList(advInfo.getLedSettingsList()));

        return map;
    }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
    }

    private void handleConnectionEvent(BluetoothDevice device, int status) {
    }


    @Override
    public void onBondStatus(BluetoothDevice device, int status) {
    }

    @Override
    public void onDeviceCommand(BluetoothDevice device, CommandBase command) {
        // The stop-stream handler sees every command before the switch, including ids the switch
        // ignores and 255 reports that return early.
        mStopAdvStreamHandler.onDeviceCommand(device, command);
        // Each case casts command to the class that matches its id; a command of another class
        // carrying one of these ids would throw ClassCastException.
        switch (command.getId()) {
            case 196: { // 请求 ADV 操作
                RequestAdvOpParam param = ((RequestAdvOpCmd) command).getParam();
                // Only op 0 triggers a fresh settings query; every other op is ignored.
                if (null != param && param.getOp() == 0) {
                    getAdvInfo(device);
                }
            }
            break;
            case 194: { // 通知 ADV 信息
                NotifyAdvInfoCmd notifyAdvInfoCmd = (NotifyAdvInfoCmd) command;
                NotifyAdvInfoParam notifyAdvInfoParam = notifyAdvInfoCmd.getParam();
                // The two chained conversions mean that only ids and battery and charging fields
                // survive from the notification.
                ADVInfoResponse advInfoResponse = RcspEventHandleTask.convertADVInfoFromBleScanMessage(RcspEventHandleTask.convertBleScanMsgFromNotifyADVInfo(notifyAdvInfoParam));
                // The cache is only read here; the merged result goes to Flutter but is not stored
                // back.
                ADVInfoResponse cachedInfo = DeviceStatusManager.getInstance().getAdvInfo(device);
                // 通知中不带 workModel，沿用缓存的值
                if (cachedInfo != null && cachedInfo.getWorkModel() > 0) {
                    advInfoResponse.setWorkModel(cachedInfo.getWorkModel());
                }
                sendAdvInfo(device, advInfoResponse);
            }
            break;
            case 9: { // 系统信息更新
                UpdateSysInfoCmd updateSysInfoCmd = (UpdateSysInfoCmd) command;
                UpdateSysInfoParam updateSysInfoParam = updateSysInfoCmd.getParam();
                List<AttrBean> attrBeans = updateSysInfoParam.getAttrBeanList();
                // Passes on only the function byte and the attribute list; parseAttrMessage
                // decides by function whether to parse them at all.
                parseAttrMessage(device, updateSysInfoParam.getFunction(), attrBeans);
            }
            break;
            case 255: { // 自定义命令
                CustomCmd customCmd = (CustomCmd) command;
                CustomParam customParam = customCmd.getParam();
                if (null != customParam) {
                    byte[] data = customParam.getData();
                    
                    // 按协议处理 0xF1 上报
                    if (data != null && data.length >= 5
                            && data[0] == PROTOCOL_HEADER
                            && data[data.length - 1] == PROTOCOL_TAIL
                            && data[1] == PROTOCOL_CTRL_REPORT) {
                        // The frame test needs at least 5 bytes: header, control code, type, check
                        // byte and tail. For example, AA F1 4B 03 4C 55 passes and reaches the
                        // count branch.
                        handleMv1ProtocolReport(device, data);
                        // Returning here keeps a framed report from also being parsed as JSON
                        // below.
                        return;
                    }
                    
                    // 普通自定义命令：含 cmd 字段时按 cmd 转发，否则按唤醒信息转发
                    handleCommonCustomData(device, data);
                }
            }
            break;
            default:
                break;
        }
    }

    private void handleCommonCustomData(BluetoothDevice device, byte[] data) {
        if (data == null || data.length == 0) return;
        try {
            // Decodes with the platform default charset. Text that is not JSON makes the
            // JSONObject constructor throw, and the catch below only prints the stack trace, so no
            // event is sent.
            String text = new String(data);
            JSONObject json = new JSONObject(text);
            if (json.has("cmd")) {
                // has() above guarantees the key, so the empty default is not used; a non-string
                // cmd value is returned in its string form.
                String cmd = json.optString("cmd", "");
                // The whole JSON text, not just cmd, goes out as keyword, with the cmd value as
                // mode.
                sendInfo(device, cmd, text);
            } else {
                // JSON without a cmd key takes the fixed-mode path instead.
                sendIvwInfo(device, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceRequestOp(BluetoothDevice device, int op) {
        mDeviceOpHandler.onDeviceRequestOp(device, op);
    }

    @Override
    public void onAlarmNotify(BluetoothDevice device, AlarmBean alarmBean) {
        mAlarmHandler.onAlarmNotify(device, alarmBean);
    }

    @Override
    public void onAlarmStop(BluetoothDevice device, AlarmBean alarmBean) {
        mAlarmHandler.onAlarmStop(device, alarmBean);
    }

    @Override
    public void onSwitchConnectedDevice(BluetoothDevice target) {
        // Resolves the cached EDR device for the switch target and makes it the active device only
        // when it differs from the current one, so an unchanged device is not set again.
        BluetoothDevice connectedEdrDevice = mController.getBtOperation().getCacheEdrDevice(target);
        BluetoothDevice activityBluetoothDevice = mController.getBtOperation().getActivityBluetoothDevice();
        if (!BluetoothUtil.deviceEquals(connectedEdrDevice, activityBluetoothDevice)) {
            mController.getBtOperation().setActivityBluetoothDevice(connectedEdrDevice);
        }
    }

    @Override
    public void onEqChange(BluetoothDevice device, EqInfo eqInfo) {
        sendEqInfo(device, eqInfo);
    }

    @Override
    public void onConnectedBtInfo(BluetoothDevice device, ConnectedBtInfo connectedBtInfo) {
    }

    @Override
    public void onEqPresetChange(BluetoothDevice device, EqPresetInfo presetInfo) {
        sendPresetEqInfo(device, presetInfo);
    }

    /**
     * Device info must be present; a device the controller does not yet know is treated as lacking
     * TWS support, so getAdvInfo does nothing for it.
     */
    private boolean isCanUseTws(BluetoothDevice device) {
        return mController.getDeviceInfo(device) != null && isCanUseTwsCmd(mController.getDeviceInfo(device).getSdkType());
    }

    public void parseAttrMessage(BluetoothDevice device, byte function, List<AttrBean> attrBeans) {
        // function is a byte, so case -1 matches 0xFF. Functions -1 and 13 both go to public
        // attribute parsing, and every other function is ignored.
        switch (function) {
            case -1:
            case 13: {
                parsePublicData(device, attrBeans);
            }
            break;
            default:
                break;
        }
    }

    private void parsePublicData(BluetoothDevice device, List<AttrBean> attrBeans) {
        if (null == attrBeans) return;
        for (AttrBean bean : attrBeans) {
            byte[] data = bean.getAttrData();
            // Null or empty attribute data is skipped before data[0] is read.
            if (null == data || data.length == 0) continue;
            switch (bean.getType()) {
                case 0: {  //电量属性
                    // Only the first byte is read as the level; any extra bytes are ignored.
                    int battery = CHexConver.byteToInt(data[0]);
                    onBatteryChange(new BatteryInfo(battery));
                }
                break;
                case 13: {  //声音模式属性
                    byte[] buf = new byte[9];
                    // Voice mode needs at least 9 bytes. Only the first 9 are copied into buf for
                    // VoiceMode.parse, and shorter data produces no event.
                    if (data.length >= 9) {
                        System.arraycopy(data, 0, buf, 0, 9);
                        VoiceMode voiceMode = VoiceMode.parse(buf);
                        sendVoiceModeInfo(voiceMode);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing in this class, so parsed battery attributes end here and are not posted on the
     * channel.
     */
    public void onBatteryChange(BatteryInfo info) {
    }

    public void getAdvInfo(BluetoothDevice device) {
        if (isCanUseTws(device)) {
            // On success a non-null result is cached in DeviceStatusManager before it is sent, so
            // later 194 notifications and battery reports can merge with it.
            mController.getDeviceSettingsInfo(device, -1, new OnRcspActionCallback<ADVInfoResponse>() {
                @Override
                public void onSuccess(BluetoothDevice device, ADVInfoResponse message) {
                    if (message != null) {
                        DeviceStatusManager.getInstance().updateDeviceAdvInfo(device, message);
                    }
                    // Sent even when message is null; Flutter then gets an empty advInfo map.
                    sendAdvInfo(device, message);
                }

                // An error produces no Flutter event and leaves the cache untouched.
                @Override
                public void onError(BluetoothDevice device, BaseError error) {
                }
            });
        }
    }

    /**
     * 判断设备是否支持获取tws数据
     *
     * @param sdkType SDK类型
     * @return true: 支持, false: 不支持
     */
    public static boolean isCanUseTwsCmd(int sdkType) {
        // Fixed membership test over eight sdkType codes; any other value, including 0, returns
        // false.
        return sdkType == 2 || sdkType == 3 ||
                sdkType == 4 || sdkType == 5 ||
                sdkType == 7 || sdkType == 6 ||
                sdkType == 10 || sdkType == 11;
    }


    /**
     * Payload shape is {device: {name, address}, advInfo: convertToMap(info)}; device must be
     * non-null.
     */
    public void sendAdvInfo(BluetoothDevice device, ADVInfoResponse info) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());

        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("device", deviceMap);

        eventMap.put("advInfo", convertToMap(info));

        methodChannel.invokeMethod("onAdvInfo", eventMap);
    }

    /**
     * translateMode becomes mode and info goes out as keyword. audioType 0, sampleRate 16000 and
     * channel 1 are fixed values sent with every event.
     */
    public void sendInfo(BluetoothDevice device, String translateMode, String info) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());

        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("device", deviceMap);

        eventMap.put("mode", translateMode);
        eventMap.put("audioType", 0);
        eventMap.put("sampleRate", 16000);
        eventMap.put("channel", 1);
        eventMap.put("keyword", info);

        methodChannel.invokeMethod("onTranslateMode", eventMap);
    }


    /**
     * Same payload shape and method name as sendInfo, except that mode is always the string "100",
     * so mode is the only field that tells the two apart.
     */
    public void sendIvwInfo(BluetoothDevice device, String info) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());

        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("device", deviceMap);

        eventMap.put("mode", "100");
        eventMap.put("audioType", 0);
        eventMap.put("sampleRate", 16000);
        eventMap.put("channel", 1);
        eventMap.put("keyword", info);

        methodChannel.invokeMethod("onTranslateMode", eventMap);
    }

    /**
     * eqInfo must be non-null. The value and freqs arrays are passed as returned, without copying
     * or conversion.
     */
    public void sendEqInfo(BluetoothDevice device, EqInfo eqInfo) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());

        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("device", deviceMap);

        Map<String, Object> eqMap = new HashMap<>();
        eqMap.put("mode", eqInfo.getMode());
        eqMap.put("dynamic", eqInfo.isDynamic());
        eqMap.put("value", eqInfo.getValue());
        eqMap.put("freqs", eqInfo.getFreqs());
        eqMap.put("count", eqInfo.getCount());

        eventMap.put("eqInfo", eqMap);

        methodChannel.invokeMethod("onEqChange", eventMap);
    }

    /**
     * Each entry in eqInfos takes its freqs from the preset rather than from its own EqInfo, so
     * all entries carry the preset's frequency array. getEqInfos must be non-null for the loop.
     */
    public void sendPresetEqInfo(BluetoothDevice device, EqPresetInfo eqPresetInfo) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());

        final Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("device", deviceMap);

        Map<String, Object> eqPresetMap = new HashMap<>();
        eqPresetMap.put("number", eqPresetInfo.getNumber());
        eqPresetMap.put("freqs", eqPresetInfo.getFreqs());

        List<Map<String, Object>> eqInfoList = new ArrayList<>();
        for (EqInfo eqInfo : eqPresetInfo.getEqInfos()) {
            Map<String, Object> eqMap = new HashMap<>();
            eqMap.put("mode", eqInfo.getMode());
            eqMap.put("dynamic", eqInfo.isDynamic());
            eqMap.put("value", eqInfo.getValue());
            eqMap.put("freqs", eqPresetInfo.getFreqs());
            eqMap.put("count", eqInfo.getCount());
            eqInfoList.add(eqMap);
        }

        eqPresetMap.put("eqInfos", eqInfoList);
        eventMap.put("eqPresetInfo", eqPresetMap);

        methodChannel.invokeMethod("onEqPreset", eventMap);
    }

    /**
     * Unlike the other send methods, this payload has no device entry; it carries only the parsed
     * voice-mode fields.
     */
    public void sendVoiceModeInfo(VoiceMode voiceMode) {
        Map<String, Object> result = new HashMap<>();
        result.put("mode", voiceMode.getMode());
        result.put("leftMax", voiceMode.getLeftMax());
        result.put("leftCurVal", voiceMode.getLeftCurVal());
        result.put("rightMax", voiceMode.getRightMax());
        result.put("rightCurVal", voiceMode.getRightCurVal());
        
        methodChannel.invokeMethod("voiceModeInfo", result);
    }

    /**
     * Time-based gate: a call within 5000 ms of the last passing call returns early and leaves the
     * timestamp unchanged. For example, a call passes at t=10000, one at t=13000 returns early,
     * and one at t=15000 passes again.
     */
    private void logAdvInfo(String message) {
        long now = System.currentTimeMillis();
        if (now - mLastAdvInfoLogTime < ADV_INFO_LOG_INTERVAL_MS) {
            return;
        }
        mLastAdvInfoLogTime = now;
    }

    /**
     * 处理 0xF1 上报报文。
     *
     * 报文结构：AA F1 Type <数据> <校验> 55，其中倒数第二字节须为 Type + 1。
     */
    private void handleMv1ProtocolReport(BluetoothDevice device, byte[] orig) {
        // Repeats the minimum-length check made in onDeviceCommand, so that reading orig[2] and
        // the bytes near the tail stays in range whoever calls this method.
        if (orig == null || orig.length < 5) {
            return;
        }
        // Type selects the branch. Each branch also requires the byte before the tail to equal
        // Type + 1 (0x4A, 0x4C, 0x4D or 0x61) and a minimum length: 6 for count and find status,
        // and 8 for battery (AA F1 4C L R B 4D 55). A frame with an unknown type or a wrong check
        // byte matches no branch and is dropped without an event.
        byte type = orig[2];
        int packetLen = orig.length;

        // Type=0x49：弹幕内容，数据位于下标 3 到倒数第二字节之前
        if (type == TYPE_BARRAGE_CONTENT && packetLen >= 5) {
            int tailIndex = packetLen - 2;
            // For example, AA F1 49 68 69 4A 55 gives tailIndex 5 and content bytes 68 69 from
            // indices 3 and 4, while the 5-byte frame AA F1 49 4A 55 gives an empty array. With a
            // wrong check byte, the frame falls through to the chain below and matches nothing.
            if (orig[tailIndex] == (byte) 0x4A) {
                byte[] content = packetLen - 5 > 0 ? Arrays.copyOfRange(orig, 3, tailIndex) : new byte[0];
                sendBarrageContentToApp(device, content);
                return;
            }
        }

        // Type=0x4B：弹幕数量
        if (type == TYPE_BARRAGE_COUNT && packetLen >= 6 && orig[packetLen - 2] == (byte) 0x4C) {
            // Count frame AA F1 4B N 4C 55: only orig[3] is read, so the count is carried in a
            // single byte.
            sendBarrageCountToApp(device, CHexConver.byteToInt(orig[3]));
        } else if (type == TYPE_BATTERY && packetLen >= 8 && orig[packetLen - 2] == (byte) 0x4D) {
            // Type=0x4C：电量上报，[3]=Left, [4]=Right, [5]=Bin
            sendBatteryToApp(
                    device,
                    CHexConver.byteToInt(orig[3]),
                    CHexConver.byteToInt(orig[4]),
                    CHexConver.byteToInt(orig[5]));
        } else if (type == TYPE_FIND_EARPHONE && packetLen >= 6 && orig[packetLen - 2] == (byte) 0x61) {
            // Type=0x60 '`'：查找耳机状态上报
            sendFindEarphoneStatusToApp(device, CHexConver.byteToInt(orig[3]));
        }
    }

    /**
     * state is the single byte orig[3] after CHexConver.byteToInt, posted unchanged as status.
     */
    private void sendFindEarphoneStatusToApp(BluetoothDevice device, int state) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());
        Map<String, Object> payload = new HashMap<>();
        payload.put("device", deviceMap);
        payload.put("status", state);
        methodChannel.invokeMethod("onCustomFindEarphoneStatus", payload);
    }

    private void sendBarrageCountToApp(BluetoothDevice device, int count) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());
        Map<String, Object> payload = new HashMap<>();
        payload.put("device", deviceMap);
        payload.put("count", count);
        methodChannel.invokeMethod("onCustomBarrageCount", payload);
    }

    /**
     * content is sent as a raw byte array, which the standard codec delivers as a Uint8List on the
     * Dart side; null is replaced by an empty array.
     */
    private void sendBarrageContentToApp(BluetoothDevice device, byte[] barrageData) {
        Map<String, Object> deviceMap = new HashMap<>();
        deviceMap.put("name", device.getName());
        deviceMap.put("address", device.getAddress());
        Map<String, Object> payload = new HashMap<>();
        payload.put("device", deviceMap);
        payload.put("content", barrageData != null ? barrageData : new byte[0]);
        methodChannel.invokeMethod("onCustomBarrage", payload);
    }

    private void sendBatteryToApp(
            BluetoothDevice device,
            int left,
            int right,
            int bin) {
        // 电量推送：合并到最新的 ADVInfoResponse，然后通过 onAdvInfo 推送给 App
        ADVInfoResponse currentInfo = DeviceStatusManager.getInstance().getAdvInfo(device);
        // Works on a copy, so the cached ADVInfoResponse's fields are not changed. The merged
        // object is sent but not cached, so each battery report starts again from the cache. With
        // no cache entry, every field except the three levels keeps the ADVInfoResponse defaults.
        ADVInfoResponse base = (currentInfo != null) ? cloneOrNewAdvInfo(currentInfo) : new ADVInfoResponse();
        // 仅更新电量字段，其他字段沿用缓存
        base.setLeftDeviceQuantity(left);
        base.setRightDeviceQuantity(right);
        base.setChargingBinQuantity(bin);
        sendAdvInfo(device, base);
    }

}
