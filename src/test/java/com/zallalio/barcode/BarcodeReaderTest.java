/*
 * Starts the barcode reader service on a background HandlerThread, registers its binder under
 * "bcr" with Robolectric's service manager, then drives it through the BCRManager client.
 * startService runs before every test and blocks until BCRFactory.makeDefault has returned. The
 * decode tests hand raw records to ScanEngine and read the text and encoding from the
 * "android.intent.action.bcr.newdata" broadcast. The remaining tests check that settings read back
 * and survive a backup file, and that key injection is refused.
 */
package com.zallalio.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The "bcr" service as a system process starts it (BCRFactory.makeDefault on its own looper
 * thread), used through BCRManager, the way the README's example does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalServerSocketShadow.class)
public class BarcodeReaderTest {
    /**
     * Shared by startService and broadcast; receivers are registered on it.
     */
    Application app;
    BCRManager bcr;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // makeDefault runs on this thread's looper, not the main one. The latch makes setup wait
        // for it, and the 10-second await fails setup instead of going on without a service.
        HandlerThread thread = new HandlerThread("bcr");
        thread.start();
        CountDownLatch made = new CountDownLatch(1);
        new Handler(thread.getLooper()).post(() -> {
            BCRFactory.makeDefault(app);
            made.countDown();
        });
        assertTrue(made.await(10, TimeUnit.SECONDS));
        // the service manager learns of the published "bcr" service
        ShadowServiceManager.addBinderService("bcr", IBarcodeReader.class,
                ReflectionHelpers.getStaticField(BCRInterfaceManager.class, "sInstance"));
        // Fetched only after addBinderService, so the "bcr" binder is already registered when the
        // manager is obtained.
        bcr = BCRManager.getDefault();
    }

    @Test
    public void rawRecordWithEciSegmentDecodesToItsText() throws Exception {
        // The record is an ASCII header followed by UTF-8 bytes. The test expects "ABGrüße" as the
        // text and "UTF-8;UTF8" as the reported encoding.
        Intent received = broadcast(raw("Q:000012:AB\\000026".getBytes(StandardCharsets.US_ASCII), "Grüße".getBytes(StandardCharsets.UTF_8)));
        assertEquals("ABGrüße", received.getStringExtra("com.zallalio.barcode.string"));
        assertEquals("UTF-8;UTF8", received.getStringExtra("com.zallalio.barcode.encoding"));
    }

    @Test
    public void eachSegmentIsDecodedInItsOwnCharset() throws Exception {
        // The header itself ends in UTF-8 text, and the second segment is ISO-8859-1. Decoding the
        // whole record in a single charset would garble either "Größe" or "café", so the assertion
        // fails.
        byte[] header = raw("Q:000012:".getBytes(StandardCharsets.US_ASCII), "Größe ".getBytes(StandardCharsets.UTF_8));
        Intent received = broadcast(raw(header, "\\000003café".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("Größe café", received.getStringExtra("com.zallalio.barcode.string"));
    }

    /**
     * Joins header then text. For example, a 3-byte header and a 2-byte text give 5 bytes, with
     * the text starting at index 3.
     */
    private static byte[] raw(byte[] header, byte[] text) {
        byte[] raw = new byte[header.length + text.length];
        System.arraycopy(header, 0, raw, 0, header.length);
        System.arraycopy(text, 0, raw, header.length, text.length);
        return raw;
    }

    /** The engine decodes the raw record; the broadcast the service sends for it. */
    private Intent broadcast(byte[] raw) throws Exception {
        bcr.BCREnable();
        final Intent[] received = new Intent[1];
        final CountDownLatch newData = new CountDownLatch(1);
        // Registered before decode runs, so a broadcast sent right away is not missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
                newData.countDown();
            }
        }, new IntentFilter("android.intent.action.bcr.newdata"));
        ScanEngine.get().decode(raw);
        // Polls at most 100 rounds and stops once the latch reaches zero. Each round advances the
        // main looper by 50 ms, which delivers queued broadcasts, then sleeps 20 ms so the
        // service's thread can post.
        for (int i = 0; i < 100 && newData.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Null if nothing arrived in time, so the callers' assertions then fail.
        return received[0];
    }

    @Test
    public void configSetComesBackAndSurvivesBackupAndLoad() throws Exception {
        bcr.BCREnable();
        // The assertions treat 0 as success for each setter.
        assertEquals(0, bcr.BCRSetAngle(1));
        CODE39_Option code39 = new CODE39_Option();
        code39.CODE39_CD_Check = 2;
        assertEquals(0, bcr.BCRSetCODE39Options(code39));
        assertEquals(1, bcr.BCRGetConfig().mAngle);
        assertEquals(2, bcr.BCRGetCODE39Options().CODE39_CD_Check);
        // ScanEngine records the commands it was sent, so this checks that the angle setting
        // reached the engine.
        assertTrue(ScanEngine.get().commands().contains("CMD_ANGLE:1"));

        File backup = new File(app.getFilesDir(), "backup.xml");
        assertTrue(bcr.BCRBackupSettings(backup.getPath()));
        BCRConfig loaded = new BCRConfig();
        // A fresh BCRConfig, so every value checked here comes only from the backup file.
        assertTrue(loaded.loadBCRConfig(backup.getPath()));
        assertEquals(1, loaded.mAngle);
        assertEquals(2, loaded.mCODE39Option.CODE39_CD_Check);
        // Compares the arrays element by element, not by reference.
        assertArrayEquals(bcr.BCRGetConfig().mReadableCode, loaded.mReadableCode);
    }

    @Test
    public void keysAreTypedOnlyForACallerAllowedToInjectThem() throws Exception {
        bcr.BCREnable();
        // The call must throw SecurityException. If it returns normally, fail ends the test as
        // failed.
        try {
            bcr.BCRSimulateKeycode("A1".getBytes(StandardCharsets.US_ASCII));
            fail("an app without INJECT_EVENTS typed keys");
        } catch (SecurityException expected) {
        }
    }
}
