/*
 * Drives the native_handler channel under Robolectric and checks audio focus from three sides: the
 * request seen by the shadow AudioManager, the MediaPlayer the handler creates while focus is
 * held, and the media keys forwarded back to Dart. Every MediaPlayer created during a test is
 * captured through a static create listener, so players.get(0) is the first one the handler made.
 */
package com.melleria.plugin.native_handler.audio_focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;

import io.flutter.dart.Dart;
import io.flutter.dart.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Audio focus through the native_handler channel: focus requests, the focus player and media keys. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    private final Dart dart = new Dart();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    {
        // Set from each test instance so the listener adds to that instance's list, in the order
        // the players are created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private Object call(String method, Object arguments) {
        // Waits up to 100 ms for the channel's reply and returns its value; the tests expect 0
        // from every call they make here.
        return dart.call("native_handler", method, arguments).value(100);
    }

    private void press(String key) {
        Phone.mediaKey(app, new String[] {key});
    }

    @Test
    public void focusIsRequestedAndAbandonedAndMediaKeysReachDart() {
        assertEquals(0, call("requestAudioFocus", true));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertTrue(players.get(0).isReallyPlaying());
        press("next");
        press("previous");
        press("pause");
        assertFalse(players.get(0).isReallyPlaying());
        press("play");
        // Each received line has the form matched by the regex, so stripping it to the quoted
        // argument shows that next, previous, pause and play reach Dart as skipToNext,
        // skipToPrevious, pause and play, in press order.
        assertEquals(List.of("skipToNext", "skipToPrevious", "pause", "play"), dart.received.stream()
                .map(line -> line.replaceAll("^-> native_handler onMediaButtonEvent \"(.*)\"$", "$1")).toList());

        // Abandoning with false releases focus, after which a media key press fails with
        // IllegalStateException; abandoning again with true takes the player to the END state.
        assertEquals(0, call("abandonAudioFocus", false));
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertThrows(IllegalStateException.class, () -> press("play"));
        assertEquals(0, call("abandonAudioFocus", true));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void focusPlayStateKeepsThePlayerPlayingAfterReRegister() {
        // Registration waits delayMillis, so no player exists until 100 ms have passed, and even
        // then the player is not playing.
        assertEquals(0, call("reRegisterAudioFocus", Map.of("delayMillis", 100, "enablePlay", true)));
        assertTrue(players.isEmpty());
        Dart.pass(100);
        assertFalse(players.get(0).isReallyPlaying());
        // Once the play state is requested, a pause key no longer stops the focus player.
        assertEquals(0, call("requestAudioFocusPlayState", true));
        assertEquals(0, call("requestAudioFocus", true));
        press("pause");
        assertTrue(players.get(0).isReallyPlaying());
    }
}
