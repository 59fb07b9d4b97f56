/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.command.file_op.DeleteFileByNameCmd;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.device.alarm.AuditionParam;
import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.JL_BluetoothManager;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The RCSP entry point. Each request goes to the earphone of the device; answers and events come on the
 * main looper, computed from the earphone's state. A device that is not connected gets an error.
 */
public class RCSPController {
    private static volatile RCSPController instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final JL_BluetoothManager bluetoothManager;
    private final RcspOpImpl rcspOp;
    private final List<BTRcspEventCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * The context is not used, since this controller opens no Bluetooth stack; every answer comes
     * from the in-memory Earphone objects.
     */
    private RCSPController(Context context, BluetoothOption option) {
        bluetoothManager = new JL_BluetoothManager(this, option);
        rcspOp = new RcspOpImpl(this);
    }

    public static boolean isInit() {
        return instance != null;
    }

    public static synchronized void init(Context context, BluetoothOption option) {
        if (instance == null) instance = new RCSPController(context, option);
    }

    /** Null before init. */
    public static RCSPController getInstance() {
        return instance;
    }

    /** Drops the SDK (a new run). */
    public static synchronized void destroyInstance() {
        instance = null;
    }

    public void configure(BluetoothOption option) {
        bluetoothManager.setOption(option);
    }

    public JL_BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public IBluetoothOperation getBtOperation() {
        return bluetoothManager;
    }

    public RcspOpImpl getRcspOp() {
        return rcspOp;
    }

    public void addBTRcspEventCallback(BTRcspEventCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeBTRcspEventCallback(BTRcspEventCallback callback) {
        callbacks.remove(callback);
    }

    public BluetoothDevice getUsingDevice() {
        return bluetoothManager.getConnectedDevice();
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        return device != null && bluetoothManager.isConnectedBtDevice(device);
    }

    public DeviceInfo getDeviceInfo() {
        return getDeviceInfo(getUsingDevice());
    }

    public DeviceInfo getDeviceInfo(BluetoothDevice device) {
        return bluetoothManager.getDeviceInfo(device);
    }

    // ---- requests ----

    public void getCurrentVoiceMode(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        VoiceMode mode = VoiceMode.parse(e.voiceModeBytes());
        success(device, callback, true);
        main.post(() -> dispatch(cb -> cb.onCurrentVoiceMode(device, mode)));
    }

    /** The earphone takes the mode and notifies it back as a system info update. */
    public void setCurrentVoiceMode(BluetoothDevice device, VoiceMode mode, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        synchronized (e) {
            e.voiceMode.setMode(mode.getMode());
            e.voiceMode.setLeftMax(mode.getLeftMax());
            e.voiceMode.setLeftCurVal(mode.getLeftCurVal());
            e.voiceMode.setRightMax(mode.getRightMax());
            e.voiceMode.setRightCurVal(mode.getRightCurVal());
        }
        success(device, callback, true);
        e.notifySysInfo();
    }

    public void configKeySettings(BluetoothDevice device, List<ADVInfoResponse.KeySettings> list, OnRcspActionCallback<Integer> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        synchronized (e) {
            e.keySettings = new ArrayList<>(list);
        }
        success(device, callback, list.size());
    }

    /** Setting type 5 is the work mode (its first byte); the earphone supports no other. */
    public void modifyDeviceSettingsInfo(BluetoothDevice device, int type, byte[] data, OnRcspActionCallback<Integer> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        if (type != 5 || data == null || data.length == 0) {
            error(device, callback, ErrorCode.ERR_NOT_SUPPORTED);
            return;
        }
        synchronized (e) {
            e.workModel = data[0];
        }
        success(device, callback, (int) data[0]);
    }

    public void getDeviceSettingsInfo(BluetoothDevice device, int mask, OnRcspActionCallback<ADVInfoResponse> callback) {
        Earphone e = earphone(device, callback);
        if (e != null) success(device, callback, e.advInfo());
    }

    public void controlAdvBroadcast(BluetoothDevice device, boolean enable, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        e.advBroadcast = enable;
        success(device, callback, true);
    }

    public void getEqInfo(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        EqInfo eqInfo = e.eqInfo;
        success(device, callback, true);
        main.post(() -> dispatch(cb -> cb.onEqChange(device, eqInfo)));
    }

    public void configEqInfo(BluetoothDevice device, EqInfo eqInfo, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        if (eqInfo == null || eqInfo.getValue() == null) {
            error(device, callback, ErrorCode.ERR_PARAMETER);
            return;
        }
        e.eqInfo = eqInfo;
        success(device, callback, true);
        main.post(() -> dispatch(cb -> cb.onEqChange(device, eqInfo)));
    }

    /** The earphone keeps each custom payload; an empty one is refused with a nonzero status. */
    public void sendRcspCommand(BluetoothDevice device, CommandBase<?, ?> command, RcspCommandCallback callback) {
        // No frame reaches a device here. The status is computed locally: a custom payload is
        // stored in the earphone's received list, or refused with ERR_PARAMETER when null or
        // empty. A delete by name removes the first file of that name from the earphone's cards,
        // or is refused when there is none. Any other command gets status 0 without effect.
        Earphone e = isDeviceConnected(device) ? Earphone.find(device.getAddress()) : null;
        if (e == null) {
            main.post(() -> callback.onErrCode(device, new BaseError(ErrorCode.ERR_DEVICE_NOT_CONNECTED)));
            return;
        }
        int status = 0;
        if (command instanceof CustomCmd) {
            byte[] data = ((CustomCmd) command).getParam().getData();
            if (data == null || data.length == 0) status = ErrorCode.ERR_PARAMETER;
            else synchronized (e) {
                e.received.add(data);
            }
        } else if (command instanceof DeleteFileByNameCmd) { // a missing file is refused
            status = e.remove(e.file(((DeleteFileByNameCmd) command).getParam().getFilename())) ? 0 : ErrorCode.ERR_PARAMETER;
        }
        command.setStatus(status);
        main.post(() -> callback.onCommandResponse(device, command));
    }

    public void readAlarmDefaultBellList(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        DeviceInfo info = getDeviceInfo(device);
        if (info != null) info.alarmDefaultBells = new ArrayList<>(e.bells);
        success(device, callback, true);
    }

    /** Plays the default bell whose index is the param's cluster. */
    public void auditionAlarmBell(BluetoothDevice device, AuditionParam param, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        for (DefaultAlarmBell bell : e.bells) {
            if (bell.getIndex() == param.getCluster()) {
                e.playingBell = bell;
                success(device, callback, true);
                return;
            }
        }
        error(device, callback, ErrorCode.ERR_PARAMETER);
    }

    /** Stops the bell being auditioned; with none playing the earphone refuses. */
    public void stopPlayAlarmBell(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        Earphone e = earphone(device, callback);
        if (e == null) return;
        if (e.playingBell == null) {
            error(device, callback, ErrorCode.ERR_PARAMETER);
            return;
        }
        e.playingBell = null;
        success(device, callback, true);
    }

    // ---- device side ----

    /** An event the device sent (a command, a request, an alarm, a preset change). */
    public void onDeviceEvent(Consumer<BTRcspEventCallback> event) {
        main.post(() -> dispatch(event));
    }

    /** Runs an event on every RCSP callback (call on the main looper). */
    public void dispatch(Consumer<BTRcspEventCallback> event) {
        for (BTRcspEventCallback cb : callbacks) event.accept(cb);
    }

    /**
     * Each request is answered from the Earphone registered under the device's address rather than
     * over Bluetooth. A device that the manager does not list as connected gets
     * ERR_DEVICE_NOT_CONNECTED, posted to the callback when there is one.
     */
    private Earphone earphone(BluetoothDevice device, OnRcspActionCallback<?> callback) {
        Earphone e = isDeviceConnected(device) ? Earphone.find(device.getAddress()) : null;
        if (e == null) error(device, callback, ErrorCode.ERR_DEVICE_NOT_CONNECTED);
        return e;
    }

    private <T> void success(BluetoothDevice device, OnRcspActionCallback<T> callback, T value) {
        if (callback != null) main.post(() -> callback.onSuccess(device, value));
    }

    private void error(BluetoothDevice device, OnRcspActionCallback<?> callback, int code) {
        if (callback != null) main.post(() -> callback.onError(device, new BaseError(code)));
    }
}
