package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.serialdevicemanager.WriteTagActivity;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.DeviceListActivity;
import com.garrobex.serialdevicemanager.utilssio.DisableUserDataPostDialogActivity;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.MessageDialogActivitySDM;
import android.widget.TextView;
import org.robolectric.android.controller.ActivityController;
import com.garrobex.serialdevicemanager.MonitorEPCActivity;
import com.garrobex.serialdevicemanager.NFCBLEConnect;
import com.garrobex.serialdevicemanager.NFCBLEConnectSetup;
import com.garrobex.serialdevicemanager.SetupBluesnapActivity;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Serial Device Manager's screens, opened from where the library opens them. */
public class ScreensTest extends SdmTestBase {

    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(300);
        return activity;
    }

    @Test
    public void deviceManagerListsKnownDevicesAndOpensTheDeviceList() {
        start();
        sdm.connect("00:11:22:33:44:66", "Barcode scanner", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        sdm.showDeviceManager();
        DeviceManagerActivity manager = open(activity, DeviceManagerActivity.class);
        ListView list = (ListView) manager.findViewById(R.id.list_devices);
        assertEquals(1, list.getAdapter().getCount());
        manager.findViewById(R.id.add_device).performClick();
        open(manager, DeviceListActivity.class);
    }

    @Test
    public void deviceListShowsADiscoveredDeviceAndReturnsThePick() {
        start();
        sdm.showDiscoverListActivity(-1, "");
        DeviceListActivity list = open(activity, DeviceListActivity.class);
        list.findViewById(R.id.button_scan).performClick();
        settle(200);
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        shadowOf(found).setName("KDC200[001]");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        settle(300);
        ListView newDevices = (ListView) list.findViewById(R.id.new_devices);
        assertEquals(1, newDevices.getAdapter().getCount());
        shadowOf(newDevices).performItemClick(0);
        settle(300);
        assertTrue(list.isFinishing());
        assertEquals("00:11:22:33:44:77", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void writeEpcScreenRefusesMalformedEpcAndReturnsAGoodOne() {
        start();
        WriteTagActivity write = Robolectric.buildActivity(WriteTagActivity.class).setup().get();
        EditText epc = (EditText) write.findViewById(R.id.editTag);
        epc.setText("E2XX");
        write.findViewById(R.id.btn_write_tag).performClick();
        assertTrue(!write.isFinishing());
        epc.setText("E20000000000000000000001");
        write.findViewById(R.id.btn_write_tag).performClick();
        assertTrue(write.isFinishing());
        assertEquals("E20000000000000000000001", shadowOf(write).getResultIntent().getStringExtra("com.garrobex.serialdevicemanager.bt_message_data"));
    }

    @Test
    public void deviceSettingChangedReachesTheConnectedScanner() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        assertEquals(13, sdm.getScannerSettings(SPP).iActionByte);
        sdm.showScannerSettings(SPP);
        DeviceSettingsActivity screen = open(activity, DeviceSettingsActivity.class);
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        ((ListPreference) settings.findPreference("pref_action_byte")).setValue("LF");
        screen.onBackPressed();
        settle(300);
        assertEquals(10, sdm.getScannerSettings(SPP).iActionByte);
        // the scanner now ends a barcode at LF
        shadowOf(socket).getInputStreamFeeder().write("4711\n".getBytes());
        await("data " + SPP + " 4711");
    }

    @Test
    public void deviceManagerMenuOpensItsScreens() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        sdm.showDeviceManager();
        DeviceManagerActivity manager = open(activity, DeviceManagerActivity.class);
        Class<?>[] screens = {CommonSettingsActivitySDM.class, SetupBluesnapActivity.class, MonitorEPCActivity.class,
                NFCBLEConnect.class, NFCBLEConnectSetup.class};
        int[] items = {R.id.common_option, R.id.action_bluesnap_setup, R.id.action_monitor_epc,
                R.id.action_connect_via_nfc, R.id.action_connect_via_nfc_setup};
        for (int i = 0; i < items.length; i++) {
            manager.onOptionsItemSelected(new RoboMenuItem(items[i]));
            settle(100);
            Activity screen = open(manager, screens[i].asSubclass(Activity.class));
            assertTrue(screens[i].getSimpleName(), !screen.isFinishing());
        }
    }

    @Test
    public void accessibilityServiceTurnsTheChosenKeyIntoATrigger() {
        start();
        // the trigger settings: command mode on the volume-up key
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_enable_triggers_btn", true)
                .putString("pref_trigger_command_mode_key_sdm", "Volume up").commit();
        final List<Integer> keys = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getIntExtra("key_code", -1));
            }
        }, new IntentFilter("accessibility_service_event"));
        BixbyInterceptService service = Robolectric.setupService(BixbyInterceptService.class);
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(!service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        settle(100);
        assertEquals(List.of(KeyEvent.KEYCODE_VOLUME_UP), keys);
    }

    @Test
    public void scannerDialogsConfirmAndDisableUserDataPost() throws Exception {
        start();
        connectSpp();
        ScannerParams params = sdm.getScannerSettings(SPP);
        params.userdata_posting_format = "HEX";
        sdm.setScannerSettings(SPP, params);
        // as the device handler opens it when a scanner asks to stop posting user data (message 169)
        Intent ask = new Intent(activity, DisableUserDataPostDialogActivity.class)
                .putExtra("dialog_message", "Stop posting user data?").putExtra("address", SPP);
        DisableUserDataPostDialogActivity dialog = Robolectric.buildActivity(DisableUserDataPostDialogActivity.class, ask).setup().get();
        dialog.findViewById(R.id.btnYes).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("OFF", sdm.getScannerSettings(SPP).userdata_posting_format);

        // a scanner's confirmation message (message 161) shows until the scanner closes it
        Intent show = new Intent(activity, MessageDialogActivitySDM.class).putExtra("dialog_message", "Tag written");
        ActivityController<MessageDialogActivitySDM> message = Robolectric.buildActivity(MessageDialogActivitySDM.class, show).setup();
        assertEquals("Tag written", ((TextView) message.get().findViewById(R.id.tvMessage)).getText().toString());
        message.newIntent(new Intent(show).putExtra("is_finish", true));
        assertTrue(message.get().isFinishing());
    }
}
