/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.translation;

public class TranslationResult {
    private long id;
    private AudioData translationTTSData;

    public TranslationResult setId(long id) {
        this.id = id;
        return this;
    }

    public TranslationResult setTranslationTTSData(AudioData data) {
        this.translationTTSData = data;
        return this;
    }

    public long getId() { return id; }

    public AudioData getTranslationTTSData() { return translationTTSData; }
}
