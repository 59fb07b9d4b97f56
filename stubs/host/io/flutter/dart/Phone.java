// Host state of the phone that the app reads (the system's part, not the app's), set through Robolectric's
// shadows: the GPS fix, bonded Bluetooth devices, audio outputs and effects, content behind a URI, media key presses.
// Each method is a console directive (DartConsole) and serves the tests alike.
package io.flutter.dart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Parcel;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Phone {
    private Phone() {
    }

    /** !location <latitude> <longitude>: GPS on with that last fix; !location off: GPS off. */
    public static void location(Context context, String[] words) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        boolean on = !words[0].equals("off");
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        if (on) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(words[0]));
            fix.setLongitude(Double.parseDouble(words[1]));
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        }
    }

    /** !bonded <address> [<name>]: a device paired with the phone. */
    public static void bonded(Context context, String[] words) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(words[0]);
        if (words.length > 1) shadowOf(device).setName(String.join(" ", words).substring(words[0].length() + 1));
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        devices.add(device);
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** !output a2dp|sco|<AudioDeviceInfo type number> <product name>: a connected audio output. */
    public static void output(Context context, String[] words) {
        int type = words[0].equals("a2dp") ? AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                : words[0].equals("sco") ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : Integer.parseInt(words[0]);
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        String name = String.join(" ", words).substring(words[0].length()).trim();
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mName", name);
        shadowOf(context.getSystemService(AudioManager.class)).addOutputDevice(device, true);
    }

    /** !content <uri> <text>: a content URI whose data is the text (UTF-8). */
    public static void content(Context context, String[] words) {
        byte[] data = String.join(" ", words).substring(words[0].length()).trim().getBytes(StandardCharsets.UTF_8);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(Uri.parse(words[0]), () -> new ByteArrayInputStream(data));
    }

    /** !effect aec|agc|ns ...: pre-processing audio effects the phone offers (echo canceler, gain control, noise suppressor). */
    public static void effect(Context context, String[] words) {
        for (String word : words) {
            UUID type = word.equals("aec") ? AudioEffect.EFFECT_TYPE_AEC : word.equals("agc") ? AudioEffect.EFFECT_TYPE_AGC
                    : word.equals("ns") ? AudioEffect.EFFECT_TYPE_NS : null;
            if (type == null) throw new IllegalArgumentException("no effect " + word);
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_PRE_PROCESSING, word, "host"));
        }
    }

    /**
     * !mediakey play|pause|next|previous|...: presses (down, then up) KEYCODE_MEDIA_<word>; the system hands it
     * to the newest active media session, as its media session service does.
     */
    public static void mediaKey(Context context, String[] words) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_MEDIA_" + words[0].toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no media key " + words[0]);
        MediaSession.CallbackStub session = MediaSessions.ACTIVE.peek();
        if (session == null) throw new IllegalStateException("no active media session");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
            session.onMediaButton("android", Process.myPid(), Process.SYSTEM_UID, intent, 0, null);
        }
        Dart.idle();
    }

    /**
     * Records the effects made on SDK 35, whose native_setup Robolectric's ShadowAudioEffect does not cover yet, in
     * its list (getAudioEffects) with their session. Registered in robolectric.properties.
     */
    @Implements(AudioEffect.class)
    public static class Effects extends ShadowAudioEffect {
        @Implementation(minSdk = 35)
        protected int native_setup(Object self, String type, String uuid, int priority, int audioSession, int deviceType,
                String deviceAddress, int[] id, Object[] desc, Parcel attribution, boolean probe) {
            return native_setup(self, type, uuid, priority, audioSession, id, desc, null);
        }
    }
}
