// Host side of the JieLi earphone stand-in (com.jieli.bluetooth.impl.Earphone): turns Bluetooth on, names the
// device and puts the earphone in range; makes a connected earphone send a frame. Used by the console and tests.
package io.flutter.dart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.impl.Earphone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EarphoneHost {
    /** words: MAC name... */
    public static Earphone putInRange(String... words) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(words[0]);
        shadowOf(device).setName(String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
        return Earphone.putInRange(device);
    }

    /** words: MAC custom HEX | MAC battery LEFT RIGHT BIN | MAC sysinfo | MAC audio SOURCE HEX (translating) |
        MAC eqpreset FREQ,... GAIN,... [GAIN,...]... | MAC advop OP | MAC op OP | MAC alarm|alarm-stop INDEX NAME */
    public static void send(String... words) {
        Earphone earphone = Earphone.find(words[0]);
        if (earphone == null) throw new IllegalArgumentException("no earphone " + words[0]);
        boolean sent;
        switch (words[1]) {
            case "custom":
                sent = earphone.sendCustom(hex(words[2]));
                break;
            case "audio":
                sent = earphone.sendAudio(Integer.parseInt(words[2]), hex(words[3]));
                break;
            case "battery":
                sent = earphone.notifyBattery(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                break;
            case "sysinfo":
                sent = earphone.notifySysInfo();
                break;
            case "eqpreset":
                List<byte[]> gains = new ArrayList<>();
                for (int i = 3; i < words.length; i++) gains.add(toBytes(numbers(words[i])));
                sent = earphone.changeEqPresets(numbers(words[2]), gains);
                break;
            case "advop":
                sent = earphone.requestAdvOp(Integer.parseInt(words[2]));
                break;
            case "op":
                sent = earphone.requestOp(Integer.parseInt(words[2]));
                break;
            case "alarm":
            case "alarm-stop":
                String name = String.join(" ", Arrays.copyOfRange(words, 3, words.length));
                sent = earphone.notifyAlarm(words[1].equals("alarm-stop"), Integer.parseInt(words[2]), name);
                break;
            default:
                throw new IllegalArgumentException("unknown frame " + words[1]);
        }
        if (!sent) throw new IllegalStateException("earphone not connected");
    }

    /** words: MAC; prints the translated audio the earphone played. */
    public static void played(String... words) {
        Earphone earphone = Earphone.find(words[0]);
        if (earphone == null) throw new IllegalArgumentException("no earphone " + words[0]);
        synchronized (earphone) {
            for (AudioData audio : earphone.played) {
                System.out.println("played type " + audio.getType() + " source " + audio.getSource() + " " + Dart.toJson(audio.getAudioData()));
            }
        }
    }

    /** "31,-2,500" as numbers. */
    private static int[] numbers(String text) {
        return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private static byte[] toBytes(int[] values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) values[i];
        return data;
    }

    private static byte[] hex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
