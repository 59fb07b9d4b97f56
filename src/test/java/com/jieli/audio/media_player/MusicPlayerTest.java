/*
 * Drives the MusicPlayer singleton through a MediaHost-backed media store and an optional local
 * HTTP server, recording every MusicCallback event as a string. Each test resets the MusicPlayer,
 * TaskScheduler and HistoryStore singletons and installs four WAV files, so the player is rebuilt
 * from a known library. Time advances only through the Robolectric loopers. settle runs the
 * scheduler looper and then the main looper, and pass moves the main clock forward before
 * settling. The tests cover listing and refresh, transport controls, play modes, resume state,
 * history, network and m3u8 playback, retries, prepare timeouts, and media buttons handled by the
 * service.
 */
package com.jieli.audio.media_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.HistoryStore;
import unnamed.MusicCallback;
import unnamed.PlayMode;
import unnamed.TaskScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaHost.Player.class)
public class MusicPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    MediaHost.Server server;
    MusicPlayer player;

    @Before
    public void setUp() throws Exception {
        // Clears the singletons so getInstance builds a fresh player and scheduler each test,
        // instead of reusing state from a previous one.
        MusicPlayer.instance = null;
        TaskScheduler.instance = null;
        HistoryStore.instance = null;
        MediaHost.install();
        // Durations in seconds: a 12, short 5, ring 12 (added with false), and b 15.
        MediaHost.addAudio(MediaHost.writeWav(folder.newFile("a.wav"), 12), true);
        MediaHost.addAudio(MediaHost.writeWav(folder.newFile("short.wav"), 5), true);
        MediaHost.addAudio(MediaHost.writeWav(folder.newFile("ring.wav"), 12), false);
        MediaHost.addAudio(MediaHost.writeWav(folder.newFile("b.wav"), 15), true);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    void start() {
        // Registers the recorder after getInstance. The settle below then lets the initial scan
        // and any restored state report through it.
        player = MusicPlayer.getInstance(context);
        player.callbacks.add(new MusicCallback() {
            public void onError(int code, String message) { events.add("error " + code + " " + message); }
            public void onPlayState(boolean playing, int position, int duration) { events.add(playing ? "playing" : "paused"); }
            public void onMusicReady(Music music) { events.add("ready " + music.getTitle()); }
            public void onProgress(int position, int duration) { events.add("progress " + position + "/" + duration); }
        });
        settle();
    }

    static void settle() {
        // Scheduler tasks can post results to the main thread, so the scheduler looper is drained
        // first.
        shadowOf(TaskScheduler.getInstance().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    String current() {
        return player.currentMusic.getTitle();
    }

    @Test
    public void listsMusicOfTenSecondsAndRefreshesAfterAChange() throws Exception {
        start();
        // Only a and b qualify: short is under ten seconds, and ring was added with the false
        // flag.
        assertEquals("[a (content://media/external/audio/media/1), b (content://media/external/audio/media/4)]",
                player.playlist.toString());
        MediaHost.addAudio(MediaHost.writeWav(folder.newFile("c.wav"), 10), true);
        // A new 10-second file is not picked up after 999 ms, only once 1000 ms have passed. So
        // the refresh is delayed by one second, and exactly ten seconds counts as long enough.
        pass(999);
        assertEquals(2, player.playlist.size());
        pass(1);
        assertEquals(3, player.playlist.size());
    }

    @Test
    public void playsPausesAndResumesALocalTrack() {
        start();
        // Index 1 is b, the 15-second file.
        assertTrue(player.playAt(1));
        settle();
        assertTrue(player.isPlaying());
        assertEquals(15000, player.getDuration());
        pass(1000);
        pass(1000);
        assertTrue(player.pause());
        settle();
        assertFalse(player.isPlaying());
        // Two one-second steps give position 2000, matching the two progress events below.
        assertEquals(2000, player.getPosition());
        assertTrue(player.resume());
        settle();
        assertTrue(player.isPlaying());
        // The leading "paused" comes from the initial state report in start, before playAt.
        assertEquals(Arrays.asList("paused", "ready b", "progress 0/15000", "playing", "progress 1000/15000",
                "progress 2000/15000", "paused", "playing"), events);
    }

    @Test
    public void nextAndPreviousWrapAround() {
        start();
        player.playMusic((Music) player.playlist.get(1));
        // The playlist is [a, b]: next from the last entry wraps to a, and previous from the first
        // wraps back to b.
        player.playNext();
        assertEquals("a", current());
        player.playPrevious();
        assertEquals("b", current());
    }

    @Test
    public void completionFollowsThePlayMode() {
        start();
        player.playAt(0);
        // In the default mode, a (12 s) finishing moves on to b.
        pass(12000);
        assertEquals("b", current());
        player.playMode = PlayMode.SEQUENCE;
        // In SEQUENCE mode, finishing the last track stops on b instead of wrapping.
        pass(15000);
        assertEquals("b", current());
        assertFalse(player.isPlaying());
    }

    @Test
    public void remembersTheLastTrackAndPosition() {
        start();
        player.playAt(1);
        pass(3000);
        player.pause();
        // Drops only the player, so the new instance must restore b at 3000 ms from persisted
        // state, paused, and report that position.
        MusicPlayer.instance = null;
        events.clear();
        start();
        assertEquals("b", current());
        assertEquals(3000, player.getPosition());
        assertFalse(player.isPlaying());
        assertTrue(events.contains("progress 3000/15000"));
    }

    @Test
    public void savesHistoryWhenEnabled() throws Exception {
        start();
        player.playAt(0);
        // Enabled only after a was played, so the history holds one entry, b.
        player.saveHistory = true;
        player.playAt(1);
        settle();
        // History is a JSON array of JSON strings in the "music_history" preferences under
        // "history".
        JSONArray history = new JSONArray(context.getSharedPreferences("music_history", 0).getString("history", ""));
        assertEquals(1, history.length());
        assertEquals("b", Music.fromJson(history.getString(0)).getTitle());
    }

    @Test
    public void playsNetworkMusicWithAuthorizationAndPlayUrl() throws Exception {
        server = new MediaHost.Server(folder.getRoot());
        start();
        // The authorization value on the Music reaches the server as the request's Authorization
        // header.
        player.playMusic(new Music(0, "net", null, 0, 0, null, server.url("b.wav"), "Bearer t", 1));
        settle();
        assertEquals("Bearer t", server.authorization);
        assertTrue(player.isPlaying());
        assertEquals(15000, player.getDuration());
        player.playUrl(server.url("a.wav"));
        settle();
        assertEquals(12000, player.getDuration());
        assertTrue(player.isPlaying());
    }

    @Test
    public void playsTheEntriesOfAnM3u8PlaylistInTurn() throws Exception {
        server = new MediaHost.Server(folder.getRoot());
        start();
        player.playMusic(new Music(0, "list", null, 0, 0, null, server.url("m/list.m3u8"), null, 1));
        // Settled twice, since a single pass does not yet bring the first entry's duration.
        settle();
        settle();
        assertEquals(12000, player.getDuration());
        pass(12000);
        assertEquals(15000, player.getDuration());
        assertTrue(player.isPlaying());
        // The playlist is POSTed, then its entries are fetched from m/audio in order, each
        // starting once the previous one ends after 12000 ms.
        assertEquals(Arrays.asList("POST /m/list.m3u8", "GET /m/audio/a.wav", "GET /m/audio/b.wav"), server.requests.subList(0, 3));
    }

    @Test
    public void anM3u8UrlThatCannotBeRequestedMovesOn() {
        start();
        // A URL that cannot be requested falls through to "a", which then plays.
        player.playMusic(new Music(0, "ftp", null, 0, 0, null, "ftp://127.0.0.1/list.m3u8", null, 1));
        settle();
        assertEquals("a", current());
        assertTrue(player.isPlaying());
    }

    @Test
    public void playUrlWithoutACurrentTrackPlaysToItsEnd() throws Exception {
        server = new MediaHost.Server(folder.getRoot());
        start();
        // With no current track, playUrl has no next track, so playback stops at the end.
        player.currentMusic = null;
        player.playUrl(server.url("a.wav"));
        settle();
        assertTrue(player.isPlaying());
        pass(12000);
        assertFalse(player.isPlaying());
    }

    @Test
    public void retriesThreeFailuresThenReportsTheFourth() throws Exception {
        server = new MediaHost.Server(folder.getRoot());
        start();
        // Neither x.wav nor y.wav is in the served folder, so every request fails.
        player.playlist = Arrays.asList(new Music(1, "x", null, 0, 0, null, server.url("x.wav"), null, 1),
                new Music(2, "y", null, 0, 0, null, server.url("y.wav"), null, 1));
        player.playAt(0);
        settle();
        // Four requests: three failures are retried and the fourth is reported as the error below.
        assertEquals(4, server.requests.size());
        assertTrue(events.contains("error 1 -1004"));
    }

    @Test
    public void aPrepareThatTimesOutMovesOnOnceThenReports() throws Exception {
        server = new MediaHost.Server(folder.getRoot());
        start();
        List<Music> list = new ArrayList<>(player.playlist);
        // Prepended so playAt(0) starts a track whose prepare never completes.
        list.add(0, new Music(9, "silent", null, 0, 0, null, server.url("silent/a.wav"), null, 1));
        player.playlist = list;
        player.playAt(0);
        // At 9999 ms the prepare is still waiting; at 10000 ms it times out and the player moves
        // to "a".
        pass(9999);
        assertEquals("silent", current());
        pass(1);
        assertEquals("a", current());
        // With the retry count already at 3, the next timeout is reported as an error and the
        // current track stays "a".
        player.playState.retryCount = 3;
        player.playUrl(server.url("silent/a.wav"));
        pass(10000);
        assertTrue(events.contains("error 61129 播放器访问资源失败"));
        assertEquals("a", current());
    }

    @Test
    public void serviceHoldsThePlayerAndMediaButtonsDriveIt() {
        JL_MediaPlayerService service = Robolectric.buildService(JL_MediaPlayerService.class).create().get();
        assertTrue(service.onBind(new Intent()) != null);
        start();
        // The service and the test share the same singleton player.
        assertEquals(player, service.musicPlayer);
        button(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("b", current());
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("a", current());
        button(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
    }

    void button(int key) {
        // Sends key down and key up as two broadcasts. The up event is a copy of the down intent
        // with its key event replaced.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        context.sendBroadcast(intent);
        context.sendBroadcast(new Intent(intent).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, key)));
        settle();
    }
}
