package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
}
