package unnamed;

/**
 * One resolved entry of a downloaded playlist.
 */
public class PlaylistEntry {
    public final String url;

    public PlaylistEntry(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
