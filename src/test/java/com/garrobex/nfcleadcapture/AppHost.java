package com.garrobex.nfcleadcapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.garrobex.blelib.BLEService;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Android's part in starting the app: permissions granted, the launcher activity started, the bound services created. */
public class AppHost {

    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<BluetoothService> spp = bindable(app, BluetoothService.class);
        ServiceController<BLEService> ble = bindable(app, BLEService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // the services start once the activity has asked for them
        spp.create();
        ble.create();
        idle(1000);
        return main;
    }

    /** Readies a bound service as Android does: its binder answers the bind, the service is created by the caller. */
    public static <T extends Service> ServiceController<T> bindable(Application app, Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service);
        ComponentName name = new ComponentName(app, service);
        IBinder binder = ReflectionHelpers.getField(controller.get(), "binder");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
        return controller;
    }

    public static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
