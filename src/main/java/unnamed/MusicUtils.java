package unnamed;

import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.jieli.audio.media_player.Music;

import java.util.List;
import java.util.Random;

/**
 * The remembered last track, the media session, and the index rules of each play mode.
 */
public class MusicUtils {
    public static final String PREFS = "music_player";
    public static final Random RANDOM = new Random();

    public static void saveLastMusic(Context context, Music music) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_music", music.toJson()).apply();
    }

    public static Music getLastMusic(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_music", null);
        return json == null ? null : Music.fromJson(json);
    }

    public static PlaybackStateCompat createPlaybackState() {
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
        return list.indexOf(music);
    }

    /**
     * RANDOM picks any track; the other modes wrap around, and an unknown current track gives 0.
     */
    public static int nextIndex(PlayMode mode, List list, Music current) {
        if (list.isEmpty()) {
            return 0;
        }
        return mode == PlayMode.RANDOM ? RANDOM.nextInt(list.size()) : (indexOf(list, current) + 1) % list.size();
    }

    public static int previousIndex(PlayMode mode, List list, Music current) {
        if (mode == PlayMode.RANDOM) {
            return nextIndex(mode, list, current);
        }
        int index = indexOf(list, current);
        return (index <= 0 ? list.size() : index) - 1;
    }

    /**
     * SINGLE_LOOP repeats the current track; the other modes move on as nextIndex.
     */
    public static int nextIndexOnCompletion(PlayMode mode, List list, Music current) {
        return mode == PlayMode.SINGLE_LOOP ? Math.max(indexOf(list, current), 0) : nextIndex(mode, list, current);
    }
}
