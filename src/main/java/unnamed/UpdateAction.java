package unnamed;

import com.jieli.audio.media_player.MusicPlayer;

/**
 * Reports the player's current play state (playing, position, duration).
 */
public class UpdateAction implements ResultAction {
    @Override
    public void apply(MusicCallback callback) {
        MusicPlayer.instance.reportState(callback);
    }
}
