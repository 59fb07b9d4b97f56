/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.translation;

/** A translation mode (0 = none) with the audio format it uses. */
public class TranslationMode {
    public static final int TRANSLATION_MODE_IDLE = 0;

    private final int mode;
    private final int audioType;
    private final int channel;
    private final int sampleRate;
    private int recordingStrategy;

    public TranslationMode(int mode, int audioType, int channel, int sampleRate) {
        this.mode = mode;
        this.audioType = audioType;
        this.channel = channel;
        this.sampleRate = sampleRate;
    }

    public int getMode() { return mode; }

    public int getAudioType() { return audioType; }

    public int getChannel() { return channel; }

    public int getSampleRate() { return sampleRate; }

    public TranslationMode setRecordingStrategy(int strategy) {
        this.recordingStrategy = strategy;
        return this;
    }

    @Override
    public String toString() {
        return "TranslationMode{mode=" + mode + ", audioType=" + audioType + ", strategy=" + recordingStrategy + "}";
    }
}
