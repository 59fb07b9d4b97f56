/*
 * Covers the SEManager singleton and the AudioProcessJni helpers against ShadowSEEngine, whose
 * static fields record what the engine received. setUp resets those fields before each test. The
 * tests check that init runs on a worker thread and that calls made while it is busy are held
 * back. They also check how writeAudio and writeAudioAndRef frame bytes for the engine, the
 * version and MD5 helpers, and the gain control and noise suppression routines.
 */
package com.iflytek.iflymeeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import com.iflytek.shadows.ShadowSEEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SEManagerTest {
    /**
     * One shared singleton across tests, so engine state depends on ShadowSEEngine.reset in setUp.
     */
    private final SEManager se = SEManager.getInstance();

    @Before
    public void setUp() {
        ShadowSEEngine.reset();
    }

    @Test
    public void initIsRefusedOnItsWorkerThreadOnceAndHoldsOffASecondInitAndUninit() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Sets the device id whose MD5 init is expected to pass to the engine as androidId.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        List<String> results = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        Thread[] worker = new Thread[1];
        // The first callback records its thread and blocks on the latch. This keeps the worker
        // busy while the second init and the uninit are issued.
        se.init(ctx, "app1", "key1", ret -> {
            worker[0] = Thread.currentThread();
            results.add("first " + ret);
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        se.init(ctx, "app2", "key2", ret -> results.add("second " + ret));
        se.uninit();
        while (worker[0] == null) Thread.sleep(5);
        // No destroy may happen while the first init's callback is still blocked.
        assertEquals(0, ShadowSEEngine.destroyed);
        release.countDown();
        worker[0].join();
        // Across both uninit calls, exactly one destroy is counted once the worker has finished.
        se.uninit();

        // Only the first init reports a result; the second init's callback never runs.
        assertEquals(List.of("first " + ShadowSEEngine.REFUSED), results);
        assertEquals(1, ShadowSEEngine.destroyed);
        assertEquals("app1 key1 " + ctx.getFilesDir().getAbsolutePath(),
                ShadowSEEngine.appId + " " + ShadowSEEngine.key + " " + ShadowSEEngine.path);
        assertEquals(SEManager.getStrMD5("a1b2c3"), ShadowSEEngine.androidId);
        // The engine must be created off the test thread.
        assertNotEquals(Thread.currentThread().getName(), ShadowSEEngine.createThread);
    }

    @Test
    public void writeAudioPadsFourByteFramesAndDropsTheRemainderWhileWriteAudioAndRefPassesDataAsIs() {
        // The engine stand-in keeps the first 16-bit channel of each 6-byte frame.
        assertArrayEquals(new byte[] {1, 2, 5, 6}, se.writeAudio(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}));
        // Three bytes make no full four-byte frame, so the output is empty rather than null; null
        // input gives null.
        assertArrayEquals(new byte[0], se.writeAudio(new byte[3]));
        assertNull(se.writeAudio(null));
        // Twelve bytes are already two six-byte frames. The engine keeps bytes 1,2 of the first
        // frame and 7,8 of the second.
        assertArrayEquals(new byte[] {1, 2, 7, 8}, se.writeAudioAndRef(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}));
    }

    @Test
    public void versionAndMd5() {
        assertEquals("1.0.e743c59", se.getVersion());
        // Uppercase hex MD5; empty and null input both give an empty string rather than a hash.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", SEManager.getStrMD5("abc"));
        assertEquals("", SEManager.getStrMD5(""));
        assertEquals("", SEManager.getStrMD5(null));
    }

    @Test
    public void agcRaisesThePeakToTheTargetAndNoiseSuppressionGatesQuietSamples() {
        byte[] out = new byte[6];
        AudioProcessJni.AgcInit(0, 6);
        // Both samples are scaled by the same factor, 16422/2000 = 8.211. So 1000 becomes 8211 and
        // the -2000 peak becomes -16422, while zero stays zero.
        assertEquals(0, AudioProcessJni.AgcFun(pcm(1000, -2000, 0), out, 6));
        AudioProcessJni.AgcFree();
        assertArrayEquals(pcm(8211, -16422, 0), out);
        // After AgcFree, a call with a 2-byte length returns -1.
        assertEquals(-1, AudioProcessJni.AgcFun(pcm(1000), out, 2));

        AudioProcessJni.initiateNSInstance(16000, 0);
        assertEquals(0, AudioProcessJni.processNS(pcm(100, -1000, 300), out));
        AudioProcessJni.destoryNS();
        // 100 and 300 are gated to zero, while -1000 passes unchanged.
        assertArrayEquals(pcm(0, -1000, 0), out);
        assertEquals(-1, AudioProcessJni.processNS(pcm(100), out));
    }

    /**
     * Packs 16-bit samples little-endian, low byte first; for example, -2000 becomes 0x30, 0xF8.
     */
    private static byte[] pcm(int... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }
}
