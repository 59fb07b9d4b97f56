/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.utils;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;

import java.util.Locale;

public class CommonUtil {
    public static String formatString(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    /** Logs the error and hands it to the callback, if any. */
    public static <T> void callbackErrorEvent(String tag, String method, OnRcspActionCallback<T> callback, BluetoothDevice device, BaseError error) {
        JL_Log.e(tag, method, "device : " + device + ", " + error);
        if (callback != null) callback.onError(device, error);
    }
}
