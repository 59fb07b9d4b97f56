/*
 * Exercises the log_collector method channel end to end: it starts collection, checks that app log
 * lines and uncaught crashes reach dated files under the app's external "logs" directory, then
 * stops collection. The crash handler the plugin installs must pass each exception on to the
 * handler that was the default before collectLog. stopCollect must put that handler back and stop
 * the logcat collector singleton.
 */
package com.example.log_collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import io.flutter.dart.Dart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The log_collector channel; logcat is the stand-in in stubs/bin, which the build puts on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorPluginTest {
    private final Dart dart = new Dart();

    /**
     * Invokes a no-argument method on the log_collector channel and returns its reply value.
     */
    private Object call(String method) {
        return dart.call("log_collector", method, null).value(100);
    }

    /** Waits up to 5 s for the file to hold the text. */
    private static boolean holds(File file, String text) throws Exception {
        // Polls up to 50 times, sleeping 100 ms after each failed check, so a file that never gets
        // the text costs about 5 seconds. A file that does not exist yet counts as a miss rather
        // than an error.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void collectLogWritesTheAppsLogAndCrashesUntilStopCollect() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion"));
        // Stands in for the previous default handler, so the test can see whether crashes are
        // passed on and whether stopCollect restores it.
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler system = (thread, e) -> passedOn.add(e);
        Thread.setDefaultUncaughtExceptionHandler(system);
        call("collectLog");
        File logs = RuntimeEnvironment.getApplication().getExternalFilesDir("logs");
        // File names carry the current date in yyyy-MM-dd form, built with the default locale.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        Log.i("LogCollectorPluginTest", "collected line");
        // The expected text uses logcat's brief "priority/tag: message" form for the Log.i call
        // above.
        assertTrue(holds(new File(logs, "logcat_log_" + date + ".log"), "I/LogCollectorPluginTest: collected line"));

        // The default handler is now the plugin's own. Calling it directly on a named thread
        // simulates a crash without killing the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        assertTrue(holds(new File(logs, "crash_" + date + ".log"), "Exception: java.lang.IllegalStateException\nMessage: boom"));
        // The crash must still reach the handler that was installed before collectLog.
        assertEquals("boom", passedOn.get(0).getMessage());

        call("stopCollect");
        assertEquals(system, Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(LogcatCollector.Companion.getInstance().isRunning());
        // Clears the global handler so later tests do not inherit the recording lambda.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
