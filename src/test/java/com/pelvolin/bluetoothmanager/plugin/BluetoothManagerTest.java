package com.pelvolin.bluetoothmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jieli.bluetooth.impl.Earphone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import io.flutter.dart.Dart;
import io.flutter.dart.EarphoneHost;

/** The "bluetooth_manager" channel against stand-in earphones in range. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private Earphone buds;
    private Dart dart;

    @Before
    public void setUp() {
        Earphone.reset();
        buds = EarphoneHost.putInRange(MAC, "Buds");
        dart = new Dart();
    }

    private Object call(String method, Object arguments) {
        return dart.call("bluetooth_manager", method, arguments).value(3000);
    }

    private Object callError(String method, Object arguments) {
        return ((List<?>) dart.call("bluetooth_manager", method, arguments).await(3000)).get(1);
    }

    private void connect(String mac) {
        assertEquals(0, call("connectDevice", Map.of("address", mac)));
        Dart.pass(500);
    }

    private boolean got(String text) {
        for (String line : dart.received) if (line.contains(text)) return true;
        return false;
    }

    @Test
    public void initConfigureLogAndVersion() {
        assertEquals("ASYNC_ERROR", callError("getUsingDevice", null));
        assertEquals(0, call("init", null));
        assertEquals(0, call("init", null));
        assertEquals(0, call("configureMixedRcsp", null));
        assertEquals(0, call("setLog", Map.of("log", true)));
        assertTrue(((String) call("getPlatformVersion", null)).startsWith("Android "));
    }

    @Test
    public void scanReportsEarphonesAndReconnectsHistory() {
        call("init", null);
        assertEquals(0, call("startScan", Map.of("time", 1000)));
        Dart.pass(100);
        assertTrue(got("discoveryDevices {\"connected\":false,\"rssi\":-60,\"address\":\"" + MAC + "\",\"name\":\"Buds\"}"));
        assertFalse(got("onConnection"));
        assertEquals(0, call("stopScan", null));
        connect(MAC);
        assertEquals(0, call("disconnectDevice", Map.of("name", "Buds", "address", MAC)));
        Dart.pass(100);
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
        assertEquals(0, call("reconnect", Map.of("address", MAC2)));
        Dart.pass(500);
        assertEquals(Map.of("name", "Pods", "address", MAC2), call("getUsingDevice", null));
        assertEquals(3, ((List<?>) call("getConnectedDevice", null)).size());
        assertEquals(0, call("switchConnectedDevice", Map.of("name", "Buds", "address", MAC)));
        assertEquals(Map.of("name", "Buds", "address", MAC), call("getUsingDevice", null));
        assertEquals(0, call("disconnectDevice", Map.of("name", "Buds", "address", MAC)));
        Dart.pass(100);
        assertTrue(got("onConnection {\"connect_status\":0"));
        assertEquals(MAC2, ((Map<?, ?>) call("getUsingDevice", null)).get("address"));
    }

    @Test
    public void connectionCallsRefuseMissingOrUnknownDevices() {
        call("init", null);
        assertEquals(-1, call("connectDevice", Map.of("deviceType", 1)));
        assertEquals(-1, call("reconnect", Map.of("address", "")));
        assertEquals(-1, call("connectDevice", Map.of("address", "not-a-mac")));
        assertEquals(-1, call("disconnectDevice", Map.of("name", "Buds", "address", MAC)));
        assertEquals(-1, call("switchConnectedDevice", Map.of("name", "Pods", "address", MAC2)));
        assertEquals(Map.of("name", "", "address", ""), call("getUsingDevice", null));
    }

    @Test
    public void historyListsRemovesAndClears() {
        call("init", null);
        connect(MAC);
        assertEquals(List.of(Map.of("name", "Buds", "address", MAC, "connected", true)), call("getHistoryDevice", null));
        assertEquals(0, call("removeHistoryDevice", Map.of("name", "Buds", "address", MAC)));
        assertEquals(List.of(), call("getHistoryDevice", null));
        call("disconnectDevice", Map.of("name", "Buds", "address", MAC));
        Dart.pass(100);
        connect(MAC);
        assertEquals(0, call("clearHistoryDeviceRecord", null));
        assertEquals(List.of(), call("getHistoryDevice", null));
    }

    @Test
    public void deviceInfoOfTheDeviceInUse() {
        call("init", null);
        assertEquals("ASYNC_ERROR", callError("getDeviceInfo", null));
        buds.volume = 5;
        connect(MAC);
        Map<?, ?> info = (Map<?, ?>) call("getDeviceInfo", null);
        assertEquals("aabbccddee01", info.get("edrAddr"));
        assertEquals("Buds", info.get("name"));
        assertEquals(5, info.get("volume"));
        assertEquals(1, info.get("edrStatus"));
    }

    @Test
    public void voiceModeIsSetNotifiedAndReadBack() {
        call("init", null);
        Map<String, Integer> mode = Map.of("mode", 2, "leftMax", 10, "leftCurVal", 3, "rightMax", 12, "rightCurVal", 4);
        assertEquals(-1, call("setVoiceMode", mode));
        connect(MAC);
        assertEquals(0, call("setVoiceMode", mode));
        Dart.pass(100);
        assertTrue(got("voiceModeInfo {\"mode\":2,\"leftMax\":10,\"leftCurVal\":3,\"rightCurVal\":4,\"rightMax\":12}"));
        assertEquals(mode, call("getVoiceMode", null));
    }

    @Test
    public void keySettingsAndWorkModeShowInAdvInfo() {
        call("init", null);
        connect(MAC);
        assertEquals(0, call("configureKeySetting", List.of(Map.of("keyNum", 1, "action", 2, "function", 3))));
        assertEquals(0, call("configureKeySetting", "not a list"));
        assertEquals(0, call("setWorkMode", 1));
        dart.received.clear();
        assertEquals(0, call("getAdvInfo", null));
        Dart.pass(100);
        assertTrue(got("\"keySettingsList\":[{\"function\":3,\"keyNum\":1,\"action\":2}]"));
        assertTrue(got("\"workModel\":2"));
    }

    @Test
    public void eqIsReadAndConfiguredFromJson() {
        call("init", null);
        connect(MAC);
        assertEquals(0, call("getEqInfo", null));
        Dart.pass(100);
        assertTrue(got("\"eqInfo\":{\"mode\":0"));
        dart.received.clear();
        assertEquals(0, call("configureEqInfo", "{\"mode\":3,\"value\":[1,-2,200],\"freqs\":[100,1000,8000]}"));
        Dart.pass(100);
        assertTrue(got("\"freqs\":[100,1000,8000],\"dynamic\":false,\"value\":{\"$bytes\":\"01fec8\"}"));
        dart.received.clear();
        assertEquals(0, call("configureEqInfo", "not json"));
        Dart.pass(100);
        assertFalse(got("onEqChange"));
        assertEquals(3, buds.eqInfo.getMode());
    }

    @Test
    public void customCommandsReachTheEarphone() {
        call("init", null);
        assertEquals(-1, call("sendCustomCmd", Map.of("customCmdText", "hi")));
        connect(MAC);
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdBytes", new byte[]{1, 2})));
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdBytes", List.of(255, 256, -1))));
        assertEquals(0, call("sendCustomCmd", Map.of("customCmdText", "hi")));
        assertEquals(-1, call("sendCustomCmd", Map.of()));
        assertEquals("[[1, 2], [-1, 0, -1], [104, 105]]", buds.received.stream().map(java.util.Arrays::toString).toList().toString());
    }

    @Test
    public void deviceFramesBecomeEvents() {
        call("init", null);
        connect(MAC);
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
        assertEquals(1, dart.received.stream().filter(l -> l.contains("onCustomBarrage {")).count());
        assertTrue(got("onTranslateMode {\"mode\":\"3\""));
        assertTrue(got("onTranslateMode {\"mode\":\"100\""));
        assertTrue(got("\"leftDeviceQuantity\":40"));
        assertTrue(got("\"chargingBinQuantity\":60"));
        assertFalse(buds.advBroadcast);
    }

    @Test
    public void alarmBellIsAuditionedAndStopped() {
        call("init", null);
        assertEquals(0, call("auditionAlarmBell", null));
        assertEquals(-1, call("stopPlayAlarmBell", null));
        connect(MAC);
        assertEquals(0, call("auditionAlarmBell", null));
        Dart.pass(100);
        assertEquals("Bell 1", buds.playingBell.getName());
        assertEquals(0, call("stopPlayAlarmBell", null));
        assertNull(buds.playingBell);
        assertEquals(-1, call("stopPlayAlarmBell", null));
    }
}
