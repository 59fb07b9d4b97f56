package com.pelvolin.bluetoothmanager.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.flutter.dart.Dart;
import io.flutter.dart.EarphoneHost;

/** OTA, the DHF box and translation through the "bluetooth_manager" channel, on stand-in earphones. */
@RunWith(RobolectricTestRunner.class)
public class OtaDhfTranslationTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String BOX = "AA:BB:CC:DD:EE:0B";
    private Earphone buds;
    private Dart dart;

    @Before
    public void setUp() {
        Earphone.reset();
        buds = EarphoneHost.putInRange(MAC, "Buds");
        dart = new Dart();
        call("init", null);
    }

    private Object call(String method, Object arguments) {
        return dart.call("bluetooth_manager", method, arguments).value(10000);
    }

    private Object callError(String method, Object arguments) {
        return ((List<?>) dart.call("bluetooth_manager", method, arguments).await(3000)).get(1);
    }

    private void connect() {
        assertEquals(0, call("connectDevice", Map.of("address", MAC)));
        Dart.pass(500);
    }

    private boolean got(String text) {
        for (String line : dart.received) if (line.contains(text)) return true;
        return false;
    }

    private File firmware(int size) throws Exception {
        File file = File.createTempFile("firmware", ".ufw");
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void otaSendsTheFirmwareAndReportsProgress() throws Exception {
        File file = firmware(10000);
        connect();
        Dart.Reply first = dart.call("bluetooth_manager", "startOTA", Map.of("otaFile", file.getPath()));
        Dart.Reply second = dart.call("bluetooth_manager", "startOTA", Map.of("otaFile", file.getPath()));
        assertEquals(0, first.value(10000));
        assertEquals(-1, second.value(3000));
        Dart.pass(100);
        assertTrue(got("onOTAStatus {\"function\":\"onStartOTA\""));
        assertTrue(got("\"ota_progress_float\":40.96"));
        assertTrue(got("\"ota_progress_float\":81.92"));
        assertTrue(got("\"ota_progress_float\":100.0"));
        assertTrue(got("onOTAStatus {\"function\":\"onStopOTA\""));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] block : buds.received) sent.write(block);
        assertArrayEquals(Files.readAllBytes(file.toPath()), sent.toByteArray());
    }

    @Test
    public void otaRefusesWithoutDeviceOrFileAndReportsARefusedBlock() throws Exception {
        File empty = firmware(0);
        assertEquals(-1, call("startOTA", Map.of("otaFile", empty.getPath())));
        connect();
        assertEquals(-1, call("startOTA", Map.of("otaFile", empty.getPath() + ".missing")));
        assertEquals(0, call("startOTA", Map.of("otaFile", empty.getPath())));
        Dart.pass(100);
        assertTrue(got("\"ota_error_msg\":\"block at 0 refused: 12290\""));
        assertFalse(got("onStopOTA"));
        assertEquals(0, call("startOTA", Map.of("otaFile", firmware(100).getPath())));
        Dart.pass(100);
        assertTrue(got("onStopOTA"));
    }

    @Test
    public void dhfBoxConnectsAndDropsTheEarphoneEdr() {
        EarphoneHost.putInRange(BOX, "Box");
        connect();
        assertEquals(Map.of("type", "connected", "device", "Box"), call("dhfBoxConnect", Map.of("address", BOX, "name", "Box")));
        assertEquals(Map.of("type", "success", "boxBleAddress", BOX, "edrAddress", MAC), call("dhfDisconnectEarphoneEdr", null));
        Dart.pass(100);
        assertTrue(got("onConnection {\"connect_status\":0"));
        assertEquals(0, call("dhfBoxDisconnect", null));
        assertEquals(0, call("dhfBoxDestroy", null));
    }

    @Test
    public void dhfBoxRefusesBadArgumentsAndMissingLinks() {
        assertEquals("NOT_CONNECTED", callError("dhfDisconnectEarphoneEdr", null));
        assertEquals("INVALID_ARGUMENT", callError("dhfBoxConnect", Map.of("name", "Box")));
        assertEquals("DEVICE_NOT_FOUND", callError("dhfBoxConnect", Map.of("address", "nope")));
        assertEquals(0, call("dhfBoxConfigure", null));
        assertEquals(Map.of("type", "failure", "reason", "box not connected"), call("dhfDisconnectEarphoneEdr", null));
        assertEquals(0, call("dhfBoxDestroy", null));
        assertEquals("NOT_CONNECTED", callError("dhfDisconnectEarphoneEdr", null));
    }

    @Test
    public void jlaV2TranslationEncodesToTheEarphoneAndDecodesItsAudio() {
        connect();
        assertEquals(0, call("initTranslate", null));
        assertEquals(0, call("enterTranslateMode", Map.of("mode", 1, "audioType", 4, "strategy", 0)));
        Dart.pass(100);
        assertTrue(got("onTranslateMode {\"mode\":1,\"audioType\":4"));
        assertEquals(0, call("sendTranslateData", Map.of("audio", new byte[]{0x34, 0x12, 0x78, 0x56}, "audioType", 4, "dataSource", 3)));
        Dart.pass(600);
        assertEquals(3, buds.played.get(0).getSource());
        assertArrayEquals(new byte[]{0x12, 0x56}, buds.played.get(0).getAudioData());
        for (int i = 1; i <= 5; i++) assertTrue(buds.sendAudio(4, new byte[]{(byte) i}));
        Dart.pass(100);
        assertTrue(got("onTranslateData {\"audioData\":[0,1,0,2,0,3,0,4],\"device\":{\"address\":\"" + MAC + "\",\"name\":\"Buds\"},\"dataSource\":4}"));
        assertEquals(0, call("exitTranslateMode", null));
        Dart.pass(100);
        assertTrue(got("onTranslateMode {\"mode\":0"));
        assertFalse(buds.sendAudio(4, new byte[]{1}));
    }

    @Test
    public void opusTranslationDecodesPacketsAndReportsBadOnes() throws Exception {
        connect();
        call("initTranslate", null);
        call("enterTranslateMode", Map.of("mode", 2, "audioType", 2));
        Dart.pass(100);
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        short[] tone = new short[320];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * Math.PI / 8));
        byte[] packet = new byte[200];
        int length = encoder.encode(tone, 0, tone.length, packet, 0, packet.length);
        assertTrue(buds.sendAudio(1, java.util.Arrays.copyOf(packet, length)));
        assertTrue(buds.sendAudio(1, new byte[]{(byte) 0xff}));
        Dart.pass(100);
        String data = dart.received.stream().filter(l -> l.contains("onTranslateData")).findFirst().orElseThrow();
        assertEquals(640, data.substring(data.indexOf('[') + 1, data.indexOf(']')).split(",").length);
        assertTrue(got("onTranslateError {\"code\":1,\"message\":\"An error occurred during decoding: corrupted stream\""));
        assertEquals(0, call("sendTranslateData", Map.of("audio", new byte[]{1, 2, 3}, "audioType", 2)));
        assertArrayEquals(new byte[]{1, 2, 3}, buds.played.get(0).getAudioData());
        call("enterTranslateMode", Map.of("mode", 1, "audioType", 4));
        Dart.pass(100);
        assertTrue(got("onTranslateMode {\"mode\":0"));
        assertTrue(got("onTranslateMode {\"mode\":1,\"audioType\":4"));
    }

    @Test
    public void translationCallsRefuseBeforeInitOrWithoutDevice() {
        assertEquals(-1, call("enterTranslateMode", Map.of("mode", 1)));
        assertEquals(-1, call("sendTranslateData", Map.of("audio", new byte[]{1}, "audioType", 4)));
        assertEquals(-1, call("exitTranslateMode", null));
        assertEquals(-1, call("initTranslate", null));
        assertEquals(-1, call("enterTranslateMode", Map.of("mode", 1)));
    }
}
