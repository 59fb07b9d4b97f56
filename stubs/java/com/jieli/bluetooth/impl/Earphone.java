/* Stand-in for a JieLi earphone in range (the device side of the JieLi SDK stand-in): what it holds, and the
   frames and events it sends when the run asks. Not a vendor class. */
package com.jieli.bluetooth.impl;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BleScanMessage;
import com.jieli.bluetooth.bean.base.AttrBean;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.command.UpdateSysInfoCmd;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.command.tws.NotifyAdvInfoCmd;
import com.jieli.bluetooth.bean.command.tws.RequestAdvOpCmd;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.device.alarm.AlarmBean;
import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.parameter.NotifyAdvInfoParam;
import com.jieli.bluetooth.bean.parameter.RequestAdvOpParam;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback;
import com.jieli.bluetooth.tool.DeviceStatusManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class Earphone {
    private static final Map<String, Earphone> IN_RANGE = new LinkedHashMap<>();

    public final BluetoothDevice device;
    public int sdkType = 2;
    public String versionName = "1.0.0";
    public int versionCode = 1;
    public int volume = 8;
    public int maxVol = 16;
    public int rssi = -60;
    public int left = 100, right = 100, bin = 100;
    public int workModel = 1;
    public boolean advBroadcast = true;
    public final VoiceMode voiceMode = new VoiceMode();
    public EqInfo eqInfo = new EqInfo(0, new byte[10], new int[]{31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000});
    public List<ADVInfoResponse.KeySettings> keySettings = new ArrayList<>();
    public final List<DefaultAlarmBell> bells = new ArrayList<>(Arrays.asList(
            new DefaultAlarmBell(1, "Bell 1"), new DefaultAlarmBell(2, "Bell 2")));
    /** The bell being auditioned, null when silent. */
    public DefaultAlarmBell playingBell;
    /** Payloads of the custom commands received, in order. */
    public final List<byte[]> received = new ArrayList<>();
    /** The translation function whose mode the earphone is in, null when not translating. */
    public volatile TranslationImpl translation;
    /** Translated audio the earphone played, in order. */
    public final List<AudioData> played = new ArrayList<>();

    private Earphone(BluetoothDevice device) {
        this.device = device;
        voiceMode.setLeftMax(10);
        voiceMode.setRightMax(10);
    }

    /** Puts an earphone in range (the host names the device first). */
    public static synchronized Earphone putInRange(BluetoothDevice device) {
        Earphone earphone = new Earphone(device);
        IN_RANGE.put(device.getAddress().toUpperCase(), earphone);
        return earphone;
    }

    public static synchronized Earphone find(String address) {
        return address == null ? null : IN_RANGE.get(address.toUpperCase());
    }

    public static synchronized List<Earphone> inRange() {
        return new ArrayList<>(IN_RANGE.values());
    }

    /** Takes every earphone out of range and drops the SDK's state (a new run). */
    public static synchronized void reset() {
        IN_RANGE.clear();
        RCSPController.destroyInstance();
        DeviceStatusManager.getInstance().clear();
    }

    BleScanMessage scanMessage() {
        return new BleScanMessage().setRssi(rssi).setEdrAddr(device.getAddress())
                .setLeftDeviceQuantity(left).setRightDeviceQuantity(right).setChargingBinQuantity(bin);
    }

    DeviceInfo deviceInfo(boolean connected) {
        DeviceInfo info = new DeviceInfo();
        info.name = device.getName();
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.protocolVersion = "1.0";
        info.edrAddr = device.getAddress();
        info.bleAddr = device.getAddress();
        info.edrStatus = connected ? 1 : 0;
        info.volume = volume;
        info.maxVol = maxVol;
        info.quantity = Math.min(left, right);
        info.sdkType = sdkType;
        info.eqInfo = eqInfo;
        return info;
    }

    public synchronized ADVInfoResponse advInfo() {
        ADVInfoResponse info = new ADVInfoResponse();
        info.setDeviceName(device.getName());
        info.setLeftDeviceQuantity(left);
        info.setRightDeviceQuantity(right);
        info.setChargingBinQuantity(bin);
        info.setWorkModel(workModel);
        info.setKeySettingsList(new ArrayList<>(keySettings));
        return info;
    }

    /** The 9 bytes of the voice-mode attribute. */
    public synchronized byte[] voiceModeBytes() {
        int[] v = {voiceMode.getLeftMax(), voiceMode.getLeftCurVal(), voiceMode.getRightMax(), voiceMode.getRightCurVal()};
        byte[] data = new byte[9];
        data[0] = (byte) voiceMode.getMode();
        for (int i = 0; i < 4; i++) {
            data[1 + 2 * i] = (byte) (v[i] >> 8);
            data[2 + 2 * i] = (byte) v[i];
        }
        return data;
    }

    // ---- storage: SD cards with folders and files (the file-browse stand-in works on them) ----

    /** A folder (entries not null) or a file (its bytes, or the local file they are read from) on a card. */
    public static class Entry {
        public final String name;
        public final int cluster;
        public final List<Entry> entries;
        private final File source;
        private final byte[] data;
        private Entry parent;

        Entry(String name, int cluster, Entry parent, boolean folder, File source, byte[] data) {
            this.name = name;
            this.cluster = cluster;
            this.parent = parent;
            this.entries = folder ? new ArrayList<>() : null;
            this.source = source;
            this.data = data;
        }

        /** The file's bytes; null for a folder or an unreadable file. */
        public byte[] bytes() {
            if (entries != null || data != null) return data;
            try {
                return Files.readAllBytes(source.toPath());
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** A card: its root folder and the folder browsed last. */
    public static class Card {
        public final int index;
        public final Entry root;
        public Entry current;

        Card(int index, Entry root) {
            this.index = index;
            this.root = root;
            this.current = root;
        }
    }

    public final List<Card> cards = new ArrayList<>();
    /** The file being played, null when none. */
    public Entry playing;
    private int clusters;

    /** Adds a card holding the local folder's tree (names are copied, file bytes read from it when asked). */
    public synchronized Card addCard(File folder) {
        Card card = new Card(cards.size(), load(folder, null));
        cards.add(card);
        return card;
    }

    private Entry load(File file, Entry parent) {
        Entry entry = new Entry(file.getName(), ++clusters, parent, file.isDirectory(), file, null);
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) entry.entries.add(load(f, entry));
        }
        return entry;
    }

    public synchronized Card card(int index) {
        return index >= 0 && index < cards.size() ? cards.get(index) : null;
    }

    /** The entry of that cluster on the card, null when there is none. */
    public synchronized Entry entry(int index, int cluster) {
        Card card = card(index);
        return card == null ? null : find(card.root, e -> e.cluster == cluster);
    }

    /** The first file of that name on any card. */
    public synchronized Entry file(String name) {
        for (Card card : cards) {
            Entry file = find(card.root, e -> e.entries == null && e.name.equals(name));
            if (file != null) return file;
        }
        return null;
    }

    private static Entry find(Entry entry, Predicate<Entry> test) {
        if (test.test(entry)) return entry;
        if (entry.entries != null) {
            for (Entry e : entry.entries) {
                Entry found = find(e, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Deletes a file or folder (not a card's root); false when it is not there. */
    public synchronized boolean remove(Entry entry) {
        return entry != null && entry.parent != null && entry.parent.entries.remove(entry);
    }

    /** Empties the card. */
    public synchronized void format(Card card) {
        card.root.entries.clear();
        card.current = card.root;
    }

    /** Creates (or replaces) a file in the root folder of the first card. */
    public synchronized void createFile(String name, byte[] data) {
        Entry root = cards.get(0).root;
        root.entries.removeIf(e -> e.name.equals(name));
        root.entries.add(new Entry(name, ++clusters, root, false, null, data));
    }

    // ---- frames and events the earphone sends (when connected) ----

    /** A custom command frame with the given payload. */
    public boolean sendCustom(byte[] data) {
        return send(new CustomCmd(new CustomParam(data)));
    }

    /** Battery levels change and the earphone notifies its advertising info. */
    public boolean notifyBattery(int left, int right, int bin) {
        NotifyAdvInfoParam param = new NotifyAdvInfoParam();
        synchronized (this) {
            this.left = left;
            this.right = right;
            this.bin = bin;
            param.edrAddr = device.getAddress();
            param.leftDeviceQuantity = left;
            param.rightDeviceQuantity = right;
            param.chargingBinQuantity = bin;
        }
        return send(new NotifyAdvInfoCmd(param));
    }

    /** System info update: battery (attribute 0) and voice mode (attribute 13). */
    public boolean notifySysInfo() {
        List<AttrBean> attrs = new ArrayList<>();
        attrs.add(new AttrBean((byte) 0, new byte[]{(byte) Math.min(left, right)}));
        attrs.add(new AttrBean((byte) 13, voiceModeBytes()));
        return send(new UpdateSysInfoCmd(new UpdateSysInfoParam((byte) 0xFF, attrs)));
    }

    /** Audio its microphone picked up, sent as a frame of the mode's audio type (only while translating). */
    public boolean sendAudio(int source, byte[] data) {
        TranslationImpl function = translation;
        RCSPController controller = RCSPController.getInstance();
        if (function == null || controller == null || !controller.isDeviceConnected(device)) return false;
        function.onReceiveAudio(device, new AudioData(source, function.getTranslationMode().getAudioType(), data));
        return true;
    }

    /** The earphone asks for an ADV operation (command 196). */
    public boolean requestAdvOp(int op) {
        return send(new RequestAdvOpCmd(new RequestAdvOpParam(op)));
    }

    /** The earphone asks the app for an operation. */
    public boolean requestOp(int op) {
        return event(cb -> cb.onDeviceRequestOp(device, op));
    }

    /** An alarm of the earphone rings (stop false) or stops ringing. */
    public boolean notifyAlarm(boolean stop, int index, String name) {
        AlarmBean alarm = new AlarmBean(index, name);
        return event(cb -> {
            if (stop) cb.onAlarmStop(device, alarm);
            else cb.onAlarmNotify(device, alarm);
        });
    }

    /** The earphone's EQ presets change: one gain list per preset (its mode is its position), at the frequencies. */
    public boolean changeEqPresets(int[] freqs, List<byte[]> gains) {
        List<EqInfo> presets = new ArrayList<>();
        for (byte[] value : gains) presets.add(new EqInfo(presets.size(), value, freqs));
        EqPresetInfo info = new EqPresetInfo(freqs, presets);
        return event(cb -> cb.onEqPresetChange(device, info));
    }

    public synchronized void play(AudioData audio) {
        played.add(audio);
    }

    private boolean send(CommandBase<?, ?> command) {
        return event(cb -> cb.onDeviceCommand(device, command));
    }

    private boolean event(Consumer<BTRcspEventCallback> event) {
        RCSPController controller = RCSPController.getInstance();
        if (controller == null || !controller.isDeviceConnected(device)) return false;
        controller.onDeviceEvent(event);
        return true;
    }
}
