/*
 * Tests LIBHandler from init to deinit on Robolectric, with BLEService bound through the shadow
 * application. connectWithService connects to a fake device with one service and its
 * characteristics. It keeps the library's GATT callback in stack and wraps it, so a write is
 * reported after the write call returns. notify plays the device changing a value. The callbacks
 * record every library event as a string in events, and the tests check those strings after idling
 * the main looper. The tests cover scanning, connecting, writing, disconnecting, the timeout, the
 * TruConnect name exchange and the status notification screen.
 */
package com.garrobex.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library as the Serial Device Manager's BleHandler drives it, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class LIBHandlerTest {
    static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * SERVICE and CHAR are 16-bit UUIDs 0xfff0 and 0xfff1 on the Bluetooth base UUID.
     */
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String CHAR = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * TRU_SERVICE holds three characteristics. In the name test, TRU_MODE takes the mode bytes and
     * TRU_TX carries the module's answers.
     */
    static final String TRU_SERVICE = "175f8f23-a570-49bd-9627-815a6a27de2a";
    static final String TRU_MODE = "20b9794f-da1a-4d14-8014-a0fb9cefb2f7";
    static final String TRU_RX = "1cce1ea8-bd34-4813-a00a-c76e028fadcb";
    static final String TRU_TX = "cacc07ff-ffff-4c48-8fae-a9ef71b75e26";

    final List<String> events = new ArrayList<>();
    /**
     * Holds the bytes of the latest onDataRead.
     */
    byte[] lastRead;
    LIBHandler handler;
    /**
     * The library's own GATT callback, so the test can call it directly and the wrapper can
     * forward to it.
     */
    BluetoothGattCallback stack;

    /**
     * The status string carries the numeric state. The tests expect 3 after connecting, 1 when the
     * device never answers and 0 after disconnecting.
     */
    final LIBCallbacks callbacks = new LIBCallbacks() {
        public void RegistredInService() { events.add("registered"); }
        public void onBLEServiceConnected() { events.add("service"); }
        public void onBLEServiceDisConnected() { events.add("service lost"); }
        public void onConnectionStatus(String a, String n, int s) { events.add("status " + a + " " + s); }
        public void onError(String a, int e, String t) { events.add("error " + a + " " + e); }
        public void onCharacteristics(String a, ArrayList<ServiceCharacteristic> l) {
            for (ServiceCharacteristic sc : l) events.add("char " + sc.getService() + "/" + sc.getCharacteristic());
        }
        public void onDataRead(String a, String c, byte[] d) { events.add("read " + c); lastRead = d; }
        public void onDataWrite(String a, String c) { events.add("written " + c); }
        public void onTruBleName(String a, int s, String n) { events.add("name " + LIBHandler.getStatusBLENAME(s) + " " + n); }
        public void onNotification(String a, int s, ArrayList<DeviceSerializable> l) { }
        public void onBleName1862(String a, int s, String n) { }
    };

    @Before
    public void startLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        // The adapter must be enabled before init.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BLEService service = Robolectric.setupService(BLEService.class);
        // bindService for BLEService receives this real service's binder. The idle after init
        // delivers the connection, after which "registered" is in events.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(new Intent()));
        handler = new LIBHandler(new BLEDeviceList(new SearchableList<>()));
        handler.SetCallbacks(callbacks);
        assertEquals(0, handler.init(activity));
        idle();
    }

    @After
    public void stop() {
        handler.deinit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects to a device that offers one service with the given characteristics. */
    private BluetoothGatt connectWithService(String serviceUuid, String... characteristics) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The shadow device records the BluetoothGatt that connect opened, and get(0) is that
        // first one.
        assertEquals(0, handler.connect(ADDRESS, false));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(serviceUuid), 0);
        for (String uuid : characteristics) {
            gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        // The service must be discoverable before notifyConnection, because the idle that follows
        // lets the library discover services and report its characteristics.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        // the stack reports a write later, not from inside writeCharacteristic as the shadow does
        stack = shadowOf(gatt).getGattCallback();
        // Only writes and connection changes are forwarded. Other callbacks the shadow sends after
        // this point reach nobody, which is why notify calls stack directly.
        final Handler later = new Handler(Looper.getMainLooper());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Posting makes the write report run at the next idle, after writeCharacteristic
                // has returned.
                later.post(() -> stack.onCharacteristicWrite(g, c, status));
            }
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                stack.onConnectionStateChange(g, status, newState);
            }
        });
        return gatt;
    }

    /** The device notifies a new value of one of its characteristics. */
    private void notify(BluetoothGatt gatt, String serviceUuid, String uuid, byte[] value) {
        // Sets the value on the same characteristic object that discovery gave the library, then
        // calls its callback as the stack would.
        BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(uuid));
        ch.setValue(value);
        stack.onCharacteristicChanged(gatt, ch);
        idle();
    }

    @Test
    public void scanReportsAFoundDevice() {
        final List<String> found = new ArrayList<>();
        handler.SetCallbacksScanner(new LIBCallbacksScanner() {
            public void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList list) {
                // list.size() is the size of the library's BLEDeviceList.
                found.add(device.getAddress() + " " + rssi + " " + list.size());
            }
            public void onScanFinished() { }
            public void onErrorScanner(String error) { }
        });
        assertTrue(handler.startBLEScan());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Scanfob UHF");
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // {2, 1, 6} is one advertising structure of length 2, with type 1 for flags and value 6.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                    new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0));
        }
        idle();
        // One line for the one result: the address, RSSI -60, and a list holding one device.
        assertEquals("[" + ADDRESS + " -60 1]", found.toString());
    }

    @Test
    public void connectDiscoversServicesAndDeliversNotifiedData() {
        assertTrue(events.toString(), events.contains("registered"));
        BluetoothGatt gatt = connectWithService(SERVICE, CHAR);
        assertTrue(events.toString(), events.contains("status " + ADDRESS + " 3"));
        assertTrue(events.toString(), events.contains("char " + SERVICE + "/" + CHAR));

        notify(gatt, SERVICE, CHAR, new byte[] {0x02, '1', '2', '3', 0x03});
        assertTrue(events.toString(), events.contains("read " + CHAR));
        assertArrayEquals(new byte[] {0x02, '1', '2', '3', 0x03}, lastRead);
    }

    @Test
    public void stringWriteReachesTheCharacteristic() {
        BluetoothGatt gatt = connectWithService(SERVICE, CHAR);
        // Returning 0 only accepts the write. The "written" event appears after idle runs the
        // posted report.
        assertEquals(0, handler.writeData(ADDRESS, CHAR, "TRIG\r"));
        idle();
        assertArrayEquals("TRIG\r".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(events.toString(), events.contains("written " + CHAR));
    }

    @Test
    public void writeToADeviceNotConnectedIsRefused() {
        // A write to a device that was never connected gets 4, and an address cut short to "00:11"
        // makes connect return 1.
        assertEquals(4, handler.writeData(ADDRESS, CHAR, "TRIG\r"));
        assertEquals(1, handler.connect("00:11", false));
    }

    @Test
    public void deviceThatNeverAnswersReportsConnectionFailure() {
        assertEquals(0, handler.connect(ADDRESS, false));
        // Moves the main looper 30 s ahead so that a timeout the library posted can fire without
        // an answer from the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(events.toString(), events.contains("status " + ADDRESS + " 1"));
    }

    @Test
    public void disconnectReportsTheDeviceGone() {
        BluetoothGatt gatt = connectWithService(SERVICE, CHAR);
        assertEquals(0, handler.disconnect(ADDRESS, false));
        // disconnect returns 0 at once, but the state 0 report waits until the shadow reports the
        // disconnection.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        idle();
        assertTrue(events.toString(), events.contains("status " + ADDRESS + " 0"));
        // Once the device is gone, writes are refused with 4, the same as before any connect.
        assertEquals(4, handler.writeData(ADDRESS, CHAR, "TRIG\r"));
    }

    @Test
    public void truConnectNameIsReadInCommandModeAndStreamModeRestored() {
        // Getting the name takes several steps. The library writes mode 3, and the module confirms
        // mode 3. Next the library sends three commands in turn, each only after the module
        // answers the one before. Each answer repeats the command, then a line starting with R,
        // then the result. After the name arrives, the library writes mode 1, and the module's
        // confirmation of mode 1 produces the last event.
        BluetoothGatt gatt = connectWithService(TRU_SERVICE, TRU_MODE, TRU_RX, TRU_TX);
        assertEquals(0, handler.getTruBleName(ADDRESS));
        idle();
        assertArrayEquals(new byte[] {3}, shadowOf(gatt).getLatestWrittenBytes());
        // the module answers in remote command mode, then to each command
        notify(gatt, TRU_SERVICE, TRU_MODE, new byte[] {3});
        assertEquals("set sy c h 1\r", new String(shadowOf(gatt).getLatestWrittenBytes()));
        notify(gatt, TRU_SERVICE, TRU_TX, "set sy c h 1\r\nR000009\r\nSuccess\r\n".getBytes());
        assertEquals("set sy c e 1\r", new String(shadowOf(gatt).getLatestWrittenBytes()));
        notify(gatt, TRU_SERVICE, TRU_TX, "set sy c e 1\r\nR000009\r\nSuccess\r\n".getBytes());
        assertEquals("get us v\r\n", new String(shadowOf(gatt).getLatestWrittenBytes()));
        notify(gatt, TRU_SERVICE, TRU_TX, "get us v\r\nR000011\r\nScanfob-1\r\n".getBytes());
        assertTrue(events.toString(), events.contains("name BLENAME_RECEIVED Scanfob-1"));
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        notify(gatt, TRU_SERVICE, TRU_MODE, new byte[] {1});
        // The finish event carries a null name.
        assertEquals("name BLENAME_FINISHED null", events.get(events.size() - 1));
    }

    @Test
    public void statusNotificationOpensNotifControllerListingConnectedDevices() throws Exception {
        // Connecting is enough to post the notification that the test picks up as the first one.
        connectWithService(SERVICE, CHAR);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The PendingIntent's saved Intent is used to start NotifController as the notification
        // would.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        NotifController screen = Robolectric.buildActivity(NotifController.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.devices_connected);
        // The list of connected devices has one row, for the device at ADDRESS.
        assertEquals(1, list.getAdapter().getCount());
        TextView address = list.getAdapter().getView(0, null, list).findViewById(R.id.device_address);
        assertEquals(ADDRESS, address.getText().toString());
    }
}
