/*
 * Fetches a playlist as text from the music's URL and starts the player on its first entry. run
 * builds the shared client on first use, with 5-second timeouts and no retry on connection
 * failure. It then calls parsePlaylist, which returns 1 when an entry was played, 0 when there was
 * nothing to play and -1 on failure. Any result below 1 is reported to the player's handleError.
 * cancelRequest stops the most recent call and empties the entries, and advance drops the head
 * entry.
 */
package unnamed;

import com.jieli.audio.media_player.Music;
import com.jieli.audio.media_player.MusicPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public class PlaylistLoader implements Runnable {
    /**
     * Both fields are static, so every instance shares the client, and cancelRequest cancels
     * whichever call was started last by any instance.
     */
    public static Call currentCall;
    public static OkHttpClient client;
    public final List playlistEntries;
    public final Music music;
    public final MusicPlayer player;

    public PlaylistLoader(Music music, MusicPlayer player) {
        this.music = music;
        this.playlistEntries = new Vector();
        this.player = player;
    }

    public final void initClient() {
        client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(false).build();
    }

    /**
     * advance does not start playback. With two entries it removes one and returns false; with one
     * it returns true; with none it also returns true.
     */
    public boolean advance() {
        // Remove first entry
        if (!playlistEntries.isEmpty())
            playlistEntries.remove(0);

        return playlistEntries.isEmpty();
    }

    public final int parsePlaylist(String url) {
        if (url == null) {
            // A null URL returns 0 without clearing entries from an earlier playlist; run then
            // reports it as a failure.
            return 0;
        }
        playlistEntries.clear();

        Response response = null;
        try {
            // The playlist is requested with POST and an empty body.
            Request request = new Request.Builder().url(url).post(Util.EMPTY_REQUEST).build();
            currentCall = client.newCall(request);
            response = currentCall.execute();
            ResponseBody responseBody = response.body();

            // Any status outside 200 to 299, for example 404, gives -1, and the entries stay
            // empty.
            if (response.code() < 200 || response.code() >= 300) {
                response.close();
                return -1;
            } else if (responseBody == null) {
                response.close();
                return 0;
            } else {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else if (!line.startsWith("#") && !line.isEmpty()) {
                        // Resolve relative entries against the playlist URL
                        if (!line.startsWith("http://") && !line.startsWith("https://")) {
                            // A relative line such as "b.mp3" against a playlist at /dir/list
                            // replaces the last path segment, giving /dir/b.mp3. A line that
                            // cannot be resolved becomes "" and is dropped below.
                            HttpUrl resolved = request.url().resolve(line);
                            line = resolved != null ? resolved.toString() : "";
                        }
                        if (!line.isEmpty()) {
                            playlistEntries.add(new PlaylistEntry(line));
                        }
                    }
                }
                responseBody.close();
                response.close();
            }
        } catch (Exception e) {
            // Any exception, including one thrown while reading the body, gives -1, and the
            // response is closed if one was received.
            e.printStackTrace();
            if (response != null) {
                response.close();
            }
            return -1;
        }

        if (!playlistEntries.isEmpty()) {
            // Playback starts only after a successful read that produced at least one entry.
            playFirstEntry();
            return 1;
        }
        return 0;
    }

    public void playFirstEntry() {
        if (!playlistEntries.isEmpty()) {
            String url = ((PlaylistEntry) this.playlistEntries.get(0)).getUrl();
            this.player.playUrl(url);
        }
    }

    public void cancelRequest() {
        if (currentCall != null) {
            currentCall.cancel();
        }
        // The entries are cleared even when there was no call to cancel.
        playlistEntries.clear();
    }

    @Override
    public void run() {
        // Loads and parses the playlist file, and plays the first item retrieved.
        if (client == null) {
            initClient();
        }
        int result = parsePlaylist(music.getUrl());
        // Both 0 (nothing to play) and -1 (request or read failure) lead to the same error report.
        if (result < 1) {
            this.player.handleError(61128, "播放资源列表失败");
        }
    }
}
