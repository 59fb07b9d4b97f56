/*
 * Calls the native_handler method channel and checks what lands in Robolectric's Android services.
 * It covers content copies, location, gallery inserts, share choosers, audio routing, Bluetooth
 * naming and voice effects. The call helper returns the outcome as a list, ["success", value] or
 * ["error", code, message, details]. Tests that only need the value call dart.call directly and
 * read it with value. Phone seeds the device state each method reads before the call.
 */
package com.melleria.plugin.native_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import io.flutter.dart.Dart;
import io.flutter.dart.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioEffect;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeHandlerMethodHandlerTest {
    private final Dart dart = new Dart();
    private final Application app = RuntimeEnvironment.getApplication();

    private Object call(String method, Object arguments) {
        return dart.call("native_handler", method, arguments).await(2000);
    }

    /**
     * Matches the list the call helper returns for an error reply, with null details.
     */
    private static List<Object> error(String code, String message) {
        return Arrays.asList("error", code, message, null);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The intent inside the next started chooser. */
    private Intent shared() {
        // Each share method is expected to start a chooser that wraps an ACTION_SEND intent; this
        // pops the next started activity and checks both.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void fromUriCopiesContentAndClearTemporaryFilesDeletesIt() throws Exception {
        String uri = "content://com.example.docs/notes/memo.txt";
        // Before the content is registered, reading the URI fails with URI_ERROR.
        assertEquals("URI_ERROR", ((List<?>) call("fromUri", Map.of("uriString", uri))).get(1));
        Phone.content(app, new String[] {uri, "hello", "there"});
        File copy = new File((String) dart.call("native_handler", "fromUri", Map.of("uriString", uri)).value(2000));
        // The copy keeps the last path segment of the URI as its file name.
        assertEquals("memo.txt", copy.getName());
        assertEquals("hello there", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertEquals(true, dart.call("native_handler", "clearTemporaryFiles", null).value(2000));
        assertFalse(copy.exists());
    }

    @Test
    public void currentLocationNeedsGpsAndAFix() {
        // With GPS on but no fix, the error names the missing location; turning GPS off yields a
        // different error.
        assertEquals(error("LOCATION_ERROR", "No last known location available"), call("getCurrentLocation", null));
        Phone.location(app, new String[] {"31.5", "121.25"});
        assertEquals(Map.of("latitude", 31.5, "longitude", 121.25), dart.call("native_handler", "getCurrentLocation", null).value(100));
        Phone.location(app, new String[] {"off"});
        assertEquals(error("LOCATION_ERROR", "GPS provider is not enabled"), call("getCurrentLocation", null));
    }

    @Test
    public void saveImageToGalleryInsertsAPngEntry() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        assertEquals(true, dart.call("native_handler", "saveImageToGallery", Map.of("bytes", png, "name", "cat")).value(100));
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor row = app.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("cat.png", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
            assertEquals("image/png", row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            // IS_PENDING 0 shows the insert was completed, not left pending.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            Uri item = Uri.withAppendedPath(images, row.getString(row.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            assertTrue(Arrays.equals(png, read(item)));
        }
        // Empty image bytes are rejected before any insert.
        assertEquals(error("INVALID_ARGUMENT", "图片数据为空"), call("saveImageToGallery", Map.of("bytes", new byte[0])));
    }

    @Test
    public void shareFileBytesAndTextStartAChooserWithFileProviderUris() throws Exception {
        File song = new File(app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[] {1});
        assertEquals(Arrays.asList("success", null), call("shareFile", Map.of("filePath", song.getPath(), "title", "Song")));
        Intent send = shared();
        // The MIME type follows the .mp3 extension, and the title becomes the subject.
        assertEquals("audio/mpeg", send.getType());
        assertEquals("Song", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Shared files are exposed through the app's FileProvider authority, the package name plus
        // ".fileProvider".
        assertEquals(app.getPackageName() + ".fileProvider", uri.getAuthority());
        assertEquals(error("FILE_NOT_FOUND", "File not found: /no/such.mp3"), call("shareFile", Map.of("filePath", "/no/such.mp3")));

        call("shareBytes", Map.of("bytes", new byte[] {7}, "fileName", "b.bin", "mimeType", "application/octet-stream"));
        assertEquals("application/octet-stream", shared().getType());
        call("shareText", Map.of("text", "hi", "fileName", "a.txt"));
        send = shared();
        assertEquals("text/plain", send.getType());
        Uri text = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("hi", new String(read(text), "UTF-8"));
        // A fileName containing a path step such as "../" is rejected.
        assertEquals(error("INVALID_ARGUMENT", "Invalid fileName"), call("shareText", Map.of("text", "hi", "fileName", "../x.txt")));
        assertEquals(error("INVALID_ARGUMENT", "bytes is required"), call("shareBytes", Map.of("bytes", new byte[0])));
    }

    @Test
    public void speakerAndDefaultAudioSwitchModeAndSpeakerphone() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        call("switchToSpeaker", null);
        // Speaker mode sets communication mode with the speakerphone on; default audio sets normal
        // mode with it off.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, dart.call("native_handler", "getAudioMode", null).value(100));
        assertTrue(audio.isSpeakerphoneOn());
        call("switchToDefaultAudio", null);
        assertEquals(AudioManager.MODE_NORMAL, dart.call("native_handler", "getAudioMode", null).value(100));
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreen() {
        call("openBluetoothSettings", null);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothNamesComeFromBondedDevicesThenOutputs() {
        Phone.bonded(app, new String[] {"00:11:22:33:44:55", "JL", "Buds"});
        Phone.output(app, new String[] {"a2dp", "Car Kit"});
        Phone.output(app, new String[] {"2", "Phone speaker"});
        // Only the a2dp output is reported; the output seeded with type "2" is not.
        assertEquals(List.of("Car Kit"), dart.call("native_handler", "getBluetoothDevice", null).value(100));
        // Each row is address, bleName and the expected name. A known address wins over the given
        // name. Otherwise the name matches a bonded or output name ignoring case and surrounding
        // spaces, and a non-match or empty input gives "".
        for (String[] c : new String[][] {{"00:11:22:33:44:55", "x", "JL Buds"}, {"AA:BB:CC:DD:EE:FF", " jl buds ", "JL Buds"},
                {"AA:BB:CC:DD:EE:FF", "car kit", "Car Kit"}, {"AA:BB:CC:DD:EE:FF", "other", ""}, {"", "", ""}}) {
            assertEquals(c[2], dart.call("native_handler", "getDeviceNameByAddress", Map.of("address", c[0], "bleName", c[1])).value(100));
        }
    }

    @Test
    public void voiceEnhanceEnablesThePhonesEffectsOnTheSession() {
        assertEquals(false, dart.call("native_handler", "isAecAvailable", null).value(100));
        Phone.effect(app, new String[] {"aec", "ns"});
        assertEquals(true, dart.call("native_handler", "isAecAvailable", null).value(100));
        // Both effects registered by Phone.effect are created enabled on session 7; release
        // removes them all.
        call("initVoiceEnhance", Map.of("audioSessionId", 7));
        List<AudioEffect> effects = ShadowAudioEffect.getAudioEffects();
        assertEquals(2, effects.size());
        for (AudioEffect effect : effects) {
            assertTrue(effect.getEnabled());
            assertEquals(7, ((ShadowAudioEffect) Shadow.extract(effect)).getAudioSession());
        }
        call("releaseVoiceEnhance", null);
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty());
        assertEquals(error("INVALID_ARGUMENT", "Missing or invalid audioSessionId"), call("initVoiceEnhance", Map.of()));
    }
}
