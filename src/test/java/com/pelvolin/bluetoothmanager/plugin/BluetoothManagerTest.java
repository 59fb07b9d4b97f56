/*
 * Exercises the bluetooth_manager method channel end to end: each test resets the earphones in
 * range, puts Buds in range at MAC, opens a fresh Dart engine and calls methods through it.
 * Replies are read with call, which waits for the value, or callError, which reads the error code;
 * events the plugin pushes to Dart are checked as text lines in dart.received through got. Most
 * calls need init first and a connected device after it, so tests connect through connect, which
 * also lets 500 ms pass for the connection events to arrive.
 */
package com.pelvolin.bluetoothmanager.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;

import com.jieli.bluetooth.impl.Earphone;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.flutter.dart.Dart;
import io.flutter.dart.EarphoneHost;

/** The "bluetooth_manager" channel (with OTA, the DHF box and translation) against stand-in earphones in range. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * MAC2 is put in range only by the switching test, BOX only by the DHF box test.
     */
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private static final String BOX = "AA:BB:CC:DD:EE:0B";
    private Earphone buds;
    private Dart dart;

    @Before
    public void setUp() {
        // Reset before each test so earphones and settings from an earlier test do not carry over;
        // buds is kept so tests can preset its volume or bells and read what it received.
        Earphone.reset();
        buds = EarphoneHost.putInRange(MAC, "Buds");
        dart = new Dart();
    }

    private Object call(String method, Object arguments) {
        // Waits up to 10 seconds, long enough for connection and OTA calls.
        return dart.call("bluetooth_manager", method, arguments).value(10000);
    }

    private Object callError(String method, Object arguments) {
        // The awaited reply is read as a list whose second element is the error code, such as
        // ASYNC_ERROR or NOT_CONNECTED; it waits at most 3 seconds.
        return ((List<?>) dart.call("bluetooth_manager", method, arguments).await(3000)).get(1);
    }

    private void connect(String mac) {
        assertEquals(0, call("connectDevice", Map.of("address", mac)));
        Dart.pass(500);
    }

    private boolean got(String text) {
        // Matches a substring of any received line, so a check passes whatever else the event
        // carries; tests clear received first where an older event could match.
        for (String line : dart.received) if (line.contains(text)) return true;
        return false;
    }

    @Test
    public void initConfigureLogAndVersion() {
        // Before init the call fails with the ASYNC_ERROR code instead of returning a device.
        assertEquals("ASYNC_ERROR", callError("getUsingDevice", null));
        assertEquals(0, call("init", null));
        // A second init also answers 0, so initialising twice is accepted.
        assertEquals(0, call("init", null));
        assertEquals(0, call("configureMixedRcsp", null));
        assertEquals(0, call("setLog", Map.of("log", true)));
        assertTrue(((String) call("getPlatformVersion", null)).startsWith("Android "));
    }

    @Test
    public void aSecondEngineIsServedAfterTheFirstInitialisedTheSdk() {
        call("init", null);
        Dart second = new Dart();
        // The second engine's init answers 0 after the first engine initialised, and its history
        // query answers an empty list since nothing has connected.
        assertEquals(0, second.call("bluetooth_manager", "init", null).value(10000));
        assertEquals(List.of(), second.call("bluetooth_manager", "getHistoryDevice", null).value(10000));
    }

    @Test
    public void scanReportsEarphonesAndReconnectsHistory() {
        call("init", null);
        assertEquals(0, call("startScan", Map.of("time", 1000)));
        Dart.pass(100);
        // The discovery event carries the earphone as JSON with rssi -60, and scanning alone does
        // not connect it.
        assertTrue(got("discoveryDevices {\"connected\":false,\"rssi\":-60,\"address\":\"" + MAC + "\",\"name\":\"Buds\"}"));
        assertFalse(got("onConnection"));
        assertEquals(0, call("stopScan", null));
        connect(MAC);
        assertEquals(0, call("disconnectDevice", Map.of("name", "Buds", "address", MAC)));
        Dart.pass(100);
        // Cleared so that only a connection made by the second scan can satisfy the check below:
        // Buds is in history after the disconnect, and the scan reconnects it within 600 ms.
        dart.received.clear();
        call("startScan", null);
        Dart.pass(600);
        assertTrue(got("onConnection {\"connect_status\":1"));
    }

    @Test
    public void connectUsingSwitchAndDisconnect() {
        EarphoneHost.putInRange(MAC2, "Pods");
        call("init", null);
        connect(MAC);
        assertTrue(got("onConnection {\"connect_status\":1,\"device\":{\"connected\":true,\"address\":\"" + MAC + "\",\"name\":\"Buds\"}}"));
        // Reconnecting to MAC2 adds a second link and makes Pods the device in use, so two devices
        // are connected.
        assertEquals(0, call("reconnect", Map.of("address", MAC2)));
        Dart.pass(500);
        assertEquals(Map.of("name", "Pods", "address", MAC2), call("getUsingDevice", null));
        assertEquals(2, ((List<?>) call("getConnectedDevice", null)).size());
        assertEquals(0, call("switchConnectedDevice", Map.of("name", "Buds", "address", MAC)));
        assertEquals(Map.of("name", "Buds", "address", MAC), call("getUsingDevice", null));
        // Disconnecting the device in use reports status 0 and leaves Pods as the device in use.
        assertEquals(0, call("disconnectDevice", Map.of("name", "Buds", "address", MAC)));
        Dart.pass(100);
        assertTrue(got("onConnection {\"connect_status\":0"));
        assertEquals(MAC2, ((Map<?, ?>) call("getUsingDevice", null)).get("address"));
    }

    @Test
    public void connectionCallsRefuseMissingOrUnknownDevices() {
        call("init", null);
        // Each call without a usable, connected device answers -1: no address, an empty one, a
        // malformed one, and disconnect or switch for devices never connected.
        assertEquals(-1, call("connectDevice", Map.of("deviceType", 1)));
        assertEquals(-1, call("reconnect", Map.of("address", "")));
        assertEquals(-1, call("connectDevice", Map.of("address", "not-a-mac")));
        assertEquals(-1, call("disconnectDevice", Map.of("name", "Buds", "address", MAC)));
        assertEquals(-1, call("switchConnectedDevice", Map.of("name", "Pods", "address", MAC2)));
        // With no device in use both fields are empty strings, not null.
        assertEquals(Map.of("name", "", "address", ""), call("getUsingDevice", null));
    }

    @Test
    public void historyListsRemovesAndClears() {
        call("init", null);
        connect(MAC);
        // Connecting adds the device to history with connected true.
        assertEquals(List.of(Map.of("name", "Buds", "address", MAC, "connected", true)), call("getHistoryDevice", null));
        assertEquals(0, call("removeHistoryDevice", Map.of("name", "Buds", "address", MAC)));
        assertEquals(List.of(), call("getHistoryDevice", null));
        call("disconnectDevice", Map.of("name", "Buds", "address", MAC));
        Dart.pass(100);
        // Connecting again after the removal puts it back into history, which
        // clearHistoryDeviceRecord then empties.
        connect(MAC);
        assertEquals(0, call("clearHistoryDeviceRecord", null));
        assertEquals(List.of(), call("getHistoryDevice", null));
    }

    @Test
    public void deviceInfoOfTheDeviceInUse() {
        call("init", null);
        // Without a device in use the info request fails with ASYNC_ERROR.
        assertEquals("ASYNC_ERROR", callError("getDeviceInfo", null));
        // Set before connecting, so the value read back shows the info comes from the connected
        // earphone.
        buds.volume = 5;
        connect(MAC);
        Map<?, ?> info = (Map<?, ?>) call("getDeviceInfo", null);
        // edrAddr is the MAC lowercased without colons: AA:BB:CC:DD:EE:01 becomes aabbccddee01.
        assertEquals("aabbccddee01", info.get("edrAddr"));
        assertEquals("Buds", info.get("name"));
        assertEquals(5, info.get("volume"));
        assertEquals(1, info.get("edrStatus"));
    }

    @Test
    public void voiceModeIsSetNotifiedAndReadBack() {
        call("init", null);
        Map<String, Integer> mode = Map.of("mode", 2, "leftMax", 10, "leftCurVal", 3, "rightMax", 12, "rightCurVal", 4);
        // Refused with -1 before a device is connected.
        assertEquals(-1, call("setVoiceMode", mode));
        connect(MAC);
        assertEquals(0, call("setVoiceMode", mode));
        Dart.pass(100);
        // The event lists rightCurVal before rightMax, and got matches the exact text, so the
        // field order matters here.
        assertTrue(got("voiceModeInfo {\"mode\":2,\"leftMax\":10,\"leftCurVal\":3,\"rightCurVal\":4,\"rightMax\":12}"));
        // Reading back returns the same map that was set.
        assertEquals(mode, call("getVoiceMode", null));
    }

    @Test
    public void keySettingsAndWorkModeShowInAdvInfo() {
        call("init", null);
        connect(MAC);
        assertEquals(0, call("configureKeySetting", List.of(Map.of("keyNum", 1, "action", 2, "function", 3))));
        // An argument that is not a list fails with ASYNC_ERROR rather than -1.
        assertEquals("ASYNC_ERROR", callError("configureKeySetting", "not a list"));
        assertEquals(0, call("setWorkMode", 1));
        // Cleared so the adv info checked below is the one sent after the key setting and work
        // mode.
        dart.received.clear();
        assertEquals(0, call("getAdvInfo", null));
        Dart.pass(100);
        // getAdvInfo answers 0 at once; the info arrives later as an event carrying the configured
        // key settings.
        assertTrue(got("\"keySettingsList\":[{\"function\":3,\"keyNum\":1,\"action\":2}]"));
        assertTrue(got("\"workModel\":2"));
    }

    @Test
    public void eqIsReadAndConfiguredFromJson() {
        call("init", null);
        connect(MAC);
        assertEquals(0, call("getEqInfo", null));
        Dart.pass(100);
        // A fresh connection reports EQ mode 0.
        assertTrue(got("\"eqInfo\":{\"mode\":0"));
        dart.received.clear();
        assertEquals(0, call("configureEqInfo", "{\"mode\":3,\"value\":[1,-2,200],\"freqs\":[100,1000,8000]}"));
        Dart.pass(100);
        // The values 1, -2 and 200 go out as single bytes 01, fe and c8, shown hex-encoded under
        // $bytes; 200 fits an unsigned byte, -2 is its two's complement.
        assertTrue(got("\"freqs\":[100,1000,8000],\"dynamic\":false,\"value\":{\"$bytes\":\"01fec8\"}"));
        dart.received.clear();
        // Unparseable JSON still answers 0, but no EQ change is sent and the earphone keeps mode 3
        // from the previous call.
        assertEquals(0, call("configureEqInfo", "not json"));
        Dart.pass(100);
        assertFalse(got("onEqChange"));
        assertEquals(3, buds.eqInfo.getMode());
    }

    @Test
    public void customCommandsReachTheEarphone() {
        call("init", null);
        // Refused with -1 before a device is connected.
        assertEquals(-1, call("sendCustomCmd", Map.of("customCmdText", "hi")));
        connect(MAC);
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdBytes", new byte[]{1, 2})));
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdBytes", List.of(255, 256, -1))));
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdText", "hi")));
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdByte", 263)));
        assertEquals(-1, call("sendCustomCmd", Map.of()));
        // Each form becomes the bytes the earphone records: a byte array as is; a list of ints
        // narrowed to bytes, so 255, 256 and -1 become -1, 0 and -1; text as its characters 104
        // and 105; a single int narrowed too, so 263 becomes 7. The empty map sent nothing and
        // answered -1.
        assertEquals("[[1, 2], [-1, 0, -1], [104, 105], [7]]", buds.received.stream().map(java.util.Arrays::toString).toList().toString());
    }

    @Test
    public void deviceFramesBecomeEvents() {
        call("init", null);
        connect(MAC);
        dart.received.clear();
        // Frames pushed from the earphone side without any channel call, so each event checked
        // below comes from the plugin turning a frame into a Dart event.
        EarphoneHost.send(MAC, "advop", "0");
        EarphoneHost.send(MAC, "eqpreset", "100,1000", "1,-2", "3,4");
        EarphoneHost.send(MAC, "custom", "aaf1600161" + "55");
        EarphoneHost.send(MAC, "custom", "aaf14b054c55");
        EarphoneHost.send(MAC, "custom", "aaf14901024a55");
        EarphoneHost.send(MAC, "custom", "aaf14901024b55");
        EarphoneHost.send(MAC, "custom", "7b22636d64223a2233227d");
        EarphoneHost.send(MAC, "custom", "7b7d");
        EarphoneHost.send(MAC, "battery", "40", "50", "60");
        Dart.pass(100);
        assertTrue(got("onCustomFindEarphoneStatus {\"device\":{\"address\":\"" + MAC + "\",\"name\":\"Buds\"},\"status\":1}"));
        assertTrue(got("onCustomBarrageCount {\"count\":5"));
        assertTrue(got("\"content\":{\"$bytes\":\"0102\"}"));
        // Of the two barrage frames, which differ in one byte, only one yields an onCustomBarrage
        // event.
        assertEquals(1, dart.received.stream().filter(l -> l.contains("onCustomBarrage {")).count());
        assertTrue(got("onTranslateMode {\"mode\":\"3\""));
        assertTrue(got("onTranslateMode {\"mode\":\"100\""));
        assertTrue(got("\"leftDeviceQuantity\":40"));
        assertTrue(got("\"chargingBinQuantity\":60"));
        // After the advop frame the earphone's adv broadcast flag is false.
        assertFalse(buds.advBroadcast);
        assertTrue(got("\"deviceName\":\"Buds\""));
        // The preset frame's two value lists become two EQ entries over freqs 100 and 1000,
        // counted as number 2; the first entry's values 1 and -2 are sent as bytes 01 and fe.
        assertTrue(got("onEqPreset {\"eqPresetInfo\":{\"number\":2,\"eqInfos\":[{\"mode\":0,\"count\":2,\"freqs\":[100,1000],\"dynamic\":false,\"value\":{\"$bytes\":\"01fe\"}}"));
    }

    @Test
    public void alarmBellIsAuditionedAndStopped() {
        call("init", null);
        // Without a connected device audition still answers 0, but stop answers -1.
        assertEquals(0, call("auditionAlarmBell", null));
        assertEquals(-1, call("stopPlayAlarmBell", null));
        connect(MAC);
        assertEquals(0, call("auditionAlarmBell", null));
        Dart.pass(100);
        // The connected earphone plays the bell named Bell 1.
        assertEquals("Bell 1", buds.playingBell.getName());
        assertEquals(0, call("stopPlayAlarmBell", null));
        assertNull(buds.playingBell);
        // Once stopped nothing is playing, so a second stop answers -1.
        assertEquals(-1, call("stopPlayAlarmBell", null));
    }

    @Test
    public void batteryReportKeepsTheCachedKeySettings() {
        call("init", null);
        connect(MAC);
        call("configureKeySetting", List.of(Map.of("keyNum", 1, "action", 2, "function", 3)));
        call("getAdvInfo", null);
        Dart.pass(100);
        dart.received.clear();
        // A battery report frame; the adv info event it triggers still carries the key settings
        // configured earlier alongside the new left level 40.
        EarphoneHost.send(MAC, "custom", "aaf14c28323c4d55");
        Dart.pass(100);
        assertTrue(got("\"keySettingsList\":[{\"function\":3,\"keyNum\":1,\"action\":2}],\"leftDeviceQuantity\":40"));
    }

    @Test
    public void alarmBellAuditionWithoutDefaultBellsPlaysNothing() {
        // With the earphone's bell list emptied, audition still answers 0 but nothing plays.
        buds.bells.clear();
        call("init", null);
        connect(MAC);
        assertEquals(0, call("auditionAlarmBell", null));
        Dart.pass(100);
        assertNull(buds.playingBell);
    }

    /**
     * Writes size random bytes seeded by size, so the same size gives the same content; size 0
     * gives an empty file.
     */
    private File firmware(int size) throws Exception {
        File file = File.createTempFile("firmware", ".ufw");
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void otaSendsTheFirmwareAndReportsProgress() throws Exception {
        call("init", null);
        File file = firmware(10000);
        connect(MAC);
        // Both starts are issued before either reply is read, so the second arrives while the
        // first runs and is refused with -1.
        Dart.Reply first = dart.call("bluetooth_manager", "startOTA", Map.of("otaFile", file.getPath()));
        Dart.Reply second = dart.call("bluetooth_manager", "startOTA", Map.of("otaFile", file.getPath()));
        assertEquals(0, first.value(10000));
        assertEquals(-1, second.value(3000));
        Dart.pass(100);
        assertTrue(got("onOTAStatus {\"function\":\"onStartOTA\""));
        // For the 10000-byte file, progress 40.96 and 81.92 match 4096 and 8192 bytes sent, then
        // 100.0 once all bytes are out.
        assertTrue(got("\"ota_progress_float\":40.96"));
        assertTrue(got("\"ota_progress_float\":81.92"));
        assertTrue(got("\"ota_progress_float\":100.0"));
        assertTrue(got("onOTAStatus {\"function\":\"onStopOTA\""));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The blocks the earphone received, joined in order, must equal the file byte for byte.
        for (byte[] block : buds.received) sent.write(block);
        assertArrayEquals(Files.readAllBytes(file.toPath()), sent.toByteArray());
    }

    @Test
    public void otaRefusesWithoutDeviceOrFileAndReportsARefusedBlock() throws Exception {
        call("init", null);
        File empty = firmware(0);
        // With no device connected the start is refused even though the file exists.
        assertEquals(-1, call("startOTA", Map.of("otaFile", empty.getPath())));
        connect(MAC);
        // A path that does not exist is refused with -1.
        assertEquals(-1, call("startOTA", Map.of("otaFile", empty.getPath() + ".missing")));
        // An empty file is accepted with 0, but the earphone refuses the first block, reported as
        // error 12290, and the run never reaches onStopOTA.
        assertEquals(0, call("startOTA", Map.of("otaFile", empty.getPath())));
        Dart.pass(100);
        assertTrue(got("\"ota_error_msg\":\"block at 0 refused: 12290\""));
        assertTrue(got("\"ota_error_code\":12290"));
        assertFalse(got("onStopOTA"));
        // A 100-byte firmware then runs to onStopOTA, so the refused run does not block later
        // ones.
        assertEquals(0, call("startOTA", Map.of("otaFile", firmware(100).getPath())));
        Dart.pass(100);
        assertTrue(got("onStopOTA"));
    }

    @Test
    public void dhfBoxConnectsAndDropsTheEarphoneEdr() {
        call("init", null);
        EarphoneHost.putInRange(BOX, "Box");
        connect(MAC);
        call("dhfBoxConfigure", null);
        // The unreachable address fails after the 20000 ms named in the reason, so this call waits
        // up to 25000 ms instead of the usual 10000.
        assertEquals(Map.of("type", "failure", "reason", "0A:0B:0C:0D:0E:0F not reached within 20000 ms"),
                dart.call("bluetooth_manager", "dhfBoxConnect", Map.of("address", "0A:0B:0C:0D:0E:0F", "name", "x")).value(25000));
        // The box in range answers connected with its name.
        assertEquals(Map.of("type", "connected", "device", "Box"), call("dhfBoxConnect", Map.of("address", BOX, "name", "Box")));
        // Dropping the earphone's EDR link reports the box address and the earphone's address, and
        // the earphone then reports a disconnection.
        assertEquals(Map.of("type", "success", "boxBleAddress", BOX, "edrAddress", MAC), call("dhfDisconnectEarphoneEdr", null));
        Dart.pass(100);
        assertTrue(got("onConnection {\"connect_status\":0"));
        assertEquals(0, call("dhfBoxDisconnect", null));
        assertEquals(0, call("dhfBoxDestroy", null));
    }

    @Test
    public void dhfBoxRefusesBadArgumentsAndMissingLinks() {
        call("init", null);
        // Before dhfBoxConfigure, dropping EDR fails with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", callError("dhfDisconnectEarphoneEdr", null));
        // A missing address is INVALID_ARGUMENT; an address not in range is DEVICE_NOT_FOUND.
        assertEquals("INVALID_ARGUMENT", callError("dhfBoxConnect", Map.of("name", "Box")));
        assertEquals("DEVICE_NOT_FOUND", callError("dhfBoxConnect", Map.of("address", "nope")));
        call("dhfBoxConfigure", null);
        // After configuring, dropping EDR with no box connected is a failure result, not an error.
        assertEquals(Map.of("type", "failure", "reason", "box not connected"), call("dhfDisconnectEarphoneEdr", null));
        assertEquals(0, call("dhfBoxDestroy", null));
        // After destroy the call fails with NOT_CONNECTED again.
        assertEquals("NOT_CONNECTED", callError("dhfDisconnectEarphoneEdr", null));
    }

    @Test
    public void jlaV2TranslationEncodesToTheEarphoneAndDecodesItsAudio() {
        call("init", null);
        connect(MAC);
        assertEquals(0, call("initTranslate", null));
        assertEquals(0, call("enterTranslateMode", Map.of("mode", 1, "audioType", 4, "strategy", 0)));
        Dart.pass(100);
        assertTrue(got("onTranslateMode {\"mode\":1,\"audioType\":4"));
        assertEquals(0, call("sendTranslateData", Map.of("audio", new byte[]{0x34, 0x12, 0x78, 0x56}, "audioType", 4, "dataSource", 3)));
        Dart.pass(600);
        assertEquals(3, buds.played.get(0).getSource());
        // Four bytes sent give two played, 0x12 and 0x56, the bytes at odd positions, with data
        // source 3 kept.
        assertArrayEquals(new byte[]{0x12, 0x56}, buds.played.get(0).getAudioData());
        // Audio from the earphone: five one-byte packets of type 4, each accepted while the mode
        // is active.
        for (int i = 1; i <= 5; i++) assertTrue(buds.sendAudio(4, new byte[]{(byte) i}));
        Dart.pass(100);
        // The checked event carries packets 1 to 4, each expanded into a zero byte followed by the
        // packet byte.
        assertTrue(got("onTranslateData {\"audioData\":[0,1,0,2,0,3,0,4],\"device\":{\"address\":\"" + MAC + "\",\"name\":\"Buds\"},\"dataSource\":4}"));
        assertEquals(0, call("exitTranslateMode", null));
        Dart.pass(100);
        assertTrue(got("onTranslateMode {\"mode\":0"));
        // After exiting, the earphone no longer accepts audio.
        assertFalse(buds.sendAudio(4, new byte[]{1}));
    }

    @Test
    public void jlaV2SessionEnteredRightAfterAStopKeepsItsCodec() {
        call("init", null);
        connect(MAC);
        call("initTranslate", null);
        call("enterTranslateMode", Map.of("mode", 1, "audioType", 4));
        Dart.pass(100);
        // Earlier sessions may leave threads with this name, so the one with the highest id, the
        // newest, is taken.
        HandlerThread up = (HandlerThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("stopUpCodeHandlerThread")).max(Comparator.comparingLong(Thread::getId)).orElseThrow();
        // The exited session's stop is held on its paused thread until the mode is entered again.
        shadowOf(up.getLooper()).pause();
        call("enterTranslateMode", Map.of("mode", 1, "audioType", 4));
        shadowOf(up.getLooper()).unPause();
        call("sendTranslateData", Map.of("audio", new byte[]{0x34, 0x12}, "audioType", 4, "dataSource", 3));
        Dart.pass(600);
        // The data reaches the earphone exactly once, so the old session's delayed stop did not
        // tear down the new session's codec.
        assertEquals(1, buds.played.size());
    }

    @Test
    public void opusTranslationDecodesPacketsAndReportsBadOnes() throws Exception {
        call("init", null);
        connect(MAC);
        call("initTranslate", null);
        call("enterTranslateMode", Map.of("mode", 2, "audioType", 2));
        Dart.pass(100);
        // Mono 16 kHz VoIP encoder; the 320 samples below are one 20 ms frame.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        short[] tone = new short[320];
        // A sine with a 16-sample period, 1000 Hz at 16 kHz, at amplitude 8000.
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * Math.PI / 8));
        byte[] packet = new byte[200];
        int length = encoder.encode(tone, 0, tone.length, packet, 0, packet.length);
        // Only the encoded length is sent, since encode writes fewer bytes than the 200-byte
        // buffer.
        assertTrue(buds.sendAudio(1, java.util.Arrays.copyOf(packet, length)));
        // A one-byte 0xff packet is not a valid stream and produces a decode error event with code
        // 1.
        assertTrue(buds.sendAudio(1, new byte[]{(byte) 0xff}));
        Dart.pass(100);
        String data = dart.received.stream().filter(l -> l.contains("onTranslateData")).findFirst().orElseThrow();
        // The decoded frame has 640 entries, two for each of the 320 input samples.
        assertEquals(640, data.substring(data.indexOf('[') + 1, data.indexOf(']')).split(",").length);
        assertTrue(got("onTranslateError {\"code\":1,\"message\":\"An error occurred during decoding: corrupted stream\""));
        // With audio type 2 outgoing data is sent unchanged.
        assertEquals(0, call("sendTranslateData", Map.of("audio", new byte[]{1, 2, 3}, "audioType", 2)));
        assertArrayEquals(new byte[]{1, 2, 3}, buds.played.get(0).getAudioData());
        // Entering mode 1 while mode 2 is active first reports mode 0, then the new mode.
        call("enterTranslateMode", Map.of("mode", 1, "audioType", 4));
        Dart.pass(100);
        assertTrue(got("onTranslateMode {\"mode\":0"));
        assertTrue(got("onTranslateMode {\"mode\":1,\"audioType\":4"));
    }

    @Test
    public void translationCallsRefuseBeforeInitOrWithoutDevice() {
        call("init", null);
        // Before initTranslate, entering, sending and exiting are all refused with -1.
        assertEquals(-1, call("enterTranslateMode", Map.of("mode", 1)));
        assertEquals(-1, call("sendTranslateData", Map.of("audio", new byte[]{1}, "audioType", 4)));
        assertEquals(-1, call("exitTranslateMode", null));
        // initTranslate needs a connected device too, so entering stays refused.
        assertEquals(-1, call("initTranslate", null));
        assertEquals(-1, call("enterTranslateMode", Map.of("mode", 1)));
    }
}
