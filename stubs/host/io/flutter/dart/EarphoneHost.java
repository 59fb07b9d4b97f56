// Host side of the JieLi earphone stand-in (com.jieli.bluetooth.impl.Earphone): turns Bluetooth on, names the
// device and puts the earphone in range; makes a connected earphone send a frame. Used by the console and tests.
package io.flutter.dart;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.impl.Earphone;

import java.util.Arrays;

public final class EarphoneHost {
    /** words: MAC name... */
    public static Earphone putInRange(String... words) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(words[0]);
        shadowOf(device).setName(String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
        return Earphone.putInRange(device);
    }

    /** words: MAC custom HEX | MAC battery LEFT RIGHT BIN | MAC sysinfo */
    public static void send(String... words) {
        Earphone earphone = Earphone.find(words[0]);
        if (earphone == null) throw new IllegalArgumentException("no earphone " + words[0]);
        boolean sent;
        switch (words[1]) {
            case "custom":
                byte[] data = new byte[words[2].length() / 2];
                for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(words[2].substring(2 * i, 2 * i + 2), 16);
                sent = earphone.sendCustom(data);
                break;
            case "battery":
                sent = earphone.notifyBattery(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                break;
            case "sysinfo":
                sent = earphone.notifySysInfo();
                break;
            default:
                throw new IllegalArgumentException("unknown frame " + words[1]);
        }
        if (!sent) throw new IllegalStateException("earphone not connected");
    }
}
