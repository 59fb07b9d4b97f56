/*
 * Declares native entry points in the cfar library for automatic gain control and noise
 * suppression on byte-array audio. The static block loads that library when the class is first
 * used, before any native call can run.
 */
package com.iflytek.iflymeeting;

public class AudioProcessJni {
    static {
        System.loadLibrary("cfar");
    }

    /*  AGC   */
    public static native long AgcInit(final int nAgcMode,final int nTargetLevel);     //Agc初始化
    public static native int AgcFun(final byte[] pb_audio_in,byte[] pb_audio_out,final int audio_in_len);
    public static native void AgcFree();
    /*  AGC   */
    /*  降噪   */
    public static native int initiateNSInstance(long mSampleRate, final int mSPeechMode);

    public static native int destoryNS();

    public static native int processNS(final byte[] inputData,byte[] outputData);
    /*  降噪   */



}
