package unnamed;

import com.jieli.audio.media_player.Music;

/**
 * What MusicPlayer reports to its callbacks, always on the main thread.
 */
public interface MusicCallback {
    void onError(int code, String message);

    void onPlayState(boolean playing, int position, int duration);

    void onMusicReady(Music music);

    void onProgress(int position, int duration);
}
