// Example: SEManager on the stand-in engine (run under Robolectric; see README).
//   -Dexec.args="<appId> <key> <pcm file>"
// Runs init (the licence check refuses), then processes the file (16-bit PCM) through writeAudio, writeAudioAndRef
// and AudioProcessJni's AGC and noise suppression, printing the sizes in and out.
package com.iflytek.iflymeeting;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SEManagerExample {
    /**
     * The test method takes no parameters, so main hands it the arguments as one newline-joined
     * system property. Each failure's trace goes to standard error, and the process exits with 0
     * whether or not the run failed.
     */
    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        for (Failure failure : new JUnitCore().run(SEManagerExample.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        // Splitting on newlines undoes the join in main, so args[0] is the appId, args[1] the key
        // and args[2] the PCM path.
        String[] args = System.getProperty("example.args").split("\n");
        Context ctx = RuntimeEnvironment.getApplication();
        SEManager se = SEManager.getInstance();
        System.out.println("version " + se.getVersion() + ", MD5 of appId " + SEManager.getStrMD5(args[0]));
        // init answers through a callback, so the latch holds the run until that callback has
        // counted down once. await has no timeout, so a callback that never comes blocks here.
        CountDownLatch done = new CountDownLatch(1);
        se.init(ctx, args[0], args[1], ret -> {
            System.out.println("init: authorisation result " + ret + (ret == 0 ? "" : " (refused)"));
            done.countDown();
        });
        done.await();
        se.uninit();

        byte[] pcm = Files.readAllBytes(Paths.get(args[2]));
        System.out.println("writeAudio: in " + pcm.length + " bytes, out " + se.writeAudio(pcm).length + " bytes");
        System.out.println("writeAudioAndRef: in " + pcm.length + " bytes, out " + se.writeAudioAndRef(pcm).length + " bytes");
        // One output buffer the size of the input serves both AGC and noise suppression, so the
        // printed out size always equals the in size. The change shows only in the peak and silent
        // counts.
        byte[] out = new byte[pcm.length];
        AudioProcessJni.AgcInit(0, 3);
        System.out.println("AgcFun: " + AudioProcessJni.AgcFun(pcm, out, pcm.length) + ", in " + pcm.length + " bytes, out " + out.length + " bytes, peak " + peak(pcm) + " -> " + peak(out));
        AudioProcessJni.AgcFree();
        AudioProcessJni.initiateNSInstance(16000, 1);
        System.out.println("processNS: " + AudioProcessJni.processNS(pcm, out) + ", in " + pcm.length + " bytes, out " + out.length + " bytes, silent samples " + silent(pcm) + " -> " + silent(out));
        AudioProcessJni.destoryNS();
    }

    /**
     * Reads little-endian signed 16-bit samples: the low byte is masked to 0..255 and the high
     * byte keeps its sign when shifted. For example, bytes 0x00, 0x80 give -32768, whose absolute
     * value 32768 still fits the int. A trailing odd byte is skipped, and an empty buffer gives 0.
     */
    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        return peak;
    }

    /**
     * Counts samples whose two bytes are both zero, pairing the bytes as peak does.
     */
    private static int silent(byte[] pcm) {
        int n = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) if (pcm[i] == 0 && pcm[i + 1] == 0) n++;
        return n;
    }
}
