/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.utils;

import android.content.Context;
import android.util.Log;

/** SDK log: goes to android.util.Log while enabled. */
public class JL_Log {
    private static volatile boolean enabled;

    public static void configureLog(Context context, boolean isLog, boolean isSaveFile) {
        enabled = isLog;
    }

    public static void d(String tag, String msg) { if (enabled) Log.d(tag, msg); }

    public static void i(String tag, String msg) { if (enabled) Log.i(tag, msg); }

    public static void w(String tag, String msg) { if (enabled) Log.w(tag, msg); }

    public static void e(String tag, String msg) { if (enabled) Log.e(tag, msg); }

    public static void d(String tag, String method, String msg) { d(tag, "[" + method + "] " + msg); }

    public static void i(String tag, String method, String msg) { i(tag, "[" + method + "] " + msg); }

    public static void w(String tag, String method, String msg) { w(tag, "[" + method + "] " + msg); }

    public static void e(String tag, String method, String msg) { e(tag, "[" + method + "] " + msg); }
}
