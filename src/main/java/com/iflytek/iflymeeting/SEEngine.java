/*
 * Native bridge to the libmeeting library: create the engine, set a device id, pass audio blocks
 * in and get processed bytes back, then destroy it.
 */
package com.iflytek.iflymeeting;

public class SEEngine {
    static {
        System.loadLibrary("libmeeting"); 
    }

    public static native int create(
            String appid,
            String path,
            String key);

    public static native int setAndroidId(String md5DeviceId);

    public static native byte[] writeAudio(byte[] data);

    public static native int destroy();
}
