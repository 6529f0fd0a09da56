/*
 * Builds the barcode-reader singletons once per process, in order: it claims a local socket name
 * as a process-wide lock, initializes the platform, creates the command object, publishes the
 * binder service and attaches the broadcasting tracker. makeDefault must run on a thread with a
 * Looper, and getDefault must later be called from that same Looper thread. A second makeDefault
 * call returns early without redoing any step.
 */
package com.zallalio.barcode;

import android.content.Context;
import android.net.LocalServerSocket;
import android.os.Looper;

import java.io.IOException;

public class BCRFactory {
    static final String LOG_TAG = "BCRFactory";

    /**
     * With the counter checked after incrementing, a name that stays taken gives four attempts
     * separated by three 2000 ms sleeps, about 6 s, before giving up.
     */
    static final int SOCKET_OPEN_MAX_RETRY = 3;
    static final int SOCKET_OPEN_RETRY_MILLIS = 2 * 1000;

    //***** Class Variables
    protected static Looper sLooper;
    protected static Context sContext;

    protected static BCRBaseCommands sCommandsInterface = null;
    protected static BCRTracker sTracker = null;
    protected static boolean sMadeDefaults = false;

    public static void makeDefault(Context context) {
        synchronized (BCRFactory.class) {
            if (sMadeDefaults) {
                return;
            }

            // Stored so getDefault can insist on being called from this same Looper; handlers
            // created below also bind to it.
            sLooper = Looper.myLooper();
            sContext = context;

            if (sLooper == null) {
                throw new RuntimeException(
                        "BCRFactory.makeDefault must be called from Looper thread");
            }

            int retryCount = 0;

            // Binding the socket name fails while another holder owns it, so success means this
            // process now holds the lock. Trace: failures at counts 1, 2 and 3 sleep, and a
            // failure at count 4 throws.
            for (; ; ) {
                boolean hasException = false;

                retryCount++;

                try {
                    // use UNIX domain socket to
                    // prevent subsequent initialization
                    new LocalServerSocket("com.zallalio.barcode");
                } catch (IOException ex) {
                    hasException = true;
                }

                if (!hasException) {
                    break;
                } else if (retryCount > SOCKET_OPEN_MAX_RETRY) {
                    throw new RuntimeException("BCRFactory probably already running");
                } else {
                    try {
                        Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
                    } catch (InterruptedException er) {
                    }
                }
            }

            // The platform must be initialized before the interface manager, because that manager
            // connects its config channel to the platform's messenger.
            BCRPlatform platform = BCRPlatform.create(context);
            platform.init();

            sCommandsInterface = new BCR(sContext);

            // Create interface managers that service AIDL requests
            BCRInterfaceManager.init(sCommandsInterface, platform);

            // Created last so its registrations attach to the finished command object; registering
            // fires an immediate state-changed event.
            sTracker = new BCRTracker(sCommandsInterface);

            sMadeDefaults = true;
        }
    }

    /**
     * Return the default BCRBase singleton instance.
     * You must have already called {@link #makeDefault(Context)}.
     */
    public static BCRBaseCommands getDefault() {
        // Comparing against the stored Looper also fails on any other thread, not just threads
        // without a Looper.
        if (sLooper != Looper.myLooper()) {
            throw new RuntimeException(
                    "BCRFactory.getDefault must be called from Looper thread");
        }

        if (!sMadeDefaults) {
            throw new IllegalStateException("Default bcr haven't been made yet!");
        }

        return sCommandsInterface;
    }
}
