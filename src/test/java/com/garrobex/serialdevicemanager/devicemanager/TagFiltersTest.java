package com.garrobex.serialdevicemanager.devicemanager;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.TagFiltersSettings;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import com.garrobex.serialdevicemanager.R;

import org.junit.Test;

/** A tag added on the tag filter screen filters that tag's scans (its own JVM: the filter singleton keeps the first context it is given). */
public class TagFiltersTest extends SdmTestBase {
    private static PreferenceFragment settings(Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
    }

    private static void click(Preference button) {
        button.getOnPreferenceClickListener().onPreferenceClick(button);
    }

    /** Goes the user's way to the tag list, sets the filter mode and adds the tag on it; the scanner's socket. */
    private BluetoothSocket addTag(String mode, String tag, boolean enabled) throws Exception {
        start();
        BluetoothSocket socket = connectSpp();
        // device manager menu: common settings, its data filter, there the tag filter mode and the tag list
        DeviceManagerActivity manager = deviceManager();
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.common_option));
        CommonSettingsActivitySDM common = open(manager, CommonSettingsActivitySDM.class);
        click(settings(common).findPreference("pref_filter_sdm_btn"));
        DataFilterSettingsActivitySDM filter = open(common, DataFilterSettingsActivitySDM.class);
        ((ListPreference) settings(filter).findPreference("pref_tag_type_filters_sdm")).setValue(mode);
        click(settings(filter).findPreference("pref_tag_filters_btn"));
        TagFiltersSettings tags = open(filter, TagFiltersSettings.class);
        // "+" adds a tag to the list
        tags.findViewById(R.id.fab_add_tag).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_tag_value)).setText(tag);
        ((CheckBox) dialog.findViewById(R.id.chb_enabled)).setChecked(enabled);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);
        filter.onBackPressed();
        closeScreens(); // the data filter screen applies its settings when it stops
        return socket;
    }

    @Test
    public void tagAddedToTheIgnoreListFiltersItsScan() throws Exception {
        BluetoothSocket socket = addTag("Ignore listed tags", "e200001", true);
        scan(socket, "E200001");
        scan(socket, "E200002");
        await("data " + SPP + " E200002");
        assertTrue(events.toString(), !events.contains("data " + SPP + " E200001"));
    }

    @Test
    public void switchedOffTagPlaysNoPartInFiltering() throws Exception {
        BluetoothSocket socket = addTag("Allow only listed tags", "e200001", false);
        scan(socket, "E200001");
        settle(500);
        assertTrue(events.toString(), !events.contains("data " + SPP + " E200001"));
    }
}
