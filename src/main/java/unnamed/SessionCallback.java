/*
 * Maps media session transport controls onto MusicPlayer: play resumes rather than restarts, pause
 * pauses, and the skip actions call playNext and playPrevious.
 */
package unnamed;

import android.support.v4.media.session.MediaSessionCompat;

import com.jieli.audio.media_player.MusicPlayer;

/**
 * Media session and headset-button actions, handed on to the player.
 */
public class SessionCallback extends MediaSessionCompat.Callback {
    /**
     * The player that every action is sent to, fixed at construction.
     */
    public final MusicPlayer player;

    public SessionCallback(MusicPlayer player) {
        this.player = player;
    }

    @Override
    public void onPlay() {
        player.resume();
    }

    @Override
    public void onPause() {
        player.pause();
    }

    @Override
    public void onSkipToNext() {
        player.playNext();
    }

    @Override
    public void onSkipToPrevious() {
        player.playPrevious();
    }
}
