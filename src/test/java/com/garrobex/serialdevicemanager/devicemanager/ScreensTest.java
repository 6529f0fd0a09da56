/*
 * Tests that drive the manager's screens in Robolectric against shadow Bluetooth sockets and NFC
 * tags, opening each screen from where the library opens it. Most tests connect a scanner over a
 * shadow SPP socket and then play the device. They read what the app wrote from the socket's
 * output sink and write replies into its input feeder. Helper state is shared within one test:
 * settings and tagRequest tie a tag-action screen's result to the settings screen that started it,
 * and sent with answered track how far the scripted reader has replied. Screen results are handed
 * over with receiveResult, and settle pauses give background threads time before each check.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;

import com.garrobex.serialdevicemanager.WriteTagActivity;
import com.garrobex.serialdevicemanager.LockTagActivity;
import com.garrobex.serialdevicemanager.WriteUserDataActivity;
import com.garrobex.serialdevicemanager.WriteNDEFActivity;
import com.garrobex.reader.ck51.Nf2Module;
import com.garrobex.chip.Rs4Reader;
import com.garrobex.serialdevicemanager.settings.RS4ContactlessConfigSettingsActivitySDM;
import android.preference.Preference;
import java.util.Arrays;
import java.util.function.UnaryOperator;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.preference.CheckBoxPreference;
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
import com.garrobex.serialdevicemanager.settings.TriggerSettingsActivitySDM;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import com.garrobex.serialdevicemanager.ListeningAdapterShadow;
import org.robolectric.RuntimeEnvironment;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.nfc.NfcAdapter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.INfcTag;
import java.lang.reflect.Proxy;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import com.garrobex.serialdevicemanager.DeviceSettingsActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Serial Device Manager's screens, opened from where the library opens them. */
public class ScreensTest extends SdmTestBase {

    @Test
    public void deviceManagerListsKnownDevicesAndOpensTheDeviceList() {
        start();
        // A known device is registered by address and name only, so the manager's list must hold
        // exactly that one row.
        sdm.connect("00:11:22:33:44:66", "Barcode scanner", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DeviceManagerActivity manager = deviceManager();
        ListView list = (ListView) manager.findViewById(R.id.list_devices);
        assertEquals(1, list.getAdapter().getCount());
        manager.findViewById(R.id.add_device).performClick();
        // The add button must lead to the device list screen.
        open(manager, DeviceListActivity.class);
    }

    @Test
    public void deviceManagerRowOpensSettingsDisconnectsAndForgetsItsDevice() throws Exception {
        start();
        connectSpp();
        DeviceManagerActivity manager = deviceManager();
        ListView list = (ListView) manager.findViewById(R.id.list_devices);
        // ListView children exist only after the shadow lays out the items; without this,
        // getChildAt(0) would have no row to click.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        row.findViewById(R.id.btnSettings).performClick();
        open(manager, DeviceSettingsActivity.class);
        row.findViewById(R.id.btnConnectDisconnect).performClick();
        // The connect/disconnect button must produce the status event with code 0 for this
        // address.
        await("status " + SPP + " 0");
        row.performLongClick(); // "remove this device", also from the device database
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the removal is confirmed, both the visible list and the known-device store must be
        // empty.
        settle(200);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, sdm.getKnownDeviceList().size());
    }

    /**
     * ListeningAdapterShadow records the server socket the manager listens on, so the test can
     * connect a device into it.
     */
    @Test
    @Config(shadows = ListeningAdapterShadow.class)
    public void waitForConnectionTakesAScannerThatConnectsIn() throws Exception {
        start();
        DeviceManagerActivity manager = deviceManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_wait_for_commection));
        // The menu item starts listening; the pause lets the server socket exist before a device
        // connects to it.
        settle(500);
        // The address is SPP, so the status and data events below carry it.
        BluetoothDevice scanner = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPP);
        shadowOf(scanner).setName("Barcode scanner");
        // deviceConnected returns the scanner's end of the link, through which the scan is fed
        // later.
        BluetoothSocket socket = shadowOf(ListeningAdapterShadow.listening).deviceConnected(scanner);
        await("status " + SPP + " 3");
        settle(1500);
        scan(socket, "4711");
        await("data " + SPP + " 4711");
    }

    /** A device that discovery finds, as Android announces it. */
    private static void discovered(Activity list, String address, String name) {
        // The name set here is what the type filter decides on.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(found).setName(name);
        // The RSSI extra is a short, as Android sends it with ACTION_FOUND.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        settle(300);
    }

    @Test
    public void deviceListFiltersDiscoveredDevicesByTypeAndForgetsAKnownOne() throws Exception {
        start();
        connectSpp();
        // The device stays known after disconnecting, which the long press on the known list below
        // relies on.
        sdm.disconnect(SPP);
        await("status " + SPP + " 0");
        sdm.showDiscoverListActivity(-1, "");
        DeviceListActivity list = open(activity, DeviceListActivity.class);
        // Confirming the filter dialog without changes applies its default types before the scan
        // starts.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter)); // the type filter, its default types
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list.findViewById(R.id.button_scan).performClick();
        settle(200);
        discovered(list, "00:11:22:33:44:77", "Scanfob-UHF 1"); // a type the filter shows by default
        discovered(list, "00:11:22:33:44:78", "Speaker"); // of no scanner type
        // Of the two found devices, only the scanner-named one passes the filter, hence a count of
        // 1.
        assertEquals(1, ((ListView) list.findViewById(R.id.new_devices)).getAdapter().getCount());
        // a long press on the known device forgets it
        ListView known = (ListView) list.findViewById(R.id.paired_devices);
        // The listener is called directly at position 0, the one known device; true means it took
        // the press and put up the confirmation dialog confirmed next.
        assertTrue(known.getOnItemLongClickListener().onItemLongClick(known, null, 0, 0));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        assertEquals(0, sdm.getKnownDeviceList().size());
    }

    @Test
    public void deviceListShowsADiscoveredDeviceAndReturnsThePick() {
        start();
        sdm.showDiscoverListActivity(-1, "");
        DeviceListActivity list = open(activity, DeviceListActivity.class);
        list.findViewById(R.id.button_scan).performClick();
        settle(200);
        // The found device has a scanner-style name, and no filter was applied in this test.
        discovered(list, "00:11:22:33:44:77", "KDC200[001]");
        ListView newDevices = (ListView) list.findViewById(R.id.new_devices);
        assertEquals(1, newDevices.getAdapter().getCount());
        shadowOf(newDevices).performItemClick(0);
        settle(300);
        // Picking a row ends the list screen with the picked address as its result.
        assertTrue(list.isFinishing());
        assertEquals("00:11:22:33:44:77", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    /**
     * Set by tagAction and read by returnToSettings, so within a test tagAction must come first.
     */
    private DeviceSettingsActivity settings;
    private Intent tagRequest;

    /** Opens the connected scanner's settings, clicks the button row of a tag action there and opens the screen it starts. */
    private <T extends Activity> T tagAction(String key, Class<T> screen) {
        // The settings screen opened is the one for the connected scanner at SPP.
        sdm.showScannerSettings(SPP);
        settings = open(activity, DeviceSettingsActivity.class);
        clickRow(settings, key);
        // The row's click starts the tag action for a result; peeking keeps that request intent
        // for the later receiveResult.
        tagRequest = shadowOf(settings).peekNextStartedActivityForResult().intent;
        return open(settings, screen);
    }

    /** Hands the tag action's result back to the settings screen, which sends the command. */
    private void returnToSettings(Activity action) {
        assertTrue(action.isFinishing());
        // The action's result intent goes to the settings screen as RESULT_OK against the original
        // request, and the settings screen then sends the command.
        shadowOf(settings).receiveResult(tagRequest, Activity.RESULT_OK, shadowOf(action).getResultIntent());
    }

    /**
     * sent accumulates every byte the app has written on the socket during the test, across calls
     * to answer.
     */
    private final StringBuilder sent = new StringBuilder();
    /**
     * Index just past the last command already replied to, so each command gets exactly one reply
     * even when answer is called again.
     */
    private int answered;

    /**
     * Plays the reader: answers the commands the scanner sent, one at a time as a reader works through them (each ends
     * at CR; the BlueSnap's command-mode escape "$$$" has none), until the expected command is answered.
     */
    void answer(BluetoothSocket socket, String reply, String expected) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // At most 80 rounds of 200 ms, about 16 seconds; only the answered prefix is searched, so
        // a command counts as done only once its reply has gone out.
        for (int i = 0; i < 80 && !sent.substring(0, answered).contains(expected); i++) {
            settle(200);
            while (sink.available() > 0) sent.append((char) sink.read());
            // If the unanswered text starts with "$$$", the command ends at its last '$';
            // otherwise at the next CR. For example, with answered 0 and sent
            // "$$$SR,001122334488\r", end is 2 and answered becomes 3; the next round ends the
            // command at the CR after index 3.
            int end = sent.indexOf("$$$", answered) == answered ? answered + 2 : sent.indexOf("\r", answered);
            // No complete command yet, so another round is waited for.
            if (end < 0) continue;
            answered = end + 1;
            // Each command gets the same reply, whatever it is.
            shadowOf(socket).getInputStreamFeeder().write(reply.getBytes());
            shadowOf(socket).getInputStreamFeeder().flush(); // the link reads it now, not at its next one-second poll
        }
        // The whole sent text is the failure message, showing what the app did send.
        assertTrue(sent.toString(), sent.substring(0, answered).contains(expected));
    }

    /** A connected UHF reader that has answered its setup, ending with the single read mode. */
    private BluetoothSocket uhfReader() throws Exception {
        start();
        // The name is chosen so the connection is handled as a UHF reader.
        BluetoothSocket socket = connectSpp("Scanfob-UHF 1");
        // Every setup command gets UHF_OK until the one ending the setup, the single read mode,
        // has been answered.
        answer(socket, UHF_OK, "$:12000E02");
        return socket;
    }

    /**
     * The reply every UHF command gets in these tests.
     */
    private static final String UHF_OK = "$:06000000\r\n";

    /** The reader in constant read, then a tag in its field. */
    private void tagInField(BluetoothSocket socket, String tag) throws Exception {
        // The constant-read command is answered first, and the pause comes before the tag line is
        // fed.
        answer(socket, UHF_OK, "$:12000E01");
        settle(1500);
        // A tag read reaches the app as one line ending in CR LF.
        shadowOf(socket).getInputStreamFeeder().write((tag + "\r\n").getBytes());
    }

    @Test
    public void writeEpcFromDeviceSettingsRefusesMalformedEpcAndSendsAGoodOne() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("idC-1862 UHF");
        answer(socket, "OK\r", "#@sys_battery?\r"); // the reader's setup: data format, battery
        WriteTagActivity write = tagAction("pref_write_epc", WriteTagActivity.class);
        EditText epc = (EditText) write.findViewById(R.id.editTag);
        // A short entry with non-hex characters must leave the write screen open.
        epc.setText("E2XX");
        write.findViewById(R.id.btn_write_tag).performClick();
        assertTrue(!write.isFinishing());
        epc.setText("E20000000000000000000001");
        write.findViewById(R.id.btn_write_tag).performClick();
        returnToSettings(write);
        // the reader acknowledges each command until the EPC is in its write buffer
        answer(socket, "OK\r", "#@rf_wbuf=E20000000000000000000001\r");
    }

    @Test
    public void writeEpcTheReaderRefusesEndsTheWait() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("idC-1862 UHF");
        answer(socket, "OK\r", "#@sys_battery?\r");
        WriteTagActivity write = tagAction("pref_write_epc", WriteTagActivity.class);
        ((EditText) write.findViewById(R.id.editTag)).setText("E20000000000000000000001");
        write.findViewById(R.id.btn_write_tag).performClick();
        returnToSettings(write);
        // A waiting dialog is up while the write runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the reader refuses the write's first step, clearing its write buffer
        answer(socket, "ERR01\r", "#@rf_wbuf=0000\r");
        settle(500);
        // The reader's refusal must close the dialog within the pause.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void writeUserDataFromDeviceSettingsWritesTheNextTagRead() throws Exception {
        BluetoothSocket socket = uhfReader();
        WriteUserDataActivity write = tagAction("pref_write_user_data", WriteUserDataActivity.class);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1); // ASCII
        settle(100);
        ((EditText) write.findViewById(R.id.editData)).setText("Hello");
        write.findViewById(R.id.btn_write_data).performClick();
        returnToSettings(write);
        tagInField(socket, "3000E20000000000000000000001"); // PC + EPC
        // the user bank write for that tag: offset 0, three words
        answer(socket, UHF_OK, "00140A3000E2000000000000000000000103000348656C6C6F\r\n");
    }

    /** Lets a reader that speaks in frames (the NF2 module, the RS4) answer what the scanner sends on the link for a while. */
    private static void play(BluetoothSocket socket, UnaryOperator<byte[]> reader, int ms) throws Exception {
        // Every 50 ms for ms milliseconds, all bytes written since the last round go to the reader
        // function and its reply is fed back, so 2000 ms gives 40 rounds. An empty array goes in
        // when nothing was sent, so the function must cope with that and may return an empty
        // reply.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        for (int i = 0; i < ms / 50; i++) {
            settle(50);
            // The buffer is sized to what is available, so one read takes what has been written so
            // far.
            byte[] bytes = new byte[sink.available()];
            sink.read(bytes);
            shadowOf(socket).getInputStreamFeeder().write(reader.apply(bytes));
            shadowOf(socket).getInputStreamFeeder().flush();
        }
    }

    /** A connected reader that speaks in frames, having answered its setup. */
    private BluetoothSocket framedReader(String name, UnaryOperator<byte[]> reader) throws Exception {
        start();
        BluetoothSocket socket = connectSpp(name);
        // Two seconds of play let the reader answer the setup the app sends after connecting.
        play(socket, reader, 2000);
        return socket;
    }

    @Test
    public void writeNdefFromDeviceSettingsWritesATextRecordOnTheNextCard() throws Exception {
        Nf2Module module = new Nf2Module();
        BluetoothSocket socket = framedReader("idChamp NF2-5011", module::receive);
        WriteNDEFActivity write = tagAction("pref_write_ndef", WriteNDEFActivity.class);
        ((Spinner) write.findViewById(R.id.spinnerNDEFtype)).setSelection(1); // text
        settle(200);
        ((EditText) write.getSupportFragmentManager().findFragmentById(R.id.ndefFragment).getView()).setText("Hello");
        write.findViewById(R.id.btnWriteNDEF).performClick();
        returnToSettings(write);
        // The card-arrival frame is fed, then play lets the pending NDEF write run against the
        // module's memory.
        shadowOf(socket).getInputStreamFeeder().write(module.cardArrives());
        play(socket, module::receive, 3000);
        // ISO-8859-1 maps each byte to one char, so the text can be searched in the raw memory.
        assertTrue(new String(module.memory, "ISO-8859-1").contains("Hello"));
    }

    @Test
    public void rs4ContactlessConfigScreenShowsTheReadersConfigAndWritesItBack() throws Exception {
        Rs4Reader reader = new Rs4Reader();
        BluetoothSocket socket = framedReader("RS4-0001", reader::receive);
        sdm.showScannerSettings(SPP);
        settings = open(activity, DeviceSettingsActivity.class);
        // The preference's click listener is invoked directly rather than through a click on its
        // row.
        Preference rs4 = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference("pref_sdm_rs4_contactless_config");
        rs4.getOnPreferenceClickListener().onPreferenceClick(rs4);
        RS4ContactlessConfigSettingsActivitySDM config = open(settings, RS4ContactlessConfigSettingsActivitySDM.class);
        // The reader function keeps answering while the screen reads the credential types.
        play(socket, reader::receive, 2000); // the screen reads the reader's credential types
        PreferenceFragment types = (PreferenceFragment) config.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(((CheckBoxPreference) types.findPreference("pref_sdm_rs4_iso14443a")).isChecked()); // Mifare on
        assertTrue(!((CheckBoxPreference) types.findPreference("pref_sdm_rs4_iso14443b")).isChecked()); // Felica off
        // Arguments recorded so far are skipped, so only the writes caused by the menu item are
        // compared.
        int before = reader.arguments.size();
        config.onOptionsItemSelected(new RoboMenuItem(R.id.write_rs4_contactless_settings));
        // One second for the write commands to reach the reader and be answered.
        play(socket, reader::receive, 1000);
        // the configuration written, then applied
        assertEquals(Arrays.asList(20, 24), reader.arguments.subList(before, before + 2));
    }

    /** A card with the user data "Ana Ruiz" put on a reader whose user data posting is on, with the CSN posting it has on: the post. */
    private String userDataPost(String name, UnaryOperator<byte[]> reader, byte[] card) throws Exception {
        BluetoothSocket socket = framedReader(name, reader);
        ScannerParams params = sdm.getScannerSettings(SPP);
        // Posting is switched on through its format, and the settings are stored back so the
        // connected scanner takes them.
        params.userdata_posting_format = "ASCII";
        sdm.setScannerSettings(SPP, params);
        // A second of play passes before the card arrives.
        play(socket, reader, 1000);
        shadowOf(socket).getInputStreamFeeder().write(card);
        play(socket, reader, 3000);
        // The first event holding the name, or else all events as text, so the caller's match
        // fails with them shown.
        return events.stream().filter(e -> e.contains("Ana Ruiz")).findFirst().orElse(events.toString());
    }

    @Test
    public void rs4PostsUserDataUnderTheCardsOwnCsn() throws Exception {
        Rs4Reader reader = new Rs4Reader();
        // The name is placed at byte 16 of the reader's memory, the same offset as in the NF2
        // test.
        System.arraycopy("Ana Ruiz".getBytes(), 0, reader.memory, 16, 8);
        String posted = userDataPost("RS4-0001", reader::receive, Rs4Reader.slotChange(3));
        // An event such as "data <address> 04A1B2C3D4E5F6,Ana Ruiz" matches: 14 hex digits, a
        // comma, then the name.
        assertTrue(posted, posted.matches("data " + SPP + " [0-9A-F]{14},Ana Ruiz.*"));
    }

    @Test
    public void nf2PostsUserDataUnderTheCardsOwnCsn() throws Exception {
        Nf2Module module = new Nf2Module();
        System.arraycopy(new byte[] {(byte) 0xE1, 0x10, 0x06, 0x00}, 0, module.memory, 12, 4);
        System.arraycopy("Ana Ruiz".getBytes(), 0, module.memory, 16, 8);
        String posted = userDataPost("idChamp NF2-5011", module::receive, module.cardArrives());
        assertTrue(posted, posted.matches("data " + SPP + " [0-9A-F]{14},Ana Ruiz.*"));
    }

    @Test
    public void rs4PostsNoPacsForACardWhosePacsCantBeParsed() throws Exception {
        Rs4Reader reader = new Rs4Reader();
        reader.atr = Rs4Reader.ATR_LF;
        BluetoothSocket socket = framedReader("RS4-0001", reader::receive);
        ScannerParams params = sdm.getScannerSettings(SPP);
        params.RS4PACSCredentialFormat = "Corporate 1000 - 35-bit Card Number";
        sdm.setScannerSettings(SPP, params);
        // The chosen format must survive the round trip through the settings store.
        assertEquals(params.RS4PACSCredentialFormat, sdm.getScannerSettings(SPP).RS4PACSCredentialFormat);
        play(socket, reader::receive, 1000);
        // Two cards, each put on with slotChange(3) and followed by slotChange(2); after the first
        // pass, pacs is replaced so the second card cannot be parsed.
        for (int card = 0; card < 2; card++) {
            shadowOf(socket).getInputStreamFeeder().write(Rs4Reader.slotChange(3)); // an LF card on the reader
            play(socket, reader::receive, 2000);
            shadowOf(socket).getInputStreamFeeder().write(Rs4Reader.slotChange(2));
            play(socket, reader::receive, 500);
            reader.pacs = new byte[] {0x03, 0x00}; // the next card's bit string too short for 35 bits
        }
        List<String> posted = new ArrayList<>();
        // Only data events count; other events in the list are left out.
        for (String event : events) if (event.startsWith("data ")) posted.add(event);
        assertEquals(events.toString(), 1, posted.size()); // the first card's raw PACS only
    }

    @Test
    public void lockTagFromDeviceSettingsLocksTheNextTagRead() throws Exception {
        BluetoothSocket socket = uhfReader();
        LockTagActivity lock = tagAction("pref_lock_tag", LockTagActivity.class);
        // The lock asks for confirmation, and its positive button goes ahead.
        lock.findViewById(R.id.button_lock_tag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        returnToSettings(lock);
        tagInField(socket, "E20000000000000000000001");
        // the EPC bank's lock payload goes out with the tag read
        answer(socket, UHF_OK, "001508E200000000000000000000010C03FF\r\n");
    }

    @Test
    public void deviceSettingChangedReachesTheConnectedScanner() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        // The default action byte is 13, CR; after LF is chosen below it must become 10.
        assertEquals(13, sdm.getScannerSettings(SPP).iActionByte);
        sdm.showScannerSettings(SPP);
        DeviceSettingsActivity screen = open(activity, DeviceSettingsActivity.class);
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        ((ListPreference) settings.findPreference("pref_action_byte")).setValue("LF");
        // Back closes the screen, after which the new value is expected in the stored settings.
        screen.onBackPressed();
        settle(300);
        assertEquals(10, sdm.getScannerSettings(SPP).iActionByte);
        // the scanner now ends a barcode at LF
        shadowOf(socket).getInputStreamFeeder().write("4711\n".getBytes());
        await("data " + SPP + " 4711");
    }

    @Test
    public void deviceManagerMenuOpensItsScreens() {
        // NFC is declared as a feature and its adapter enabled, so the two NFC menu items open
        // their screens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        DeviceManagerActivity manager = deviceManager();
        // screens and items are parallel arrays: item i must open screen i.
        Class<?>[] screens = {CommonSettingsActivitySDM.class, SetupBluesnapActivity.class, MonitorEPCActivity.class,
                NFCBLEConnect.class, NFCBLEConnectSetup.class};
        int[] items = {R.id.common_option, R.id.action_bluesnap_setup, R.id.action_monitor_epc,
                R.id.action_connect_via_nfc, R.id.action_connect_via_nfc_setup};
        for (int i = 0; i < items.length; i++) {
            manager.onOptionsItemSelected(new RoboMenuItem(items[i]));
            settle(100);
            Activity screen = open(manager, screens[i].asSubclass(Activity.class));
            // The screen's simple name is the failure message, naming the one that closed itself.
            assertTrue(screens[i].getSimpleName(), !screen.isFinishing());
        }
    }

    @Test
    public void qrConnectRefusesABarcodeThatIsNoAddressAndConnectsTheOneThatIs() {
        start();
        DeviceManagerActivity manager = deviceManager();
        // "HELLO" is not an address and must add nothing; "AABBCCDDEEFF" has twelve hex digits and
        // is read as AA:BB:CC:DD:EE:FF.
        for (String barcode : new String[] {"HELLO", "AABBCCDDEEFF"}) {
            manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect_via_qr));
            // Each pass peeks the scan request and hands the barcode back as SCAN_RESULT.
            Intent scan = shadowOf(manager).peekNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
            shadowOf(manager).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", barcode));
            settle(300);
        }
        // Only the valid barcode leaves a known device.
        assertEquals(1, sdm.getKnownDeviceList().size());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // Exactly one GATT connection was made to that address.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void nfcConnectReadsTheMacFromATextTagAndConnectsThatDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        DeviceManagerActivity manager = deviceManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect_via_nfc));
        settle(100);
        Intent request = shadowOf(manager).peekNextStartedActivityForResult().intent;
        NFCBLEConnect connect = open(manager, NFCBLEConnect.class);
        // an NDEF tag holding a text record, as the NFC service hands a discovered tag on
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", "AABBCCDDEEFF")));
        // createMockTag is called by reflection, with the NDEF message in the extras bundle for
        // the NDEF technology.
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[] {4, 1, 2, 3}, new int[] {6 /* NDEF */}, new Bundle[] {ndef}, 0L);
        // The tag is delivered as a new intent with a text/plain type, matching the text record.
        connect.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, tag));
        settle(300);
        assertTrue(connect.isFinishing());
        Intent result = shadowOf(connect).getResultIntent();
        // The twelve digits come back as a colon-separated address.
        assertEquals("AA:BB:CC:DD:EE:FF", result.getStringExtra("NFC_RESULT"));
        shadowOf(manager).receiveResult(request, Activity.RESULT_OK, result);
        settle(500);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void blueSnapSetupSendsTheTargetAndPinToThePickedBlueSnap() throws Exception {
        start();
        DeviceManagerActivity manager = deviceManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_bluesnap_setup));
        settle(100);
        Intent request = shadowOf(manager).peekNextStartedActivityForResult().intent;
        SetupBluesnapActivity setup = open(manager, SetupBluesnapActivity.class);
        ((EditText) setup.findViewById(R.id.editText1)).setText("A0:B1:C2:D3");
        ((EditText) setup.findViewById(R.id.editText2)).setText("1234");
        setup.findViewById(R.id.button_set_filter).performClick();
        assertTrue(!setup.isFinishing()); // a wrong address is refused
        ((EditText) setup.findViewById(R.id.editText1)).setText("00:11:22:33:44:88");
        ((EditText) setup.findViewById(R.id.editText2)).setText("12");
        setup.findViewById(R.id.button_set_filter).performClick();
        assertTrue(!setup.isFinishing()); // and a wrong PIN
        ((EditText) setup.findViewById(R.id.editText2)).setText("1234");
        setup.findViewById(R.id.button_set_filter).performClick();
        assertTrue(setup.isFinishing());
        shadowOf(manager).receiveResult(request, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        // "power up the BlueSnap", then the device list to pick it
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent pick = shadowOf(manager).peekNextStartedActivityForResult().intent;
        // The pick request carries a reason value, and the same value is handed back with the pick
        // below.
        assertEquals(157, pick.getIntExtra(DeviceListActivity.EXTRA_REASON, 0));
        // The picked BlueSnap is named and returned with address, name and reason.
        BluetoothDevice blueSnap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPP);
        shadowOf(blueSnap).setName("BlueSnapSP-1");
        shadowOf(manager).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, SPP)
                .putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "BlueSnapSP-1").putExtra(DeviceListActivity.EXTRA_REASON, 157));
        await("status " + SPP + " 3");
        // The UUID is random; the test relies on getting the socket the link uses for this device,
        // to read what the app sent.
        BluetoothSocket socket = blueSnap.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        // The command-mode escape comes first, then the target address without colons
        // (00:11:22:33:44:88 becomes SR,001122334488), then the PIN, each answered in turn.
        answer(socket, "CMD\r", "$$$");
        answer(socket, "AOK\r", "SR,001122334488\r");
        answer(socket, "AOK\r", "SP,1234\r");
    }

    @Test
    public void monitorEpcShowsScansInsteadOfPostingThemAndItsHeartbeatTagIsNotPosted() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        DeviceManagerActivity manager = deviceManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_monitor_epc));
        MonitorEPCActivity monitor = open(manager, MonitorEPCActivity.class);
        // Before the heartbeat tag is saved, a scan only shows on the monitor, after its "Scan
        // data: " label.
        scan(socket, "E2000A");
        String shown = ((TextView) monitor.findViewById(R.id.scan_data_field)).getText().toString();
        assertTrue(shown, shown.endsWith("Scan data: E2000A"));
        monitor.findViewById(R.id.button_save_tag).performClick(); // the last scan becomes the heartbeat tag
        closeScreens();
        scan(socket, "E2000A");
        scan(socket, "E2000B"); // a third scan: the unlicensed warning
        scan(socket, "E2000C");
        await("data " + SPP + " E2000C");
        // The heartbeat tag E2000A was scanned, but it must not appear among the posted data.
        assertTrue(events.toString(), !events.contains("data " + SPP + " E2000A"));
    }

    @Test
    public void nfcSetupWritesThePickedDevicesAddressToATag() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        sdm.connect(SPP, "Barcode scanner", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        DeviceManagerActivity manager = deviceManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect_via_nfc_setup));
        NFCBLEConnectSetup setup = open(manager, NFCBLEConnectSetup.class);
        // The first row, the one known device, selects whose address is written.
        shadowOf((ListView) setup.findViewById(R.id.nfc_setup_devices)).performItemClick(0);
        // a writable NDEF tag, its NFC service answering success and keeping the message written
        final List<NdefMessage> written = new ArrayList<>();
        // The proxy acts as the tag's NFC service: it records the message passed to ndefWrite and
        // answers every call by return type.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) written.add((NdefMessage) args[1]);
                    Class<?> type = method.getReturnType();
                    // Boolean calls return true and int calls 0; all others return null.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
                });
        Bundle ndef = new Bundle();
        // The capacity and the read-write card state let the write go ahead.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 2); // read-write
        Tag tag = new Tag(new byte[] {4, 1, 2, 3}, new int[] {6 /* NDEF */}, new Bundle[] {ndef}, 0, 0L, service);
        tag.setConnectedTechnology(6); // what connect() does on a device; Robolectric's connect() only marks it connected
        setup.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        byte[] text = written.get(0).getRecords()[0].getPayload(); // status byte, "en", the text
        // The text record's payload is one status byte, the two-letter language "en", then the
        // text, hence offset 3.
        assertEquals(SPP, new String(text, 3, text.length - 3, "UTF-8"));
    }

    /** Picks common settings in the device manager's menu and answers its password question. */
    private static void commonSettingsWithPassword(DeviceManagerActivity manager, String typed) {
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.common_option));
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(ask).getView()).setText(typed);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
    }

    @Test
    public void settingsPasswordRefusesAWrongOneAndOpensCommonSettingsForTheRightOne() {
        start();
        sdm.setSDMSettingsPassword(true, "1234");
        DeviceManagerActivity manager = deviceManager();
        commonSettingsWithPassword(manager, "12");
        assertEquals("Password is wrong", ShadowToast.getTextOfLatestToast());
        // After a wrong password, every started intent must lack a component, so no screen was
        // opened.
        for (Intent started; (started = shadowOf(manager).getNextStartedActivity()) != null; ) {
            assertTrue(started.toString(), started.getComponent() == null); // the manager's permission requests only
        }
        commonSettingsWithPassword(manager, "1234");
        open(manager, CommonSettingsActivitySDM.class);
    }

    @Test
    public void accessibilityServiceTurnsTheChosenKeyIntoATrigger() {
        start();
        // the trigger settings (common settings open them when the host turns the trigger option on): volume-up key
        TriggerSettingsActivitySDM triggers = Robolectric.buildActivity(TriggerSettingsActivitySDM.class).setup().get();
        PreferenceFragment choices = (PreferenceFragment) triggers.getFragmentManager().findFragmentById(R.id.content);
        ((CheckBoxPreference) choices.findPreference("pref_enable_triggers_btn")).setChecked(true);
        ((ListPreference) choices.findPreference("pref_trigger_command_mode_key_sdm")).setValue("Volume up");
        // Back closes the trigger screen, with the volume-up choice stored.
        triggers.onBackPressed();
        final List<Integer> keys = new ArrayList<>();
        // The service reports chosen keys on the local broadcast accessibility_service_event, with
        // the key in key_code.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keys.add(intent.getIntExtra("key_code", -1));
            }
        }, new IntentFilter("accessibility_service_event"));
        BixbyInterceptService service = Robolectric.setupService(BixbyInterceptService.class);
        // The chosen key is consumed (true); another key passes through (false) and is not
        // broadcast.
        assertTrue(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(!service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        settle(100);
        // Exactly one broadcast, for volume up.
        assertEquals(List.of(KeyEvent.KEYCODE_VOLUME_UP), keys);
    }

    @Test
    public void scannerDialogsConfirmAndDisableUserDataPost() throws Exception {
        start();
        connectSpp();
        ScannerParams params = sdm.getScannerSettings(SPP);
        // HEX posting is on before the dialog, so its change to OFF can be seen.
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
        // A new intent with is_finish to the same activity must close it.
        message.newIntent(new Intent(show).putExtra("is_finish", true));
        assertTrue(message.get().isFinishing());
        // the scanner's "is_finish" intent reaches the dialog on screen, not a second one
        for (Class<?> shown : new Class<?>[] {MessageDialogActivitySDM.class, DisableUserDataPostDialogActivity.class}) {
            // Both dialogs are declared singleTop, so a later intent reaches the instance already
            // on screen.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, activity.getPackageManager().getActivityInfo(new ComponentName(activity, shown), 0).launchMode);
        }
    }

    @Test
    public void writeEpcOnAnIp30ReachesTheReader() throws Exception {
        start();
        BluetoothSocket socket = connectSpp("IP30-0001");
        answer(socket, "OK>\r\n", "ATTRIB FS=30\r"); // its setup, ending with the power
        WriteTagActivity write = tagAction("pref_write_epc", WriteTagActivity.class); // not refused as "Not a Scanfob UHF"
        ((EditText) write.findViewById(R.id.editTag)).setText("E20000000000000000000001");
        write.findViewById(R.id.btn_write_tag).performClick();
        returnToSettings(write);
        shadowOf(socket).getInputStreamFeeder().write("EVT:TAG HE20000000000000000000009\r\n".getBytes()); // the next tag read
        answer(socket, "OK>\r\n", "\nREAD\r"); // its write starts by reading the tag in the field
        settle(600);
        reply(socket, "HE20000000000000000000009\r\n"); // the tag it reads
        answer(socket, "HE20000000000000000000009\r\n", "W HEX(1:4,12)=HE20000000000000000000001"); // read alone three times, it is written
    }

    @Test
    public void writeUserDataInHexWritesItsBytesAndKeepsABadEntryOpen() throws Exception {
        // Only the reader's setup matters here; its socket is not used.
        uhfReader();
        WriteUserDataActivity write = tagAction("pref_write_user_data", WriteUserDataActivity.class);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(0); // HEX
        settle(100);
        EditText data = (EditText) write.findViewById(R.id.editData);
        // "4G" is not hex, so the entry screen stays open.
        data.setText("4G");
        write.findViewById(R.id.btn_write_data).performClick();
        assertTrue(!write.isFinishing());
        data.setText("48 69 21");
        write.findViewById(R.id.btn_write_data).performClick();
        // The spaced hex "48 69 21" decodes to the bytes of "Hi!", which come back in the data
        // extra.
        assertEquals("Hi!", shadowOf(write).getResultIntent().getStringExtra("data"));
    }
}
