/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.jl_bt_ota.util;

import android.content.Context;

/** OTA library log switches. */
public class JL_Log {
    private static volatile boolean log;
    private static volatile boolean saveLogFile;

    public static void setLog(boolean isLog) {
        log = isLog;
    }

    public static void setIsSaveLogFile(Context context, boolean isSave) {
        saveLogFile = isSave;
    }
}
