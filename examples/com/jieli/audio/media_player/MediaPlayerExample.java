// The media player example: mvn -q test-compile exec:java -Dexec.mainClass=com.jieli.audio.media_player.MediaPlayerExample
//   -Dexec.args="<folder of audio files> [<http url>...]"
// Puts the folder's files in the MediaStore stand-in and serves them on loopback (MediaHost), then runs the player's
// jobs on them and prints each step (>) and each callback.
package com.jieli.audio.media_player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import unnamed.MusicCallback;
import unnamed.PlayMode;
import unnamed.TaskScheduler;

/**
 * Robolectric uses MediaHost.Player as a shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Player.class)
public class MediaPlayerExample {
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the arguments travel as a property.
        System.setProperty("media.example.args", String.join("\n", args));
        // Each failure's trace is printed, and the exit code is 0 whatever the outcome.
        for (Failure failure : new JUnitCore().run(MediaPlayerExample.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    /**
     * Advances simulated time by millis on the main looper and runs what falls due, then runs what
     * is queued on the TaskScheduler handler's looper. It then drains the main looper again, so
     * anything that work posted back also runs. pass(0) moves no time and only drains, which is
     * why each player call below is followed by it.
     */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(TaskScheduler.getInstance().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a callback that prints every event to the player that getInstance returns, then drains
     * the loopers once before the caller goes on.
     */
    static MusicPlayer start(Context context) {
        MusicPlayer player = MusicPlayer.getInstance(context);
        player.callbacks.add(new MusicCallback() {
            public void onError(int code, String message) { System.out.println("  onError " + code + " " + message); }
            public void onPlayState(boolean playing, int position, int duration) { System.out.println("  onPlayState " + playing + " " + position + "/" + duration); }
            public void onMusicReady(Music music) { System.out.println("  onMusicReady " + music); }
            public void onProgress(int position, int duration) { System.out.println("  onProgress " + position + "/" + duration); }
        });
        pass(0);
        return player;
    }

    static void step(String what) {
        System.out.println("> " + what);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("media.example.args").split("\n");
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(args[0]);
        // Only plain files are kept, and they are sorted by path, so files[0] and
        // files[files.length - 1] are the first and last by name. listFiles gives null for a path
        // that is not a readable folder, and Arrays.sort then throws.
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        MediaHost.install();
        for (File file : files) MediaHost.addAudio(file, true);
        MediaHost.Server server = new MediaHost.Server(folder);
        MusicPlayer player = start(context);
        step("local music (is_music, at least 10 s): " + player.playlist);
        step("playAt(0)");
        player.playAt(0);
        // Two seconds of simulated play pass before pause reads the position.
        pass(2000);
        step("pause() " + player.pause() + " at " + player.getPosition());
        pass(0);
        step("resume() " + player.resume());
        pass(0);
        step("playNext() " + player.playNext());
        pass(0);
        step("playPrevious() " + player.playPrevious());
        pass(0);
        step("SEQUENCE, playAt(last), until its end");
        player.playMode = PlayMode.SEQUENCE;
        // After the drain, pass(getDuration()) moves the clock by the current track's duration.
        // The next step therefore shows the player's state once the last track has run its length
        // in SEQUENCE mode.
        player.playAt(player.playlist.size() - 1);
        pass(0);
        pass(player.getDuration());
        step("playing: " + player.isPlaying() + ", current " + player.currentMusic);
        step("media button PLAY, then NEXT");
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT}) {
            // Each key goes out as an ACTION_MEDIA_BUTTON broadcast carrying an ACTION_UP
            // KeyEvent, and the loopers are drained before the next one. PLAY is therefore handled
            // before NEXT is sent.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
            pass(0);
        }
        step("history on, playMusic(http " + files[0].getName() + ") with Authorization");
        // History is switched on before this play. The read below gives an empty string when
        // nothing was stored under history in music_history.
        player.saveHistory = true;
        // This item carries the Bearer value as auth, which Music sends as the Authorization
        // header; server.authorization shows what arrived.
        player.playMusic(new Music(0, "net", null, 0, 0, null, server.url(files[0].getName()), "Bearer example", 1));
        pass(0);
        step("server saw Authorization: " + server.authorization + "; history: "
                + context.getSharedPreferences("music_history", 0).getString("history", ""));
        step("playUrl(" + server.url(files[files.length - 1].getName()) + ")");
        player.playUrl(server.url(files[files.length - 1].getName()));
        pass(0);
        step("playMusic(" + server.url("m/list.m3u8") + ") and let every entry play");
        player.playMusic(new Music(0, "list", null, 0, 0, null, server.url("m/list.m3u8"), null, 1));
        pass(0);
        pass(0);
        // The clock moves once per file, each time by the duration of whatever track is current,
        // so a list with one entry per file can play through.
        for (int i = 0; i < files.length; i++) pass(player.getDuration());
        step("server requests: " + server.requests);
        step("playMusic of a missing file: handleError retries move on");
        player.playMusic(new Music(0, "missing", null, 0, 0, null, server.url("missing.wav"), null, 1));
        pass(0);
        step("playUrl of a server that does not answer, 10 s");
        player.playUrl(server.url("silent/x.wav"));
        // Ten seconds of simulated time pass while the request goes unanswered.
        pass(10000);
        for (int i = 1; i < args.length; i++) {
            step("playMusic(" + args[i] + ")");
            // Each extra argument is played as an item that uses the argument as both its title
            // and its URL.
            player.playMusic(new Music(0, args[i], null, 0, 0, null, args[i], null, 1));
            pass(0);
            pass(0);
        }
        step("playAt(0), 3 s, pause, and a new start");
        player.playAt(0);
        pass(3000);
        player.pause();
        // The old player is paused and the singleton field cleared before start. The printed
        // track, position and playing state therefore come from whatever getInstance builds next.
        MusicPlayer.instance = null;
        player = start(context);
        step("restored " + player.currentMusic + " at " + player.getPosition() + ", playing " + player.isPlaying());
        server.stop();
    }
}
