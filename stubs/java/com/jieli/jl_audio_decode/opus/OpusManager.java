/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.jl_audio_decode.opus;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.util.Arrays;

/**
 * Opus stream decoding, handed to Concentus (a pure-Java Opus codec): each write is one Opus packet of
 * 16 kHz mono audio, reported as 16-bit little-endian PCM; a packet the decoder refuses is reported as an error.
 */
public class OpusManager {
    private static final int MAX_SAMPLES = 1920; // 120 ms, the longest Opus packet
    private final OpusDecoder decoder;
    private volatile OnDecodeStreamCallback callback;

    public OpusManager() throws OpusException {
        try {
            decoder = new OpusDecoder(16000, 1);
        } catch (io.github.jaredmdobson.concentus.OpusException e) {
            throw new OpusException(e.getMessage());
        }
    }

    public void startDecodeStream(OnDecodeStreamCallback callback) {
        this.callback = callback;
        if (callback != null) callback.onStart();
    }

    public boolean isDecodeStream() {
        return callback != null;
    }

    public void writeAudioStream(byte[] data) {
        OnDecodeStreamCallback cb = callback;
        if (cb == null) return;
        byte[] pcm = new byte[MAX_SAMPLES * 2];
        int samples;
        try {
            synchronized (decoder) {
                samples = decoder.decode(data, 0, data == null ? 0 : data.length, pcm, 0, MAX_SAMPLES, false);
            }
        } catch (Exception e) {
            cb.onError(1, e.getMessage());
            return;
        }
        cb.onDecodeStream(Arrays.copyOf(pcm, samples * 2));
    }

    public void stopDecodeStream() {
        OnDecodeStreamCallback cb = callback;
        callback = null;
        if (cb != null) cb.onComplete(null);
    }

    public void release() {
        callback = null;
    }
}
