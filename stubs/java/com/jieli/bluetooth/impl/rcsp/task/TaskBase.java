/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp.task;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.rcsp.BaseFunction;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;

import java.io.IOException;

/** A task on a device; it runs from its start callback to its stop or error callback. */
public abstract class TaskBase extends BaseFunction {
    private static final int CHUNK = 4096;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OnTaskStateListener listener;
    private volatile boolean run;
    private Runnable step;

    public TaskBase(RcspOpImpl rcspOp, OnTaskStateListener listener) {
        super(rcspOp);
        this.listener = listener;
    }

    public abstract BluetoothDevice getDevice();

    /** 0 when started, else the error code. */
    public abstract int start();

    public boolean isRun() {
        return run;
    }

    protected int checkDeviceIsReady() {
        return rcspOp.getController().isDeviceConnected(getDevice()) ? 0 : ErrorCode.ERR_DEVICE_NOT_CONNECTED;
    }

    protected void setFileWorkState(BluetoothDevice device, boolean working) {
        rcspOp.setFlowRunning(device, 1, working);
    }

    protected void callbackStart() {
        run = true;
        if (listener != null) listener.onStart();
    }

    protected void callbackProgress(int progress) {
        if (listener != null) listener.onProgress(progress);
    }

    protected void callbackStop() {
        run = false;
        if (listener != null) listener.onStop();
    }

    protected void callbackError(int code, String message) {
        run = false;
        if (listener != null) listener.onError(code, message);
    }

    protected interface Done {
        void run() throws IOException;
    }

    /** Moves size bytes, a chunk per turn of the main looper while the device stays connected, then runs done. */
    protected void transfer(int size, Done done) {
        setFileWorkState(getDevice(), true);
        callbackStart();
        step = new Runnable() {
            private int moved;

            @Override
            public void run() {
                int ret = checkDeviceIsReady();
                if (ret == 0) {
                    moved = Math.min(size, moved + CHUNK);
                    callbackProgress(size == 0 ? 100 : (int) (moved * 100L / size));
                    if (moved < size) {
                        main.post(this);
                        return;
                    }
                    try {
                        done.run();
                    } catch (IOException e) {
                        ret = ErrorCode.ERR_PARAMETER;
                    }
                }
                setFileWorkState(getDevice(), false);
                if (ret == 0) callbackStop();
                else callbackError(ret, ErrorCode.code2Msg(ret));
            }
        };
        main.post(step);
    }

    /** Stops a running transfer: 0 when cancelled, else the error code. */
    public int cancel(int reason) {
        if (!run) return ErrorCode.ERR_PARAMETER;
        main.removeCallbacks(step);
        setFileWorkState(getDevice(), false);
        run = false;
        if (listener != null) listener.onCancel(reason);
        return 0;
    }
}
