/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.interfaces.IActionCallback;
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.interfaces.bluetooth.IConnectionStatusListener;
import com.jieli.bluetooth.utils.BluetoothUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connections, scan and history. State changes at the call; events follow on the main looper.
 * Connection status: 0 disconnected (or failed), 1 connected.
 */
public class JL_BluetoothManager implements IBluetoothOperation {
    private static final long CONNECT_MS = 300;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final RCSPController controller;
    private BluetoothOption option;
    private final List<BluetoothCallbackImpl> listeners = new CopyOnWriteArrayList<>();
    private final List<BluetoothDevice> connected = new ArrayList<>();
    private final Map<String, DeviceInfo> infos = new HashMap<>();
    private final List<HistoryBluetoothDevice> history = new ArrayList<>();
    private final Map<String, IConnectionStatusListener> reconnects = new HashMap<>();
    private BluetoothDevice usingDevice, connectingDevice, activityDevice;
    private boolean scanning;
    private final Runnable scanTimeout = this::stopScan;

    public JL_BluetoothManager(RCSPController controller, BluetoothOption option) {
        this.controller = controller;
        this.option = option;
    }

    public void setOption(BluetoothOption option) {
        this.option = option;
    }

    public void addEventListener(BluetoothCallbackImpl listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeEventListener(BluetoothCallbackImpl listener) {
        listeners.remove(listener);
    }

    public IBluetoothOperation getBluetoothOperation() {
        return this;
    }

    // ---- scan ----

    /** Reports each earphone in range once, then stops after timeout ms; 0 when started. */
    public synchronized int scan(int timeout) {
        // Discovery here scans nothing over the air: it reports only the earphones placed in range
        // through Earphone, all in one main-looper post, and when the option skips unnamed
        // devices, earphones with a null or empty name are left out.
        if (!BluetoothUtil.isBluetoothEnable()) return ErrorCode.ERR_NOT_SUPPORTED;
        main.removeCallbacks(scanTimeout);
        scanning = true;
        main.post(() -> {
            for (BluetoothCallbackImpl l : listeners) l.onDiscoveryStatus(true, true);
            for (Earphone e : Earphone.inRange()) {
                String name = e.device.getName();
                if (!isScanning() || (option.isSkipNoNameDev() && (name == null || name.isEmpty()))) continue;
                for (BluetoothCallbackImpl l : listeners) l.onDiscovery(e.device, e.scanMessage());
            }
        });
        main.postDelayed(scanTimeout, timeout);
        return 0;
    }

    public synchronized int stopScan() {
        main.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            main.post(() -> {
                for (BluetoothCallbackImpl l : listeners) l.onDiscoveryStatus(true, false);
            });
        }
        return 0;
    }

    @Override
    public synchronized boolean isScanning() {
        return scanning;
    }

    // ---- connection ----

    /** Connects after a short while when the earphone is in range, else fails after the option's timeout. */
    public synchronized void connect(BluetoothDevice device, int type) {
        // The connection is simulated: no Bluetooth link is opened and the type argument is
        // ignored. A device found in Earphone's in-range table counts as connected after a fixed
        // 300 ms, and any other device is reported as failed (status 0) once the option's timeout
        // has passed.
        if (device == null || isConnectedBtDevice(device) || connectingDevice != null) return;
        connectingDevice = device;
        Earphone earphone = Earphone.find(device.getAddress());
        main.postDelayed(() -> finishConnect(device, earphone), earphone != null ? CONNECT_MS : option.getTimeoutMs());
    }

    private void finishConnect(BluetoothDevice device, Earphone earphone) {
        IConnectionStatusListener reconnect;
        synchronized (this) {
            connectingDevice = null;
            reconnect = reconnects.remove(device.getAddress());
            if (earphone != null) {
                connected.add(device);
                usingDevice = device;
                activityDevice = device;
                infos.put(device.getAddress(), earphone.deviceInfo(true));
                removeHistory(device.getAddress());
                history.add(new HistoryBluetoothDevice(device.getName(), device.getAddress()));
            }
        }
        int status = earphone != null ? 1 : 0;
        notifyConnection(device, status);
        if (reconnect != null) reconnect.onConnectionInfo(device, status);
    }

    public void disconnect(BluetoothDevice device) {
        synchronized (this) {
            if (!isConnectedBtDevice(device)) return;
            connected.removeIf(d -> BluetoothUtil.deviceEquals(d, device));
            infos.remove(device.getAddress());
            if (BluetoothUtil.deviceEquals(usingDevice, device)) usingDevice = connected.isEmpty() ? null : connected.get(0);
        }
        // Disconnecting only updates these lists and posts status 0 to the listeners; no link is
        // torn down, and the Earphone keeps its state for a later connect.
        main.post(() -> notifyConnection(device, 0));
    }

    private void notifyConnection(BluetoothDevice device, int status) {
        for (BluetoothCallbackImpl l : listeners) l.onConnection(device, status);
        controller.dispatch(cb -> cb.onConnection(device, status));
    }

    public synchronized void switchConnectedDevice(BluetoothDevice device) {
        if (!isConnectedBtDevice(device)) return;
        usingDevice = device;
        main.post(() -> controller.dispatch(cb -> cb.onSwitchConnectedDevice(device)));
    }

    public synchronized List<BluetoothDevice> getConnectedDeviceList() {
        return new ArrayList<>(connected);
    }

    public synchronized BluetoothDevice getConnectedDevice() {
        return usingDevice;
    }

    public synchronized boolean isConnectedBtDevice(BluetoothDevice device) {
        for (BluetoothDevice d : connected) if (BluetoothUtil.deviceEquals(d, device)) return true;
        return false;
    }

    @Override
    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        return isConnectedBtDevice(device);
    }

    @Override
    public synchronized boolean isConnecting() {
        return connectingDevice != null;
    }

    @Override
    public synchronized BluetoothDevice getConnectingDevice() {
        return connectingDevice;
    }

    public synchronized boolean isReconnecting() {
        return !reconnects.isEmpty();
    }

    /** Info of a connected device; its volume and battery are read again from the earphone. */
    public synchronized DeviceInfo getDeviceInfo(BluetoothDevice device) {
        DeviceInfo info = device == null ? null : infos.get(device.getAddress());
        Earphone earphone = device == null ? null : Earphone.find(device.getAddress());
        if (info != null && earphone != null) {
            DeviceInfo now = earphone.deviceInfo(true);
            info.volume = now.volume;
            info.quantity = now.quantity;
            info.eqInfo = now.eqInfo;
        }
        return info;
    }

    // ---- history ----

    public synchronized List<HistoryBluetoothDevice> getHistoryBluetoothDeviceList() {
        return new ArrayList<>(history);
    }

    public synchronized void clearHistoryDeviceRecord() {
        history.clear();
    }

    public void removeHistoryDevice(HistoryBluetoothDevice device, IActionCallback<HistoryBluetoothDevice> callback) {
        boolean removed;
        synchronized (this) {
            removed = device != null && removeHistory(device.getAddress());
        }
        main.post(() -> {
            if (callback == null) return;
            if (removed) callback.onSuccess(device);
            else callback.onError(new BaseError(ErrorCode.ERR_PARAMETER));
        });
    }

    private boolean removeHistory(String address) {
        return history.removeIf(h -> h.getAddress().equalsIgnoreCase(address));
    }

    public boolean isMatchDevice(String address, String other) {
        return address != null && address.equalsIgnoreCase(other);
    }

    @Override
    public void reconnectHistoryBluetoothDevice(HistoryBluetoothDevice history, long timeoutMs, IConnectionStatusListener listener) {
        // The history entry is reconnected through the same simulated connect, so it succeeds only
        // if an earphone with that address is in range.
        BluetoothDevice device = BluetoothUtil.getRemoteDevice(history.getAddress());
        synchronized (this) {
            if (device == null || connectingDevice != null) return;
            if (listener != null) reconnects.put(device.getAddress(), listener);
        }
        if (listener != null) main.post(listener::onStartConnect);
        connect(device, 0);
    }

    // ---- EDR side (the earphone's EDR and BLE addresses are one) ----

    @Override
    public BluetoothDevice getCacheEdrDevice(BluetoothDevice device) {
        return device;
    }

    @Override
    public synchronized BluetoothDevice getActivityBluetoothDevice() {
        return activityDevice;
    }

    @Override
    public synchronized void setActivityBluetoothDevice(BluetoothDevice device) {
        activityDevice = device;
    }
}
