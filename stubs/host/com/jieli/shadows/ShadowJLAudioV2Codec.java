// Stand-in for the JieLi JLA V2 codec's native library (libjl_audio_v2, not in the tree): a Robolectric shadow of
// com.jieli.lib.audio.v2.JLAudioV2Codec, registered in robolectric.properties. A started stream reports onStart,
// then one onStreamData per write, as the native side calls its stream callbacks by name: encoding keeps the high
// byte of each 16-bit little-endian sample, decoding turns each byte back into a sample (low byte 0).
package com.jieli.shadows;

import com.jieli.lib.audio.v2.JLAudioV2Codec;
import com.jieli.lib.audio.v2.model.CodecParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

@Implements(JLAudioV2Codec.class)
public class ShadowJLAudioV2Codec {
    private static final AtomicLong HANDLES = new AtomicLong();
    @RealObject private JLAudioV2Codec codec;
    private volatile boolean decoding;
    private volatile boolean encoding;

    @Implementation
    protected long createCodec() {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected boolean destroyCodec(long handle) {
        decoding = encoding = false;
        return true;
    }

    @Implementation
    protected int decodeStreamCtrl(long handle, int ops, CodecParam param) {
        decoding = ops == 1;
        if (decoding) callStream(codec.decodeCallback, "onStart");
        return 0;
    }

    @Implementation
    protected int encodeStreamCtrl(long handle, int ops, CodecParam param) {
        encoding = ops == 1;
        if (encoding) callStream(codec.encodeCallback, "onStart");
        return 0;
    }

    @Implementation
    protected boolean writeDecodeData(long handle, byte[] data) {
        if (!decoding) return false;
        byte[] pcm = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) pcm[2 * i + 1] = data[i];
        callStream(codec.decodeCallback, "onStreamData", pcm);
        return true;
    }

    @Implementation
    protected boolean writeEncodeData(long handle, byte[] data) {
        if (!encoding) return false;
        byte[] out = new byte[data.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = data[2 * i + 1];
        callStream(codec.encodeCallback, "onStreamData", out);
        return true;
    }

    @Implementation
    protected boolean isDecodingState(long handle) {
        return decoding;
    }

    @Implementation
    protected boolean isEncodingState(long handle) {
        return encoding;
    }

    /** Calls the stream callback's public method of that name, as JNI does. */
    private static void callStream(Object callback, String name, Object... args) {
        if (callback == null) return;
        for (Method m : callback.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.invoke(callback, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
    }
}
