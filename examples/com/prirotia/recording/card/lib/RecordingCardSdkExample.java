// Example: the recording card SDK's jobs that need no connected card (run under Robolectric; see README).
//   -Dexec.args="<firmware file> <target version> <http port> <hotspot socket port>"
// Prepares the firmware from the file, serves it with OtaSingleFileHttpServer on 127.0.0.1:<http port> and prepares
// it again from that URL, tries the hotspot socket on 127.0.0.1:<hotspot socket port> (no card opened a hotspot, so
// the SDK refuses), closes it, and prints the OTA session state before and after cleanupOtaSession.
package com.prirotia.recording.card.lib;

import com.prirotia.recording.card.lib.callback.OtaFirmwarePrepareCallback;
import com.prirotia.recording.card.lib.callback.WifiSocketCloseCallback;
import com.prirotia.recording.card.lib.callback.WifiSocketConnectCallback;
import com.prirotia.recording.card.lib.core.RealBleRecordingCardConnector;
import com.prirotia.recording.card.lib.model.OtaFirmwarePrepareResult;
import com.prirotia.recording.card.lib.model.RecordingCardConfig;
import com.prirotia.recording.card.lib.protocol.OtaSingleFileHttpServer;

import io.flutter.dart.Dart;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingCardSdkExample {
    public static void main(String[] args) {
        // The test method takes no parameters, so the arguments reach it as one newline-joined
        // system property. The exit code is 0 whatever the outcome.
        System.setProperty("example.args", String.join("\n", args));
        for (Failure failure : new JUnitCore().run(RecordingCardSdkExample.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    /**
     * One factory serves both prepare calls, and each line is tagged with the job name so the two
     * can be told apart. onFailure prints only getMessage, which can be null.
     */
    private static OtaFirmwarePrepareCallback printing(String job) {
        return new OtaFirmwarePrepareCallback() {
            @Override
            public void onSuccess(OtaFirmwarePrepareResult result) {
                System.out.println(job + ": " + result.getFileName() + " " + result.getTotalBytes() + " bytes, version " + result.getTargetVersion());
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println(job + " failed: " + throwable.getMessage());
            }
        };
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        File firmware = new File(args[0]);
        RecordingCardSdk sdk = RecordingCardSdk.INSTANCE;
        System.out.println("initialize: " + sdk.initialize(RuntimeEnvironment.getApplication(), new RecordingCardConfig(), new RealBleRecordingCardConnector()));
        // The firmware's length on disk is passed as the expected size and args[1] as the target
        // version, the same values as in the URL prepare below.
        sdk.prepareOtaFirmware(firmware, args[1], firmware.length(), printing("prepareOtaFirmware"));

        OtaSingleFileHttpServer server = new OtaSingleFileHttpServer(Integer.parseInt(args[2]), firmware);
        server.start(5000, false);
        // The URL takes its port from getListeningPort rather than from args[2], so it names the
        // port the server reports.
        String url = "http://127.0.0.1:" + server.getListeningPort() + "/" + firmware.getName();
        System.out.println("OtaSingleFileHttpServer: " + url);
        sdk.prepareOtaFirmwareFromUrl(url, "fetched-" + firmware.getName(), args[1], firmware.length(), 5000L, printing("prepareOtaFirmwareFromUrl"));
        // Dart.pass(1000) runs while the server is still up; the server is stopped only after
        // that.
        Dart.pass(1000);
        server.stop();

        // args[3] is parsed as the port, and a non-numeric value throws NumberFormatException
        // before any connect. Unlike printing, onFailure here prints the whole throwable, class
        // name included.
        sdk.connectHotspotSocket("127.0.0.1", Integer.parseInt(args[3]), 1000L, new WifiSocketConnectCallback() {
            @Override
            public void onSuccess(String host, int port) {
                System.out.println("connectHotspotSocket: " + host + ":" + port);
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println("connectHotspotSocket failed: " + throwable);
            }
        });
        Dart.pass(1500);
        // The session state is printed here and again after cleanupOtaSession, so the two lines
        // show what the cleanup changed.
        System.out.println("otaSessionState: " + sdk.getOtaSessionState());
        // close is called whether or not the connect succeeded.
        sdk.closeHotspotSocket(new WifiSocketCloseCallback() {
            @Override
            public void onSuccess() {
                System.out.println("closeHotspotSocket: closed");
            }

            @Override
            public void onFailure(Throwable throwable) {
                System.out.println("closeHotspotSocket failed: " + throwable);
            }
        });
        Dart.pass(300);
        sdk.cleanupOtaSession();
        System.out.println("after cleanupOtaSession: " + sdk.getOtaSessionState());
        // release comes last, after the session cleanup.
        sdk.release();
    }
}
