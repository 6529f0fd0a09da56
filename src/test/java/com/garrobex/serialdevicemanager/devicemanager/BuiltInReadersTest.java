package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.BuildInReaderSettingsActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import org.robolectric.Robolectric;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The built-in reader that SdmHandler picks by Build.MODEL delivers its scans. */
public class BuiltInReadersTest extends SdmTestBase {
    @Test
    public void builtInReaderChosenByModelDeliversScan() {
        ShadowBuild.setModel("TC75");
        start();
        activity.sendBroadcast(new Intent("TC75-barcode-scan").putExtra("com.symbol.datawedge.data_string", "4006381333931"));
        settle(500);
        assertTrue(events.toString(), events.toString().contains("4006381333931"));
    }

    @Test
    public void builtInReaderRowOpensItsSettings() {
        ShadowBuild.setModel("TC75");
        start();
        settle(500);
        sdm.showDeviceManager();
        Intent open = shadowOf(activity).getNextStartedActivity();
        DeviceManagerActivity manager = Robolectric.buildActivity(DeviceManagerActivity.class, open).setup().get();
        settle(300);
        View row = manager.findViewById(R.id.build_in_readers);
        assertEquals(View.VISIBLE, row.getVisibility());
        manager.findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(manager).getNextStartedActivity();
        assertEquals(0, settings.getIntExtra("scanner_index", -1));
        BuildInReaderSettingsActivity screen = Robolectric.buildActivity(BuildInReaderSettingsActivity.class, settings).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(!screen.isFinishing() && fragment.getPreferenceScreen().getPreferenceCount() > 0);
    }
}
