/*
 * Stand-in for Trimble's RFID SDK of the Juno T41 (a device vendor's code that no registry serves).
 * Like the real service it reports by broadcast: scanning started and stopped, and each tag
 * scanned while scanning, which a test or run puts in the field with RfidManager.putTagInField.
 */
package com.trimble.mcs.rfid.v1;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RfidManager {
    private static Context context;
    private static RfidParameters parameters = new RfidParameters();
    private static final RfidInfo info = new RfidInfo(100, 300);
    private static final List<String> field = new ArrayList<>();
    private static boolean scanning;

    public static synchronized void init(Context ctx, int version, final RfidStatusCallback callback) throws RfidException {
        if (ctx == null) {
            throw new RfidException("no context");
        }
        context = ctx;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAPIReady();
            }
        });
    }

    public static synchronized void deinit() throws RfidException {
        scanning = false;
        context = null;
    }

    public static synchronized RfidParameters getParameters() throws RfidException {
        checkReady();
        RfidParameters copy = new RfidParameters();
        copy.setReadPower(parameters.getReadPower());
        return copy;
    }

    public static synchronized void setParameters(RfidParameters params) throws RfidException {
        checkReady();
        int power = Math.max(info.getPowerMin(), Math.min(info.getPowerMax(), params.getReadPower()));
        parameters.setReadPower(power);
    }

    public static synchronized RfidInfo getInfo() throws RfidException {
        checkReady();
        return info;
    }

    public static void startScan() throws RfidException {
        List<String> tags;
        synchronized (RfidManager.class) {
            checkReady();
            scanning = true;
            tags = new ArrayList<>(field);
        }
        send(new Intent("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION"));
        for (String id : tags) {
            tagScanned(id);
        }
    }

    public static void stopScan() throws RfidException {
        synchronized (RfidManager.class) {
            checkReady();
            scanning = false;
        }
        send(new Intent("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION"));
    }

    /** The device side: a tag comes into the reader's field. */
    public static void putTagInField(String id) {
        boolean report;
        synchronized (RfidManager.class) {
            field.add(id);
            report = scanning;
        }
        if (report) {
            tagScanned(id);
        }
    }

    private static void tagScanned(String id) {
        send(new Intent("com.sdgsystems.android.rfid.RFID_TAG_SCANNED").putExtra("com.sdgsystems.android.rfid.FIELD_ID", id));
    }

    private static void send(Intent intent) {
        Context ctx = context;
        if (ctx != null) {
            ctx.sendBroadcast(intent);
        }
    }

    private static void checkReady() throws RfidException {
        if (context == null) {
            throw new RfidException("RFID API not initialized");
        }
    }
}
