/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.translation;

public class AudioData {
    private final int source;
    private final int type;
    private final byte[] audioData;

    public AudioData(int source, int type, byte[] audioData) {
        this.source = source;
        this.type = type;
        this.audioData = audioData;
    }

    public int getSource() { return source; }

    public int getType() { return type; }

    public byte[] getAudioData() { return audioData; }
}
