/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp.task;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.file.op.ReadFileParam;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Reads a file of the device into a local file. */
public class ReadFileTask extends TaskBase {
    private final ReadFileParam param;

    public ReadFileTask(RcspOpImpl rcspOp, ReadFileParam param, OnTaskStateListener listener) {
        super(rcspOp, listener);
        this.param = param;
    }

    @Override
    public BluetoothDevice getDevice() {
        return param.getDevice();
    }

    @Override
    public int start() {
        int ret = checkDeviceIsReady();
        if (ret != 0) return ret;
        Earphone.Entry file = Earphone.find(getDevice().getAddress()).file(param.getFilename());
        byte[] data = file == null ? null : file.bytes();
        if (data == null) return ErrorCode.ERR_PARAMETER;
        transfer(data.length, () -> Files.write(Paths.get(param.getOutputPath()), data));
        return 0;
    }
}
