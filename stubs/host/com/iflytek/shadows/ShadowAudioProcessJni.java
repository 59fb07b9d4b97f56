// Stand-in for iFlytek's native AGC and noise suppression (libcfar, not in the tree): a Robolectric shadow of
// com.iflytek.iflymeeting.AudioProcessJni, registered in robolectric.properties. On 16-bit little-endian PCM,
// AGC scales the block so its peak reaches -targetLevel dBFS; noise suppression zeroes samples below a gate that
// rises with the speech mode. Both return -1 until initialised.
package com.iflytek.shadows;

import com.iflytek.iflymeeting.AudioProcessJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioProcessJni.class)
public class ShadowAudioProcessJni {
    private static int agcTarget = -1;
    private static int nsGate = -1;

    @Implementation
    protected static long AgcInit(int nAgcMode, int nTargetLevel) {
        agcTarget = (int) (Short.MAX_VALUE * Math.pow(10, -nTargetLevel / 20.0));
        return 0;
    }

    @Implementation
    protected static int AgcFun(byte[] in, byte[] out, int len) {
        if (agcTarget < 0) return -1;
        int peak = 0;
        for (int i = 0; i + 1 < len; i += 2) peak = Math.max(peak, Math.abs(sample(in, i)));
        for (int i = 0; i + 1 < len; i += 2) put(out, i, peak == 0 ? 0 : sample(in, i) * agcTarget / peak);
        return 0;
    }

    @Implementation
    protected static void AgcFree() {
        agcTarget = -1;
    }

    @Implementation
    protected static int initiateNSInstance(long sampleRate, int speechMode) {
        nsGate = 328 * (speechMode + 1);
        return 0;
    }

    @Implementation
    protected static int destoryNS() {
        nsGate = -1;
        return 0;
    }

    @Implementation
    protected static int processNS(byte[] in, byte[] out) {
        if (nsGate < 0) return -1;
        for (int i = 0; i + 1 < in.length; i += 2) put(out, i, Math.abs(sample(in, i)) < nsGate ? 0 : sample(in, i));
        return 0;
    }

    private static int sample(byte[] b, int i) {
        return (short) ((b[i] & 0xff) | (b[i + 1] << 8));
    }

    private static void put(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }
}
