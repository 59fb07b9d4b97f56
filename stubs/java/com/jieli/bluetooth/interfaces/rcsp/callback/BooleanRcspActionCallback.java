/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.rcsp.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.utils.JL_Log;

/** Turns a command's answer into true (status 0) or an error whose sub code is the status. */
public class BooleanRcspActionCallback implements RcspCommandCallback {
    private final String method;
    private final OnRcspActionCallback<Boolean> callback;

    public BooleanRcspActionCallback(String method, OnRcspActionCallback<Boolean> callback) {
        this.method = method;
        this.callback = callback;
    }

    @Override
    public void onCommandResponse(BluetoothDevice device, CommandBase<?, ?> cmd) {
        if (cmd.getStatus() == 0) {
            callback.onSuccess(device, true);
        } else {
            onErrCode(device, new BaseError(ErrorCode.ERR_RESPONSE, cmd.getStatus(), ErrorCode.code2Msg(cmd.getStatus())));
        }
    }

    @Override
    public void onErrCode(BluetoothDevice device, BaseError error) {
        JL_Log.w(method, "onErrCode", String.valueOf(error));
        callback.onError(device, error);
    }
}
