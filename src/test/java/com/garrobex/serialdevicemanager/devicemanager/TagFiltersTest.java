package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.bluetooth.BluetoothSocket;
import android.preference.PreferenceManager;
import android.app.AlertDialog;
import android.widget.EditText;

import com.garrobex.serialdevicemanager.settings.TagFiltersSettings;
import org.robolectric.shadows.ShadowDialog;

import com.garrobex.serialdevicemanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A tag added on the tag filter screen filters that tag's scans (its own JVM: the filter singleton keeps the first context it is given). */
public class TagFiltersTest extends SdmTestBase {
    @Test
    public void tagAddedToTheIgnoreListFiltersItsScan() throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        // the data filter screen opens the tag list; "+" adds a tag to the ignore list
        TagFiltersSettings tags = Robolectric.buildActivity(TagFiltersSettings.class,
                new Intent(activity, TagFiltersSettings.class).putExtra("filter_pattern", "Ignore listed tags")).setup().get();
        settle(200);
        tags.findViewById(R.id.fab_add_tag).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_tag_value)).setText("e200001");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_tag_type_filters_sdm", "Ignore listed tags").commit();
        sdm.reopenDataFilter(); // as the data filter screen does when it closes
        scan(socket, "E200001");
        scan(socket, "E200002");
        await("data " + SPP + " E200002");
        assertTrue(events.toString(), !events.contains("data " + SPP + " E200001"));
    }
}
