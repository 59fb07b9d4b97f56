/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.jl_audio_decode.opus;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.exceptions.OpusException;

/** Opus stream decoding. No decoder is joined yet: written frames are reported as errors. */
public class OpusManager {
    private volatile OnDecodeStreamCallback callback;

    public OpusManager() throws OpusException {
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
        if (cb != null) cb.onError(1, "no opus decoder");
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
