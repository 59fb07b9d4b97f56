/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp.translation;

import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.bean.translation.TranslationResult;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.translation.AITranslationCallback;
import com.jieli.bluetooth.interfaces.rcsp.translation.IAITranslationApi;
import com.jieli.bluetooth.interfaces.rcsp.translation.OnEnterModeCallback;
import com.jieli.bluetooth.interfaces.rcsp.translation.OnExitModeCallback;

/** Translation on the device in use: keeps the mode and drives the app's translation api. */
public class TranslationImpl {
    private static final TranslationMode IDLE = new TranslationMode(TranslationMode.TRANSLATION_MODE_IDLE, 0, 1, 16000);

    private final RcspOpImpl rcspOp;
    private final IAITranslationApi api;
    private volatile boolean init = true;
    private volatile TranslationMode mode = IDLE;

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

    public void enterMode(TranslationMode target, OnEnterModeCallback callback) {
        boolean ok = isSupportTranslation() && target != null;
        if (ok) {
            mode = target;
            api.startTranslating(target, new AITranslationCallback() {
                @Override public void onStart() {}

                @Override public void onStop(int code, String message) {}

                @Override public void onTranslateResult(TranslationResult result) {}

                @Override public void onTranslateError(long id, int code, String message) {}
            });
        }
        if (callback != null) callback.onResult(target, ok);
    }

    public void exitMode(OnExitModeCallback callback) {
        TranslationMode old = mode;
        boolean ok = old.getMode() != TranslationMode.TRANSLATION_MODE_IDLE;
        if (ok) {
            api.stopTranslating();
            mode = IDLE;
        }
        if (callback != null) callback.onResult(old, ok);
    }

    public void destroy() {
        init = false;
        mode = IDLE;
    }
}
