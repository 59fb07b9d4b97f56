package unnamed;

import java.util.List;

/**
 * Told the new MediaStore music list after a change.
 */
public interface MusicListListener {
    void onMusicListChanged(List music);
}
