/*
 * Appends each played Music's JSON to the history array in the music_history preferences, through
 * one shared store.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.jieli.audio.media_player.Music;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The played-music history, oldest first, as a JSON array in the app's preferences.
 */
public class HistoryStore {
    public static HistoryStore instance;
    public final SharedPreferences preferences;

    public HistoryStore(Context context) {
        preferences = context.getSharedPreferences("music_history", Context.MODE_PRIVATE);
    }

    public static synchronized HistoryStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, not the caller's.
            instance = new HistoryStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Synchronized, so two saves cannot both read the old array and drop one entry.
     */
    public synchronized void save(Music music) {
        try {
            JSONArray history = new JSONArray(preferences.getString("history", "[]"));
            history.put(music.toJson());
            preferences.edit().putString("history", history.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
