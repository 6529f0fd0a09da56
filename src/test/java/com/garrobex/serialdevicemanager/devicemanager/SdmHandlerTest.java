package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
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

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import org.robolectric.Robolectric;

import com.ftdi.j2xx.D2xxManager;
import com.garrobex.siousblib.SioUSBUtils;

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

    @Test
    public void bleDeviceDeliversNotifiedData() {
        String ble = "00:11:22:AA:BB:CC";
        UUID service = UUID.fromString("46409be5-6967-4557-8e70-784e1e55263b");
        UUID read = UUID.fromString("720330f4-1db7-4fd7-ae5a-87e5bd942880");
        start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ble);
        shadowOf(device).setName("BLE scanner");
        assertEquals(0, sdm.connect(ble, "BLE scanner", BluetoothDevice.DEVICE_TYPE_LE));
        settle(300);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(service, 0);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(read, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ble);
        await("status " + ble + " 3");
        settle(1500);
        BluetoothGattCharacteristic ch = gatt.getService(service).getCharacteristic(read);
        ch.setValue("98765\r".getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        await("data " + ble + " 98765");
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
}
