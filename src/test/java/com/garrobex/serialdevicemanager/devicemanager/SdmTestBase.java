package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import java.util.UUID;
import android.os.Looper;

import com.garrobex.blelib.BLEService;
import com.garrobex.nfcleadcapture.AppHost;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.RfcommChannelShadow;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** SdmHandler started as the app starts it (SDM.java), on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfcommChannelShadow.class)
public abstract class SdmTestBase {
    static final String SPP = "00:11:22:33:44:55";
    final List<String> events = new ArrayList<>();
    SdmHandler sdm;
    Activity activity;

    final iSdmCallbacks callbacks = new iSdmCallbacks() {
        public void onConnectionStatus(String address, int status) { events.add("status " + address + " " + status); }
        public void onReceiveData(String address, int id1, int id2, Object data) { events.add("data " + address + " " + (data instanceof byte[] ? new String((byte[]) data) : data)); }
    };

    /** Binds the library's services as Android would, then starts the library like SDM.java. */
    void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdm = (SdmHandler) SdmSingleton.getInstance();
        sdm.setLogging(activity, true, new File(activity.getFilesDir(), "sdm/log.txt").getPath());
        ServiceController<BluetoothService> spp = AppHost.bindable(RuntimeEnvironment.getApplication(), BluetoothService.class);
        ServiceController<BLEService> ble = AppHost.bindable(RuntimeEnvironment.getApplication(), BLEService.class);
        assertEquals(0, sdm.init(activity, callbacks, new File(activity.getFilesDir(), "sdm").getPath()));
        spp.create();
        ble.create();
        settle(1000);
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens the screen that the given one started last, as Android would. */
    <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle(300);
        return controller.get();
    }

    /** The device manager, as the library opens it. */
    DeviceManagerActivity deviceManager() {
        sdm.showDeviceManager();
        return open(activity, DeviceManagerActivity.class);
    }

    /** Clicks the button row that a settings screen shows for a preference. */
    static void clickRow(Activity screen, String key) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        ListView rows = fragment.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == fragment.findPreference(key)) {
                assertTrue(rows.getAdapter().getView(i, null, rows).performClick());
            }
        }
    }

    /** Closes the opened screens, as the library's screens keep their running instance in statics. */
    void closeScreens() {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
    }

    @After
    public void stop() {
        closeScreens();
        sdm.deinit();
        settle(200);
        // the next test's library reads its own data filter settings
        ReflectionHelpers.setStaticField(DataFilterSingleton.class, "ourInstance", null);
    }

    /** Runs the main looper in step with the real time that the link's threads and timers use. */
    static void settle(int ms) {
        for (int i = 0; i < ms / 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Settles until the event arrives, for at most five seconds. */
    void await(String event) {
        for (int i = 0; i < 50 && !events.contains(event); i++) settle(100);
        assertTrue(events.toString(), events.contains(event));
    }

    /** Connects a classic scanner (a barcode scanner unless named) by address and returns the far end of its RFCOMM socket. */
    BluetoothSocket connectSpp() throws Exception {
        return connectSpp("Barcode scanner");
    }

    BluetoothSocket connectSpp(String name) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SPP);
        shadowOf(device).setName(name);
        assertEquals(0, sdm.connect(SPP, name, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        await("status " + SPP + " 3");
        settle(1500); // the scanner's setup follows a second after the link
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    static void scan(BluetoothSocket socket, String barcode) throws Exception {
        reply(socket, barcode + "\r");
    }

    /** The device sends the text as it is. */
    static void reply(BluetoothSocket socket, String text) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
        shadowOf(socket).getInputStreamFeeder().flush(); // the link reads it now, not at its next one-second poll
        settle(600);
    }

}
