/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.impl.rcsp.task;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.file.op.CreateFileParam;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Sends a local file to the device, which creates it in the root folder of its first storage. */
public class CreateFileTask extends TaskBase {
    private final CreateFileParam param;

    public CreateFileTask(RcspOpImpl rcspOp, CreateFileParam param, OnTaskStateListener listener) {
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
        Earphone earphone = Earphone.find(getDevice().getAddress());
        File file = new File(param.getFilePath());
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return ErrorCode.ERR_PARAMETER;
        }
        if (earphone.card(0) == null) return ErrorCode.ERR_PARAMETER;
        transfer(data.length, () -> earphone.createFile(file.getName(), data));
        return 0;
    }
}
