// Stand-in for iFlytek's native speech-enhancement engine (libmeeting, not in the tree): a Robolectric shadow of
// com.iflytek.iflymeeting.SEEngine, registered in robolectric.properties. Its licence check refuses every
// credential; writeAudio runs without it and returns the first 16-bit channel of each 6-byte frame.
package com.iflytek.shadows;

import com.iflytek.iflymeeting.SEEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SEEngine.class)
public class ShadowSEEngine {
    /** The code create returns: the credentials are refused. */
    public static final int REFUSED = -1;

    public static String androidId;
    public static String appId;
    public static String path;
    public static String key;
    public static String createThread;
    public static int destroyed;

    @Implementation
    protected static int create(String appid, String path, String key) {
        appId = appid;
        ShadowSEEngine.path = path;
        ShadowSEEngine.key = key;
        createThread = Thread.currentThread().getName();
        return REFUSED;
    }

    @Implementation
    protected static int setAndroidId(String md5DeviceId) {
        androidId = md5DeviceId;
        return 0;
    }

    @Implementation
    protected static byte[] writeAudio(byte[] data) {
        byte[] out = new byte[data.length / 6 * 2];
        for (int i = 0; i < out.length; i += 2) {
            out[i] = data[i * 3];
            out[i + 1] = data[i * 3 + 1];
        }
        return out;
    }

    @Implementation
    protected static int destroy() {
        destroyed++;
        return 0;
    }

    public static void reset() {
        androidId = appId = path = key = createThread = null;
        destroyed = 0;
    }
}
