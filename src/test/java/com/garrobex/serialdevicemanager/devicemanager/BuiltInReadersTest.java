/*
 * Tests that set Build.MODEL before startup so the manager picks a built-in reader. Each test then
 * drives that reader through a broadcast scan, or through the device manager's settings buttons
 * and the screens they open. The same order holds throughout: model and hardware state first, then
 * start(), then a settle pause so background work lands before the assertions. The UHF test chains
 * three screens and hands the write screen's result back to the settings screen itself with
 * receiveResult. It then checks the tag through the same UHFService singleton it seeded.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.preference.PreferenceFragment;
import android.view.View;

import com.garrobex.serialdevicemanager.BuildInReaderSettingsActivity;
import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.WriteTagActivity;
import com.seuic.uhf.EPC;
import com.garrobex.nfcleadcapture.AppHost;
import com.garrobex.serialdevicemanager.builtinreaders.SeuicKeyService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import com.seuic.uhf.UHFService;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** The built-in readers that SdmHandler picks by Build.MODEL: their scans and their settings screen. */
public class BuiltInReadersTest extends SdmTestBase {
    @Test
    public void builtInReaderChosenByModelDeliversScan() {
        // The model is set before start(), so the reader choice made at startup sees it.
        ShadowBuild.setModel("TC75");
        start();
        // The broadcast carries the barcode in the extra the TC75 reader listens for; the same
        // digits are what the assertion looks for among the events.
        activity.sendBroadcast(new Intent("TC75-barcode-scan").putExtra("com.symbol.datawedge.data_string", "4006381333931"));
        settle(500);
        // The events text is the failure message, so a missing scan shows what did arrive instead.
        assertTrue(events.toString(), events.toString().contains("4006381333931"));
    }

    @Test
    public void builtInReaderRowOpensItsSettings() {
        ShadowBuild.setModel("TC75");
        start();
        settle(500);
        DeviceManagerActivity manager = deviceManager();
        View row = manager.findViewById(R.id.build_in_readers);
        assertEquals(View.VISIBLE, row.getVisibility());
        manager.findViewById(R.id.btnSettings).performClick();
        // The click only queues an intent; peekNextStartedActivity reads it without consuming it,
        // and scanner_index 0 ties this row's button to the first built-in reader.
        assertEquals(0, shadowOf(manager).peekNextStartedActivity().getIntExtra("scanner_index", -1));
        BuildInReaderSettingsActivity screen = open(manager, BuildInReaderSettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        // The screen must stay open and its fragment must have loaded at least one preference.
        assertTrue(!screen.isFinishing() && fragment.getPreferenceScreen().getPreferenceCount() > 0);
    }

    @Test
    public void builtInUhfReaderWritesTheEpcEnteredOnItsSettingsScreen() {
        ShadowBuild.setModel("PDT-90P");
        // The tag is placed in the reader's field before start, so it is already there when the
        // reader looks for one.
        UHFService.getInstance().putTagInField("E20000000000000000000001");
        // The service controller is prepared before start but created only afterwards.
        ServiceController<SeuicKeyService> keys = AppHost.bindable(RuntimeEnvironment.getApplication(), SeuicKeyService.class);
        start();
        keys.create(); // the scan-key service the device's barcode reader binds
        settle(500);
        DeviceManagerActivity manager = deviceManager();
        manager.findViewById(R.id.btnSettings2).performClick(); // the UHF reader's row
        BuildInReaderSettingsActivity screen = open(manager, BuildInReaderSettingsActivity.class);
        clickRow(screen, "pref_write_epc");
        // The request is kept so the write screen's result can later be handed to the settings
        // screen against this same intent.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        WriteTagActivity write = open(screen, WriteTagActivity.class);
        ((EditText) write.findViewById(R.id.editTag)).setText("E2000000000000000000000A");
        write.findViewById(R.id.btn_write_tag).performClick();
        // Robolectric does not pass a finished activity's result back by itself, so the write
        // screen's result intent is delivered here as RESULT_OK.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(write).getResultIntent());
        settle(1000); // the reader finds the tag and writes its EPC bank
        EPC tag = new EPC();
        // A single inventory with a 100 ms timeout must find the tag, and its id must now be the
        // EPC typed in, not the one seeded.
        assertTrue(UHFService.getInstance().inventoryOnce(tag, 100));
        assertEquals("E2000000000000000000000A", tag.getId());
    }
}
