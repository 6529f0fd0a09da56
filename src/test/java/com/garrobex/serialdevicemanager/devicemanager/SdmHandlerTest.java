package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import org.robolectric.Robolectric;

import com.ftdi.j2xx.D2xxManager;
import com.garrobex.siousblib.SioUSBUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SdmHandlerTest extends SdmTestBase {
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

    @Test
    public void usbSerialDeviceDeliversBytes() throws Exception {
        start();
        String path = "/dev/bus/usb/001/002";
        UsbDevice usb = new UsbDevice.Builder(path, 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART", "1.0",
                new UsbConfiguration[0], "A1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(usb, true);
        String address = SioUSBUtils.getUSBDeviceAddress(usb);
        // as the device list hands a picked USB device on: its path as the BLE name
        assertEquals(0, sdm.connectDisconnect(address, "USB scanner", 1, 4, path, -1, false, false));
        settle(300);
        // UsbManager answers the permission request with this broadcast
        activity.sendBroadcast(new Intent("com.garrobex.siousblib.USB_PERMISSION").putExtra("device", usb).putExtra("permission", true));
        await("status " + address + " 3");
        settle(1500);
        D2xxManager.getInstance(activity).openByUsbDevice(activity, usb).deviceSends("4711\r".getBytes());
        await("data " + address + " 4711");
    }

    static final String BLE = "00:11:22:AA:BB:CC";

    /** Connects a BLE device with the service and its notifying characteristic, then notifies the value. */
    void notifyBle(String name, String service, String characteristic, byte[] value) {
        start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE);
        shadowOf(device).setName(name);
        assertEquals(0, sdm.connect(BLE, name, BluetoothDevice.DEVICE_TYPE_LE));
        settle(300);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), 0);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(characteristic), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(BLE);
        await("status " + BLE + " 3");
        settle(1500);
        BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString(service)).getCharacteristic(UUID.fromString(characteristic));
        ch.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    @Test
    public void bleDeviceDeliversNotifiedData() {
        notifyBle("BLE scanner", "46409be5-6967-4557-8e70-784e1e55263b", "720330f4-1db7-4fd7-ae5a-87e5bd942880", "98765\r".getBytes());
        await("data " + BLE + " 98765");
    }

    @Test
    public void distoDistanceArrivesOverBle() {
        byte[] metres = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(2.0f).array();
        notifyBle("DISTO D2 1234", "3ab10100-f831-4395-b29d-570977d5bf94", "3ab10101-f831-4395-b29d-570977d5bf94", metres);
        await("data " + BLE + " " + String.format("%.2f", 2.0f));
    }

    @Test
    public void textResultOfADriverArrives() throws Exception {
        start();
        scan(connectSpp("LaserChamp 1"), "\u00024006381333931A1B2");
        await("data " + SPP + " 4006381333931"); // without its ACK code
    }

    @Test
    public void aChunkThatADriverThrowsOnIsDroppedAndTheNextArrives() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("LaserChamp 1");
        scan(socket, "\u0002A"); // too short for its ACK code
        scan(socket, "\u00024006381333931A1B2");
        await("data " + SPP + " 4006381333931");
    }

    @Test
    public void tagPostedByItsDriverIsNotAlsoPostedEmpty() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("IP30-0001");
        for (int i = 0; i < 6; i++) scan(socket, "OK>\r\n"); // its setup's answers
        events.clear();
        scan(socket, "EVT:TAG HE20000000000000000000001\r\n");
        scan(socket, "EVT:TAG HE20000000000000000000002\r\n");
        settle(500);
        assertEquals(List.of("data " + SPP + " E20000000000000000000001", "data " + SPP + " E20000000000000000000002"), events);
    }

    @Test
    public void disconnectingLeavesTheLogOpen() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        StringBuilder scans = new StringBuilder();
        for (int i = 0; i < 300; i++) scans.append(i).append('\r');
        shadowOf(socket).getInputStreamFeeder().write(scans.toString().getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        Thread.sleep(30); // the link parses and logs them
        sdm.disconnect(SPP);
        settle(500);
        SdmHandler.gLogger.putt("after the disconnect\n");
        File log = new File(SdmHandler.gLogger.getFilename());
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("after the disconnect"));
    }

    @Test
    public void clippingRuleSetOnItsScreenClipsScans() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        ScanModificationSettingsActivitySDM screen = Robolectric.buildActivity(ScanModificationSettingsActivitySDM.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        ((CheckBoxPreference) fragment.findPreference("pref_clip_scan_data_btn")).setChecked(true);
        ((EditTextPreference) fragment.findPreference("clip_at_start_sdm")).setText("2");
        ((EditTextPreference) fragment.findPreference("clip_at_end_sdm")).setText("1");
        screen.onBackPressed();
        scan(socket, "AB1234Z");
        await("data " + SPP + " 1234");
    }

    /** Plays a UHF reader (idChamp-1128) answering the setup that the link sends it: switch user, single press. */
    private static void answerUhfSetup(BluetoothSocket socket) throws Exception {
        for (int i = 0; i < 2; i++) {
            settle(300);
            reply(socket, "OK:\r\n");
        }
        sent(socket);
    }

    /** What the link has sent the device since the last call. */
    private static String sent(BluetoothSocket socket) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void triggerKeySendsTheReadCommandToTheConnectedReader() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("idChamp-1128");
        answerUhfSetup(socket);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_enable_triggers_btn", true)
                .putString("pref_trigger_command_mode_key_sdm", "Volume down").commit();
        BixbyInterceptService service = Robolectric.setupService(BixbyInterceptService.class);
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        settle(300);
        assertEquals(".iv -x -ql all -qs s0 -o29\r\n", sent(socket)); // what sdm.sendScanCommand sends it, at the power set up
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_enable_triggers_btn", false).commit();
        service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        settle(300);
        assertEquals("", sent(socket));
    }

    @Test
    public void byteOrderChangedAloneIsKeptAndReachesTheReader() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("idChamp-1128");
        answerUhfSetup(socket);
        ScannerParams params = sdm.getScannerSettings(SPP);
        params.byteOrderPost = "Little-endian format";
        assertEquals(0, sdm.setScannerSettings(SPP, params));
        assertEquals("Little-endian format", sdm.getScannerSettings(SPP).byteOrderPost);
        answerUhfSetup(socket); // the new settings set the reader up again
        sdm.sendScanCommand(SPP);
        reply(socket, "EP: 3000E2000000000000000000A1B2\r\n");
        await("data " + SPP + " B2A1000000000000000000E20030"); // byte order reversed
    }

    @Test
    public void rawModeChangedAloneIsKeptAndReachesTheScanner() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        ScannerParams params = sdm.getScannerSettings(SPP);
        params.bRawMode = true;
        assertEquals(0, sdm.setScannerSettings(SPP, params));
        assertTrue(sdm.getScannerSettings(SPP).bRawMode);
        scan(socket, "AB12");
        await("data " + SPP + " AB12\r"); // as it came, with its end byte
    }
}
