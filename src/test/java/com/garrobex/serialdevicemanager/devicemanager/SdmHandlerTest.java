package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SdmHandlerTest extends SdmTestBase {
    static final String SPP = "00:11:22:33:44:55";

    /** Connects a classic scanner by address and returns the far end of its RFCOMM socket. */
    private BluetoothSocket connectSpp() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPP);
        shadowOf(device).setName("Barcode scanner");
        assertEquals(0, sdm.connect(SPP, "Barcode scanner", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        await("status " + SPP + " 3");
        settle(1500); // the scanner's setup follows a second after the link
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private static void scan(BluetoothSocket socket, String barcode) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write((barcode + "\r").getBytes());
        settle(600);
    }

    @Test
    public void sppScannerDeliversBarcodeDropsDuplicateAndWarnsUnlicensed() throws Exception {
        // the data filter screen's "see as new after" rule, at 60 seconds
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("filter_see_as_new_sdm", true).putInt("filter_see_as_new_value_sdm", 60).commit();
        start();
        BluetoothSocket socket = connectSpp();
        scan(socket, "0123456789");
        scan(socket, "0123456789");
        scan(socket, "555");
        scan(socket, "777");
        await("data " + SPP + " 777");
        List<String> data = new ArrayList<>();
        for (String e : events) if (e.startsWith("data")) data.add(e.substring(23));
        // a device that fails the genuine check gets every third scan replaced by the warning
        assertEquals(List.of("0123456789", "Unlicensed SerialDeviceManager", "777"), data);
    }

    @Test
    public void knownDeviceSurvivesRestart() throws Exception {
        start();
        connectSpp();
        sdm.deinit();
        settle(200);
        start();
        assertEquals(SPP, sdm.getKnownDeviceList().get(0).getDeviceAddr());
    }
}
