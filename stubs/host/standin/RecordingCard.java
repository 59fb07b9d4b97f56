// Stand-in for the BLE recording card (the device the recording_card_sdk plugin drives), as a GATT peer on
// Robolectric's Bluetooth shadows. `!device recording-card <MAC> <folder>` puts one in range: the files in the
// folder are the recordings it holds. It exposes service FFE0 with FFE3 (commands and replies), FFE1 (Wi-Fi
// control) and FFE4 (live audio), takes each command the app writes, and answers through the app's own
// BluetoothGattCallback with notifications computed from its own state (files, flags and gain last set, recording
// state, clock, version, battery). Each frame goes out as AC CA <op> <len> <bytes>. Its hotspot is a loopback
// socket server (127.0.0.1, port 22000 or a free one if that is taken) that its Wi-Fi INFO frame names; file
// bytes for a Wi-Fi download go there. For an OTA upgrade it fetches the firmware from the URL it is sent,
// checks its length, and takes the new version from the firmware's name (the part after the last '_', e.g.
// card_V1.1.0.bin -> V1.1.0).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class RecordingCard {
    static final UUID SERVICE = uuid("ffe0"), COMMAND = uuid("ffe3"), WIFI = uuid("ffe1"), AUDIO = uuid("ffe4");
    static final UUID CCCD = uuid("2902");
    static final int NONE = 0, RECORDING = 1, PAUSED = 2;
    static final int LOCAL = 0x01, STREAMING = 0x10;
    /** The hotspot socket's port in the card's protocol; a free one if it is taken. */
    static final int HOTSPOT_PORT = 22000;
    /** Live audio in STREAMING mode: 8 kHz, 8-bit mono, a 256-byte frame every 32 ms. */
    static final int SAMPLE_RATE = 8000, AUDIO_FRAME_MILLIS = 32;

    /** Cards in range by MAC address. */
    public static final Map<String, RecordingCard> IN_RANGE = new LinkedHashMap<>();

    public final String mac;
    public final File folder;
    public String version = "V1.0.0";
    public boolean noiseReduction, udisk;
    public int gain = 5, mode = LOCAL, state = NONE;
    /** The card's clock runs this far ahead of the host's (set by a time sync). */
    long clockOffsetMillis;
    long recordingSince, recordedMillis, totalRecordedMillis;
    final String ssid, password;
    ServerSocket hotspot;
    volatile Socket hotspotClient;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Set<UUID> subscribed = new HashSet<>();
    private int mtu = 23;

    RecordingCard(String mac, File folder) {
        this.mac = mac;
        this.folder = folder;
        String hex = mac.replace(":", "").toUpperCase(Locale.US);
        ssid = "RecCard_" + hex.substring(8);
        password = new StringBuilder(hex).reverse().toString().substring(0, 8);
    }

    /** The console directive: `!device recording-card <MAC> <folder>`. */
    public static void putInRange(Context context, String[] words) {
        putInRange(context, words[0], new File(words[1]));
    }

    public static RecordingCard putInRange(Context context, String mac, File folder) {
        folder.mkdirs();
        RecordingCard card = new RecordingCard(mac, folder);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(card::linkUp);
        RecordingCard before = IN_RANGE.put(mac, card);
        if (before != null) before.closeHotspot();
        return card;
    }

    /** A phone's connectGatt reached the card: offer the service and bring the link up. */
    private void linkUp(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {
                new BluetoothGattCharacteristic(COMMAND, write, BluetoothGattCharacteristic.PERMISSION_WRITE),
                new BluetoothGattCharacteristic(WIFI, write, BluetoothGattCharacteristic.PERMISSION_WRITE),
                new BluetoothGattCharacteristic(AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)}) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        synchronized (this) {
            this.gatt = gatt;
            app = shadow.getGattCallback();
            subscribed.clear();
        }
        shadow.setGattCallback(new Peer());
        main.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Sits between the GATT shadow and the app's callback: sees what the app writes, passes everything on. */
    private final class Peer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) synchronized (RecordingCard.this) { subscribed.clear(); }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            app.onConnectionUpdated(g, interval, latency, timeout, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (RecordingCard.this) {
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    subscribed.remove(descriptor.getCharacteristic().getUuid());
                } else {
                    subscribed.add(descriptor.getCharacteristic().getUuid());
                }
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            if (command != null && command.length > 0) receive(characteristic.getUuid(), command);
        }
    }

    /** Sends one frame to the phone on a characteristic it subscribed to. */
    private void send(UUID uuid, byte[] content) {
        byte[] frame = new byte[content.length + 3];
        frame[0] = (byte) 0xAC;
        frame[1] = (byte) 0xCA;
        frame[2] = content[0];
        frame[3] = (byte) (content.length - 1);
        System.arraycopy(content, 1, frame, 4, content.length - 1);
        main.post(() -> {
            BluetoothGattCharacteristic c;
            synchronized (this) {
                if (gatt == null || !subscribed.contains(uuid)) return;
                c = gatt.getService(SERVICE).getCharacteristic(uuid);
            }
            app.onCharacteristicChanged(gatt, c, frame);
        });
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] u32(long value) {
        return bytes((int) (value >> 24), (int) (value >> 16), (int) (value >> 8), (int) value);
    }

    /** The name a command carries as [len, name...] at offset. */
    private static String name(byte[] command, int offset) {
        int length = Math.min(command[offset] & 0xFF, command.length - offset - 1);
        return new String(command, offset + 1, length, StandardCharsets.UTF_8);
    }

    /** A command written by the phone, in the card's protocol. */
    synchronized void receive(UUID on, byte[] command) {
        int op = command[0] & 0xFF;
        UUID reply = on;
        switch (op) {
            case 0x00: send(reply, bytes(0x00, state)); break;
            case 0x01: send(reply, startNew()); break;
            case 0x02: send(reply, control(command.length > 1 ? command[1] & 0xFF : -1)); break;
            case 0x03: for (byte[] frame : fileList()) send(reply, frame); break;
            case 0x04:
                if (command.length >= 2 && command.length == 2 + (command[1] & 0xFF)) {
                    sendFileByBle(reply, name(command, 1));
                } else if (command.length >= 6) {
                    sendFileBySocket(name(command, 5), ((command[1] & 0xFFL) << 24) | ((command[2] & 0xFF) << 16)
                            | ((command[3] & 0xFF) << 8) | (command[4] & 0xFF));
                }
                break;
            case 0x05: send(reply, bytes(0x05, command.length > 1 && delete(name(command, 1)) ? 1 : 0)); break;
            case 0x06: send(reply, bytes(0x06, 1, gain)); break;
            case 0x07: send(reply, bytes(0x07, noiseReduction ? 1 : 0)); break;
            case 0x0B:
                if (command.length > 1) gain = command[1] & 0xFF;
                send(reply, bytes(0x0B, command.length > 1 ? 1 : 0));
                break;
            case 0x0C:
                if (command.length > 1) noiseReduction = command[1] != 0;
                send(reply, bytes(0x0C, command.length > 1 ? 1 : 0));
                break;
            case 0x0D: {
                int wanted = command.length > 1 ? command[1] & 0xFF : -1;
                boolean known = wanted == LOCAL || wanted == STREAMING;
                if (known) mode = wanted;
                send(reply, bytes(0x0D, mode, known ? 1 : 0));
                break;
            }
            case 0x0E: send(reply, bytes(0x0E, mode)); break;
            case 0xE1: send(reply, bytes(0xE1, battery())); break;
            case 0xE3: send(reply, concat(bytes(0xE3), version.getBytes(StandardCharsets.US_ASCII))); break;
            case 0xE4:
                if (command.length > 1) udisk = command[1] != 0;
                send(reply, bytes(0xE4, udisk ? 1 : 0));
                break;
            case 0xE5: send(reply, bytes(0xE5, syncClock(command) ? 1 : 0)); break;
            case 0xE6: {
                openHotspot();
                byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
                byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
                send(reply, concat(bytes(0xE6, ssidBytes.length), ssidBytes, bytes(passwordBytes.length), passwordBytes));
                break;
            }
            case 0xE7: {
                String url = new String(command, 1, command.length - 1, StandardCharsets.UTF_8);
                new Thread(() -> send(reply, bytes(0xE7, upgrade(url) ? 1 : 0)), "card-ota-fetch").start();
                break;
            }
            case 0xE8: {
                long used = 0;
                for (File f : recordings()) used += f.length();
                send(reply, concat(bytes(0xE8, 10, 0), u32((used + 1023) / 1024), u32(folder.getUsableSpace() / 1024)));
                break;
            }
            case 0xF3:
                if (command.length > 1 && command[1] != 0) {
                    boolean open = openHotspot();
                    if (open) {
                        byte[] info = (ssid + "," + password + ",127.0.0.1," + hotspot.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                        send(reply, concat(bytes(0xF3, info.length), info));
                    }
                    send(reply, bytes(0xF3, 1, open ? 1 : 0));
                } else {
                    closeHotspot();
                    send(reply, bytes(0xF3, 0, 1));
                }
                break;
            default:
                break;
        }
    }

    /** Recorded time so far, counting only the stretches spent recording. */
    private long recorded() {
        return recordedMillis + (state == RECORDING ? SystemClock.uptimeMillis() - recordingSince : 0);
    }

    /** One percent per started minute of recording. */
    int battery() {
        // The level is computed from recorded time alone, not read from any battery. With 90
        // minutes recorded in total it reports 10. From 100 minutes on it stays at 0.
        return (int) Math.max(0, 100 - (totalRecordedMillis + recorded()) / 60_000);
    }

    private byte[] startNew() {
        if (state != NONE) return bytes(0x01, 0, state);
        state = RECORDING;
        recordingSince = SystemClock.uptimeMillis();
        recordedMillis = 0;
        streamAudio();
        return bytes(0x01, 1, state);
    }

    private byte[] control(int value) {
        if (value == 1 && state != RECORDING) {
            if (state == NONE) recordedMillis = 0;
            state = RECORDING;
            recordingSince = SystemClock.uptimeMillis();
            streamAudio();
            return bytes(0x02, state, 1);
        }
        if (value == 2 && state == RECORDING) {
            recordedMillis = recorded();
            state = PAUSED;
            return bytes(0x02, state, 1);
        }
        if (value == 0 && state != NONE) {
            long millis = recorded();
            state = NONE;
            totalRecordedMillis += millis;
            recordedMillis = 0;
            String made = "REC_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(clock().getTime()) + ".wav";
            int seconds = (int) (millis / 1000);
            try {
                writeSilence(new File(folder, made), seconds);
            } catch (IOException e) {
                return bytes(0x02, state, 0);
            }
            return concat(bytes(0x02, state, 1), u32(seconds), made.getBytes(StandardCharsets.UTF_8));
        }
        return bytes(0x02, state, 0);
    }

    /** While recording in STREAMING mode the card sends its audio on FFE4 as it records it. */
    private void streamAudio() {
        if (mode != STREAMING) return;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (RecordingCard.this) {
                    if (state != RECORDING || mode != STREAMING) return;
                    // Each streamed frame is 8000 × 32 / 1000 = 256 bytes of 0x80, the midpoint of
                    // unsigned 8-bit PCM. So the phone hears constant silence on FFE4, whatever
                    // the card is meant to be recording.
                    byte[] frame = new byte[SAMPLE_RATE * AUDIO_FRAME_MILLIS / 1000];
                    Arrays.fill(frame, (byte) 0x80);
                    send(AUDIO, frame);
                    main.postDelayed(this, AUDIO_FRAME_MILLIS);
                }
            }
        }, AUDIO_FRAME_MILLIS);
    }

    /** The recording the card made: silence, as long as it recorded. */
    public static void writeSilence(File file, int seconds) throws IOException {
        byte[] samples = new byte[seconds * SAMPLE_RATE];
        Arrays.fill(samples, (byte) 0x80);
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 8, 1, false, false);
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, file);
    }

    private Calendar clock() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis() + clockOffsetMillis);
        return now;
    }

    /** [E5, yy-2000, MM, dd, HH, mm, ss]: sets the clock if the date is a real one. */
    private boolean syncClock(byte[] command) {
        if (command.length < 7) return false;
        Calendar set = Calendar.getInstance();
        set.setLenient(false);
        set.clear();
        set.set(2000 + (command[1] & 0xFF), (command[2] & 0xFF) - 1, command[3] & 0xFF,
                command[4] & 0xFF, command[5] & 0xFF, command[6] & 0xFF);
        try {
            clockOffsetMillis = set.getTimeInMillis() - System.currentTimeMillis();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    List<File> recordings() {
        File[] files = folder.listFiles(File::isFile);
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    static int durationSeconds(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (int) (format.getFrameLength() / format.getFormat().getFrameRate());
        } catch (Exception e) {
            return 0;
        }
    }

    /** [03, count u16, {index, duration u16 LE, nameLen, name}...] frames of at most 255 bytes after the opcode. */
    private List<byte[]> fileList() {
        List<byte[]> frames = new ArrayList<>();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int count = 0, index = 0;
        for (File file : recordings()) {
            byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
            int seconds = Math.min(durationSeconds(file), 0xFFFF);
            byte[] entry = concat(bytes(++index, seconds, seconds >> 8, name.length), name);
            if (entry.length > 252) continue;
            if (2 + entries.size() + entry.length > 255) {
                frames.add(concat(bytes(0x03, count >> 8, count), entries.toByteArray()));
                entries.reset();
                count = 0;
            }
            entries.write(entry, 0, entry.length);
            count++;
        }
        frames.add(count == 0 && frames.isEmpty() ? bytes(0x03, 0) : concat(bytes(0x03, count >> 8, count), entries.toByteArray()));
        return frames;
    }

    private File recording(String name) {
        File file = new File(folder, name);
        return name.contains("/") || !file.isFile() ? null : file;
    }

    private boolean delete(String name) {
        File file = recording(name);
        return file != null && file.delete();
    }

    private static byte[] read(File file, long from) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            in.skip(from);
            return in.readAllBytes();
        }
    }

    /** [04, 01, size u32], the bytes in frames as large as the link carries, [04, 02]; [04, 00] if it can't. */
    private void sendFileByBle(UUID on, String name) {
        File file = recording(name);
        byte[] data;
        try {
            data = file == null ? null : read(file, 0);
        } catch (IOException e) {
            data = null;
        }
        if (data == null || data.length == 0) {
            send(on, bytes(0x04, 0));
            return;
        }
        send(on, concat(bytes(0x04, 1), u32(data.length)));
        int chunk = Math.min(mtu - 3 - 3, 256);
        for (int at = 0; at < data.length; at += chunk) {
            send(on, Arrays.copyOfRange(data, at, Math.min(data.length, at + chunk)));
        }
        send(on, bytes(0x04, 2));
    }

    /** The same frames on the hotspot socket, from the offset asked for. */
    private void sendFileBySocket(String name, long offset) {
        Socket client = hotspotClient;
        if (client == null) return;
        File file = recording(name);
        try {
            OutputStream out = client.getOutputStream();
            byte[] data = file == null ? new byte[0] : read(file, offset);
            if (data.length == 0) {
                out.write(bytes(0x04, 0));
            } else {
                out.write(concat(bytes(0x04, 1), u32(data.length)));
                out.write(data);
                out.write(bytes(0x04, 2));
            }
            out.flush();
        } catch (IOException e) {
            hotspotClient = null;
        }
    }

    /** Turns the hotspot on: a socket server on loopback that keeps the latest phone that connects. */
    synchronized boolean openHotspot() {
        if (hotspot != null) return true;
        for (int port : new int[] {HOTSPOT_PORT, 0}) {
            try {
                hotspot = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                break;
            } catch (IOException e) {
                if (port == 0) return false;
            }
        }
        ServerSocket server = hotspot;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    hotspotClient = client;
                    Thread drain = new Thread(() -> {
                        try (InputStream in = client.getInputStream()) {
                            while (in.read() >= 0) { }
                        } catch (IOException ignored) {
                        }
                    }, "card-hotspot-read");
                    drain.setDaemon(true);
                    drain.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "card-hotspot");
        accept.setDaemon(true);
        accept.start();
        return true;
    }

    public synchronized void closeHotspot() {
        try {
            if (hotspot != null) hotspot.close();
            if (hotspotClient != null) hotspotClient.close();
        } catch (IOException ignored) {
        }
        hotspot = null;
        hotspotClient = null;
    }

    public synchronized boolean hotspotOn() {
        return hotspot != null;
    }

    public synchronized int hotspotPort() {
        return hotspot == null ? -1 : hotspot.getLocalPort();
    }

    /** Fetches the firmware; accepts it if all the bytes the server announced arrived. */
    private boolean upgrade(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) return false;
            long announced = connection.getContentLengthLong();
            byte[] firmware;
            try (InputStream in = connection.getInputStream()) {
                firmware = in.readAllBytes();
            }
            if (firmware.length == 0 || firmware.length != announced) return false;
            String file = url.substring(url.lastIndexOf('/') + 1);
            String base = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
            synchronized (this) {
                version = base.substring(base.lastIndexOf('_') + 1);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
