/*
 * Static helpers for the player. The last track is saved as JSON under last_music in the
 * music_player preferences, the session and its initial state are built here, and the index
 * helpers find tracks in the list by equality.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.jieli.audio.media_player.Music;

import java.util.List;

/**
 * The remembered last track, the media session, and the index rules of each play mode.
 */
public class MusicUtils {
    public static final String PREFS = "music_player";

    public static void saveLastMusic(Context context, Music music) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_music", music.toJson()).apply();
    }

    public static Music getLastMusic(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_music", null);
        // Null when no track has been saved.
        return json == null ? null : Music.fromJson(json);
    }

    public static PlaybackStateCompat createPlaybackState() {
        // Starts in STATE_NONE at position 0 with speed 1.0, offering play, pause, next and
        // previous.
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f)
                .build();
    }

    public static MediaSessionCompat createMediaSession(Context context) {
        return new MediaSessionCompat(context, "MusicPlayer");
    }

    public static int indexOf(List list, Music music) {
        // List.indexOf compares with equals and gives -1 when the track is not in the list.
        return list.indexOf(music);
    }

    /**
     * Both ways wrap around; an unknown current track gives 0 going forward.
     */
    public static int nextIndex(PlayMode mode, List list, Music current) {
        if (list.isEmpty()) {
            return 0;
        }
        // Example: three tracks with the current one at index 2 gives (2 + 1) % 3 = 0.
        return (indexOf(list, current) + 1) % list.size();
    }

    public static int previousIndex(PlayMode mode, List list, Music current) {
        int index = indexOf(list, current);
        // Index 0 or an unknown track gives the last index, size - 1; an empty list gives -1.
        return (index <= 0 ? list.size() : index) - 1;
    }

    /**
     * Completion moves on as nextIndex (MusicPlayer itself stops a SEQUENCE after the last track).
     */
    public static int nextIndexOnCompletion(PlayMode mode, List list, Music current) {
        return nextIndex(mode, list, current);
    }
}
