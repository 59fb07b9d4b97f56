/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp.translation;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.bean.translation.TranslationResult;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.translation.AITranslationCallback;
import com.jieli.bluetooth.interfaces.rcsp.translation.IAITranslationApi;
import com.jieli.bluetooth.interfaces.rcsp.translation.OnEnterModeCallback;
import com.jieli.bluetooth.interfaces.rcsp.translation.OnExitModeCallback;
import com.jieli.bluetooth.interfaces.rcsp.translation.TranslationCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Translation on the device in use: keeps the mode, puts the earphone into it and drives the app's translation
 * api. Audio the earphone sends goes to the api; the api's results go to the earphone, its errors to the
 * translation callbacks. Results and events come on the main looper.
 */
public class TranslationImpl {
    private static final TranslationMode IDLE = new TranslationMode(TranslationMode.TRANSLATION_MODE_IDLE, 0, 1, 16000);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final RcspOpImpl rcspOp;
    private final IAITranslationApi api;
    private final List<TranslationCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean init = true;
    private volatile TranslationMode mode = IDLE;
    private volatile BluetoothDevice device;

    private final AITranslationCallback apiCallback = new AITranslationCallback() {
        @Override public void onStart() {}

        @Override public void onStop(int code, String message) {}

        @Override public void onTranslateResult(TranslationResult result) {
            Earphone earphone = earphone(device);
            if (earphone == null) {
                onTranslateError(result.getId(), ErrorCode.ERR_DEVICE_NOT_CONNECTED, ErrorCode.code2Msg(ErrorCode.ERR_DEVICE_NOT_CONNECTED));
                return;
            }
            earphone.play(result.getTranslationTTSData());
        }

        @Override public void onTranslateError(long id, int code, String message) {
            BluetoothDevice target = device;
            main.post(() -> {
                for (TranslationCallback cb : callbacks) cb.onError(target, code, message);
            });
        }
    };

    public TranslationImpl(RcspOpImpl rcspOp, IAITranslationApi api) {
        this.rcspOp = rcspOp;
        this.api = api;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isSupportTranslation() {
        return init && rcspOp.getConnectedDevice() != null;
    }

    public TranslationMode getTranslationMode() {
        return mode;
    }

    public void addTranslationCallback(TranslationCallback callback) {
        callbacks.add(callback);
    }

    public void enterMode(TranslationMode target, OnEnterModeCallback callback) {
        BluetoothDevice using = rcspOp.getConnectedDevice();
        Earphone earphone = earphone(using);
        boolean ok = init && earphone != null && target != null;
        if (ok) {
            mode = target;
            device = using;
            earphone.translation = this;
            api.startTranslating(target, apiCallback);
            modeChanged(using, target);
        }
        if (callback != null) main.post(() -> callback.onResult(target, ok));
    }

    public void exitMode(OnExitModeCallback callback) {
        TranslationMode old = mode;
        boolean ok = old.getMode() != TranslationMode.TRANSLATION_MODE_IDLE;
        if (ok) {
            api.stopTranslating();
            mode = IDLE;
            Earphone earphone = earphone(device);
            if (earphone != null) earphone.translation = null;
            modeChanged(device, IDLE);
        }
        if (callback != null) main.post(() -> callback.onResult(old, ok));
    }

    public void destroy() {
        init = false;
        mode = IDLE;
    }

    /** Audio the earphone sends in the current mode (device side). */
    public void onReceiveAudio(BluetoothDevice from, AudioData data) {
        main.post(() -> {
            for (TranslationCallback cb : callbacks) cb.onReceiveAudioData(from, data);
            api.writeAudio(data);
        });
    }

    private void modeChanged(BluetoothDevice target, TranslationMode changed) {
        main.post(() -> {
            for (TranslationCallback cb : callbacks) cb.onModeChange(target, changed);
        });
    }

    private Earphone earphone(BluetoothDevice target) {
        return target != null && rcspOp.getController().isDeviceConnected(target) ? Earphone.find(target.getAddress()) : null;
    }
}
