/*
 * Stand-in for the barcode scan engine, the device that BCR drives (the engine's own code and
 * command set can't be had). It takes the driver's commands while powered, keeps them in order for
 * a test or run to read, and hands a raw record that the test or run plays (decode) to the driver.
 */
package com.zallalio.barcode;

import java.util.ArrayList;
import java.util.List;

public class ScanEngine {
    public interface Listener {
        void onDecoded(byte[] rawRecord);
    }

    private static final ScanEngine sEngine = new ScanEngine();
    private final List<String> mCommands = new ArrayList<>();
    private boolean mPowered;
    private Listener mListener;

    public static ScanEngine get() {
        return sEngine;
    }

    synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    synchronized void power(boolean on) {
        mPowered = on;
    }

    /** @return whether the engine took the command (it takes none while off) */
    synchronized boolean send(String command) {
        if (mPowered) {
            mCommands.add(command);
        }
        return mPowered;
    }

    String firmwareVersion() {
        return "scan engine stand-in";
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(mCommands);
    }

    /** The engine decoded a barcode: its raw record goes to the driver while powered. */
    public void decode(byte[] rawRecord) {
        Listener listener;
        synchronized (this) {
            listener = mPowered ? mListener : null;
        }
        if (listener != null) {
            listener.onDecoded(rawRecord);
        }
    }
}
