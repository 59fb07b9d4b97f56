/*
 * Checks the shareFiles method on MainActivity's share channel. Paths to existing files are shared
 * through a chooser that wraps a SEND or SEND_MULTIPLE intent with FileProvider URIs, and missing
 * paths are dropped. If none of the listed files exist, the result is success false and no chooser
 * is started. An empty or absent list gives an INVALID_ARGUMENT error, and any other method
 * answers null. The helpers write one-byte files into the activity's files dir, call the method,
 * and unwrap the intent from the next started chooser.
 */
package com.telvotor.audioassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import io.flutter.dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** MainActivity's share channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.telvotor.audioassistant/share";
    private final Dart dart = new Dart();
    /**
     * The activity comes from the Dart helper, which hosts the channel under test.
     */
    private final MainActivity activity = dart.activity.get();

    private Object share(Map<String, Object> arguments) {
        // The outcome is a list: "success" with the value, or "error" with code, message and
        // details.
        return dart.call(CHANNEL, "shareFiles", arguments).await(100);
    }

    private String file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // One byte is enough for the file to exist and be shared.
        Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    /** The intent inside the next started chooser. */
    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent travels inside the chooser under EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareFilesSendsExistingFilesThroughTheFileProvider() throws Exception {
        String song = file("song.mp3");
        // One existing file and one missing path give a single-file ACTION_SEND. The .mp3 file is
        // typed audio/mpeg.
        assertEquals(Arrays.asList("success", true), share(Map.of("filePaths", List.of(song, "/no/such.wav"), "text", "Listen", "subject", "Song")));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mpeg", send.getType());
        assertEquals("Listen", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Song", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream URI's authority is the package name plus ".fileprovider".
        assertEquals(activity.getPackageName() + ".fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());

        // Two existing files switch the intent to ACTION_SEND_MULTIPLE with two stream URIs.
        assertEquals(Arrays.asList("success", true), share(Map.of("filePaths", List.of(song, file("talk.m4a")))));
        send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    @Test
    public void shareFilesRejectsEmptyListsAndMissingFiles() {
        // When every listed path is missing, the call still succeeds with false and launches
        // nothing. An empty list, by contrast, is an argument error.
        assertEquals(Arrays.asList("success", false), share(Map.of("filePaths", List.of("/no/such.mp3"))));
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<Object> invalid = Arrays.asList("error", "INVALID_ARGUMENT", "No files to share", null);
        assertEquals(invalid, share(Map.of("filePaths", List.of())));
        assertEquals(invalid, share(Map.of()));
        // An unhandled method gives a null outcome.
        assertNull(dart.call(CHANNEL, "other", null).await(100));
    }
}
