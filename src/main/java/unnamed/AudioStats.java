/*
 * Keeps a count of playback starts as play_count in private preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts playback starts in the app's preferences.
 */
public class AudioStats {
    public static final AudioStats instance = new AudioStats();
    public SharedPreferences preferences;

    public static AudioStats getInstance() {
        return instance;
    }

    /**
     * Must run before onPlayStarted, which reads preferences.
     */
    public void init(Context context) {
        preferences = context.getSharedPreferences("audio_stats", Context.MODE_PRIVATE);
    }

    public void onPlayStarted() {
        // Reads the count, adds one and writes it back asynchronously with apply.
        preferences.edit().putInt("play_count", preferences.getInt("play_count", 0) + 1).apply();
    }
}
