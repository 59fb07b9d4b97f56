/*
 * Wraps a native audio codec handle, giving stream decoding and encoding that are started with a
 * CodecParam, fed byte arrays and ended by release. The constructor creates the handle and every
 * other call passes it to a native method, so after release each native call receives handle 0.
 * One decode callback and one encode callback are held at a time: the start methods install them,
 * and dispatchCallback hands a stop or an error to the matching one and then clears it. Errors
 * found on the Java side are turned into messages by CodecErrorUtil and reported through the same
 * callbacks.
 */
package com.jieli.lib.audio.v2;

import com.jieli.lib.audio.v2.model.CodecParam;

import java.util.Locale;

import unnamed.CodecErrorUtil;
import unnamed.CodecStateCallback;
import unnamed.StreamStateCallback;

/**
 * JL音频编解码器
 */
public class JLAudioV2Codec {

    static {
        // Runs when the class is first initialised, so the native methods below are bound before
        // any instance exists; if the library cannot be found, the class fails to load.
        System.loadLibrary("jl_audio_v2");
    }

    /**
     * Native codec instance, where 0 means there is none, either because creation failed or
     * because release ran; volatile so a value written on one thread is seen on others.
     */
    public volatile long codecHandle;
    /**
     * Static, so it switches logging for every instance at once.
     */
    public static boolean debugEnabled;
    public volatile CodecStateCallback decodeCallback;
    public volatile CodecStateCallback encodeCallback;

    public JLAudioV2Codec() {
        codecHandle = createCodec();
        // The version is logged before the handle is checked, so it appears even when creation
        // fails.
        log("init", String.format(Locale.ENGLISH, "version : %s(%d).", getVersionName(), getVersionCode()));
        // A 0 handle throws, so no instance can exist without a native codec behind it.
        if (codecHandle == 0) {
            log("init", "Failed to create jl audio v2 codec.");
            throw new RuntimeException("Failed to create jl audio v2 codec.");
        }
    }


    public static String getVersionName() {
        return "1.0.0";
    }

    public static int getVersionCode() {
        return 9;
    }

    /**
     * 设置解码状态监听器.
     *
     * @param decodeListener 解码状态监听器
     */
    public final void setDecodeCallback(CodecStateCallback decodeListener) {
        decodeCallback = decodeListener;
    }

    /**
     * 设置编码状态监听器
     *
     * @param encodeStateListener 编码状态监听器
     */
    public final void setEncodeCallback(CodecStateCallback encodeStateListener) {
        encodeCallback = encodeStateListener;
    }

    /**
     * 当前是否处于解码状态.
     *
     * @return {@code true} 是
     */
    public boolean isDecoding() {
        return isDecodingState(codecHandle);
    }

    /**
     * 当前是否处于编码状态.
     *
     * @return {@code true} 是
     */
    public boolean isEncoding() {
        return isEncodingState(codecHandle);
    }

    /**
     * 音频编解码释放.
     */
    public void release() {
        // Native state is destroyed first; then each still-registered callback receives error code
        // 128 and is cleared, so its listener learns that the stream has ended.
        destroyCodec(codecHandle);
        if (decodeCallback != null) {
            int type = decodeCallback instanceof StreamStateCallback ? 3 : 1;
            reportError("release", decodeCallback, type, 128);
            setDecodeCallback(null);
        }
        if (encodeCallback != null) {
            int type = encodeCallback instanceof StreamStateCallback ? 3 : 1;
            reportError("release", encodeCallback, type, 128);
            setEncodeCallback(null);
        }
        // Zeroing the handle marks the codec as released.
        codecHandle = 0;
    }

    /**
     * 开启流解码.
     *
     * @param param    编解码参数
     * @param callback 解码状态监听器
     */
    public void startDecodeStream(CodecParam param, StreamStateCallback callback) {
        // A second start while decoding leaves the current callback in place and reports code 3
        // only to the new caller's callback.
        if (isDecoding()) {
            reportError("startDecodeStream", callback, 3, 3);
            return;
        }
        if (param == null) {
            // A null param falls back to the defaults: sample rate 16000, bit rate 48000, one
            // channel, frame index 9.
            param = new CodecParam();
        }
        // The callback is registered before the native start, so a nonzero return can be routed
        // through dispatchCallback, which reports it to this callback and clears it; a 0 return
        // leaves it registered.
        setDecodeCallback(callback);
        int ret = decodeStreamCtrl(codecHandle, 1, param);
        if (ret != 0) {
            dispatchCallback("startDecodeStream", 3, ret, CodecErrorUtil.getMessage(ret));
        }
    }

    /**
     * 开启流编码.
     *
     * @param param    编解码参数
     * @param callback 编码状态监听器
     */
    public void startEncodeStream(CodecParam param, StreamStateCallback callback) {
        if (isEncoding()) {
            // Mirrors the decode start, using type 4 and the encode callback.
            reportError("startEncodeStream", callback, 4, 3);
            return;
        }
        if (param == null) {
            param = new CodecParam();
        }
        setEncodeCallback(callback);
        int ret = encodeStreamCtrl(codecHandle, 1, param);
        if (ret != 0) {
            dispatchCallback("startEncodeStream", 4, ret, CodecErrorUtil.getMessage(ret));
        }
    }

    /**
     * 写入压缩数据进行解码.
     *
     * @param jlCompressData 压缩的音频数据
     */
    public boolean writeDecodeData2(byte[] jlCompressData) {
        // Null or empty input returns false without reaching native code.
        if (null == jlCompressData || jlCompressData.length == 0) return false;
        return writeDecodeData(codecHandle, jlCompressData);
    }

    /**
     * 写入PCM数据进行压缩编码.
     *
     * @param pcmData PCM原始音频数据
     */
    public boolean writeEncodeData2(byte[] pcmData) {
        if (null == pcmData || pcmData.length == 0) return false;
        return writeEncodeData(codecHandle, pcmData);
    }

    // 类型 1/3 对应解码回调, 2/4 对应编码回调; 回调通知后即被清除
    public final void dispatchCallback(String method, int type, int code, String msg) {
        CodecStateCallback callback;
        switch (type) {
            case 3:
            case 1:
                callback = decodeCallback;
                // The field is cleared before the listener runs, so a listener that starts a new
                // stream from onStop or onError keeps its new callback.
                setDecodeCallback(null);
                break;
            case 2:
            case 4:
                callback = encodeCallback;
                setEncodeCallback(null);
                break;
            default:
                // Unknown types return without touching either callback.
                return;
        }
        // Code 0 is reported as a normal stop, and any other code as an error.
        if (code == 0) {
            callbackStop(method, callback, type, msg);
        } else {
            callbackError(method, callback, type, code, msg);
        }
    }

    public final void callbackStop(String method, CodecStateCallback callback, int type, String msg) {
        log(method, String.format(Locale.ENGLISH, "(callbackStop) --> type = %d, message : %s.", type, msg));
        if (null != callback) {
            callback.onStop(msg);
        }
    }

    public final void callbackError(String method, CodecStateCallback callback, int type, int code, String msg) {
        log(method, String.format(Locale.ENGLISH, "(callbackError) --> type = %d, code = %d(0x%X), message : %s.",
                type, code, code, msg));
        if (null != callback) {
            callback.onError(code, msg);
        }
    }

    /**
     * Looks up the message for the code, then reports it as an error.
     */
    public final void reportError(String method, CodecStateCallback callback, int type, int code) {
        callbackError(method, callback, type, code, CodecErrorUtil.getMessage(code));
    }

    public final void log(String method, String msg) {
        // Returns at once unless debugEnabled is set.
        if (!debugEnabled) return;
        String.format(Locale.ENGLISH, "[%s]\t\t%s", method, msg);
    }

    private native long createCodec();

    private native boolean destroyCodec(long handle);

    private native int decodeStreamCtrl(long handle, int ops, CodecParam param);

    private native int encodeStreamCtrl(long handle, int ops, CodecParam param);

    private native boolean writeDecodeData(long handle, byte[] data);

    private native boolean writeEncodeData(long handle, byte[] data);

    private native boolean isDecodingState(long handle);

    private native boolean isEncodingState(long handle);
}
