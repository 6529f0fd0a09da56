/*
 * Builds a settings screen from an XML resource for three sounds and some buttons: a sound on each
 * scan, a sound on scan present, and an out-of-range alarm with sound and vibrate options, plus
 * buttons that open other settings activities. A sound is chosen either in the ringtone picker,
 * started with request codes 1, 2 or 4, or through a dialog that installs a default sound from the
 * app's raw resources. onActivityResult turns the picked URI into a title for the preference
 * summary and stores the URI string through saveSoundFilePreference. The alarm checkbox adds its
 * sound and vibrate checkboxes to the screen or removes them. onResume rebuilds the filter and
 * scan-modification summaries from stored values each time the screen returns.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

public class CommonSettingsFragmentSdm extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys are used both for reading and writing the default SharedPreferences and for
     * findPreference in onCreate. They must match keys in the loaded XML, or the lookups return
     * null and the following listener calls throw.
     */
    public static String soundOnScanKey = "pref_sound_on_scan";
    public static String soundFileOnScanKey = "pref_sound_file_on_scan_sdm";

    public static String soundOnScanPresentKey = "pref_sound_on_scan_present";
    public static String soundFileOnScanPresentKey = "pref_sound_file_on_scan_present_sdm";

    public static String alarmOutOfRangeSoundEnableKey = "pref_alarm_out_of_range_sound_enable";
    /**
     * This key holds the chosen alarm sound URI as a string. Its title is shown as the summary of
     * the enable checkbox, not of a preference of its own.
     */
    public static String alarmOutOfRangeSoundKey = "pref_alarm_out_of_range_sound";
    public static String alarmOutOfRangeVibrateKey = "pref_alarm_out_of_range_vibrate";
    public static String alarmOutOfRangeKey = "pref_alarm_out_of_range";
    public static String launchAppForScanDataKey = "pref_launch_app_for_scan_data";

    /**
     * These are set once in onCreate and then used by the listeners, dialogs and onActivityResult.
     */
    private CheckBoxPreference soundOnScanPref;
    private Preference soundFileOnScanPref;

    private CheckBoxPreference soundOnScanPresentPref;
    private Preference soundFileOnScanPresentPref;

    private CheckBoxPreference alarmOutOfRangeSoundEnablePref;
    private CheckBoxPreference alarmOutOfRangePref;
    private CheckBoxPreference alarmOutOfRangeVibratePref;
    /**
     * These are read in onCreate, and the sound-on-scan one is also updated when its sound is
     * saved. Empty means no sound chosen, which triggers the prompt when the matching checkbox is
     * enabled.
     */
    String soundFileOnScanUri;
    String soundFileOnScanPresentUri;

    /**
     * These summaries are rewritten by updateSummaries on every onResume.
     */
    Preference filterButton;
    Preference scanModificationButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the findPreference calls, which search only the hierarchy this
        // inflates.
        addPreferencesFromResource(R.xml.common_scanners_pref_sdm);

        soundOnScanPref = (CheckBoxPreference)findPreference(soundOnScanKey);
        soundFileOnScanPref = (Preference)findPreference(soundFileOnScanKey);

        soundOnScanPresentPref = (CheckBoxPreference)findPreference(soundOnScanPresentKey);
        soundFileOnScanPresentPref = (Preference)findPreference(soundFileOnScanPresentKey);

        alarmOutOfRangeSoundEnablePref = (CheckBoxPreference)findPreference(alarmOutOfRangeSoundEnableKey);
        alarmOutOfRangePref = (CheckBoxPreference)findPreference(alarmOutOfRangeKey);
        alarmOutOfRangeVibratePref = (CheckBoxPreference)findPreference(alarmOutOfRangeVibrateKey);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // The literal is the same string as soundFileOnScanKey. The null checks keep the later
        // length() calls from throwing, so an empty string is the only way "no sound" is
        // represented.
        soundFileOnScanUri = prefs.getString("pref_sound_file_on_scan_sdm","");
        if(soundFileOnScanUri == null) soundFileOnScanUri = "";

        soundFileOnScanPresentUri = prefs.getString(soundFileOnScanPresentKey,"");
        if(soundFileOnScanPresentUri == null) soundFileOnScanPresentUri= "";

        // On a device whose Build.MODEL contains "PDT-90P", this offers a default sound first; any
        // other device goes straight to the picker with code 1. Returning true marks the click as
        // handled.
        soundFileOnScanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (Build.MODEL.contains("PDT-90P")) {
                    showSoundOnScanDialog();
                } else {
                    pickRingtone(1);
                }
                return true;
            }
        });

        soundFileOnScanPresentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pickRingtone(4);
                return true;
            }
        });

        // The prompt appears only when the box is being ticked and no sound is stored. For
        // example, ticking it with soundFileOnScanUri "" opens the picker, while ticking it with a
        // saved URI does nothing extra. Returning true lets the tick persist even if the user then
        // backs out of the picker.
        soundOnScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    boolean soundOnScanEnabled = ((Boolean) newValue).booleanValue();
                    if ((soundOnScanEnabled == true) && (soundFileOnScanUri.length() == 0)) {
                        if (Build.MODEL.contains("PDT-90P")) {
                            showSoundOnScanDialog();
                        } else {
                            pickRingtone(1);
                        }
                    }
                }
                return true;
            }
        });

        // Unlike sound on scan, this first shows an explanatory dialog before the picker opens.
        soundOnScanPresentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    boolean soundOnScanEnabled = (Boolean) newValue;
                    if ((soundOnScanEnabled == true) && (soundFileOnScanPresentUri.length() == 0)) {
                        showSoundOnScanPresentDialog();
                    }
                }
                return true;
            }
        });

        // For each stored URI, the summary becomes the ringtone title reported by RingtoneManager,
        // and an empty URI gives an empty summary.
        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load pref_sound_file_on_scan_sdm=%s\n", soundFileOnScanUri);
        Ringtone manager = null;

        if(soundFileOnScanUri.length() > 0) {
            Uri sound_file_Iri = Uri.parse(soundFileOnScanUri);
            manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
            String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
            soundFileOnScanPref.setSummary(ringtoneTitle);
        }
        else {
            soundFileOnScanPref.setSummary("");
        }

        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load strSoundOnScanPresentUri=%s\n", soundFileOnScanPresentUri);
        if(soundFileOnScanPresentUri.length() > 0) {
            Uri sound_file_Iri = Uri.parse(soundFileOnScanPresentUri);
            manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
            String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
            soundFileOnScanPresentPref.setSummary(ringtoneTitle);
        }
        else {
            soundFileOnScanPresentPref.setSummary("");
        }

        // The new value is passed on directly because this listener runs before the preference
        // stores it, so reading prefs here would still give the old state.
        alarmOutOfRangePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean showAlarmControls = (Boolean)newValue;
                    setAlarmControlsVisible(showAlarmControls);
                }
                return true;
            }
        });

        // The initial visibility comes from the stored value. When nothing is stored, the default
        // false hides the sound and vibrate checkboxes.
        Boolean showAlarmControls = prefs.getBoolean (alarmOutOfRangeKey, false);
        setAlarmControlsVisible(showAlarmControls);


        boolean enableSound = prefs.getBoolean(alarmOutOfRangeSoundEnableKey, false);
        String alarmSound = prefs.getString(alarmOutOfRangeSoundKey, "");
        // With the sound disabled, the summary stays blank even if a URI is still stored. For
        // example, enable=false and a saved URI give summary "".
        if(enableSound == false) {
            alarmSound = "";
        }

        // Every tick opens the dialog, even if an alarm sound was saved before. Unticking leaves
        // the stored URI and the summary unchanged.
        alarmOutOfRangeSoundEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    boolean soundOnScanEnabled = ((Boolean) newValue).booleanValue();
                    if (soundOnScanEnabled == true) {
                        showOutOfRangeRingtoneDialog();
                    }
                }
                return true;
            }
        });


        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load pref_sound_file_on_scan_sdm=%s\n", alarmSound);
        if(alarmSound.length() > 0) {
            Uri soundFileIri = Uri.parse(alarmSound);
            Ringtone manager1 = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundFileIri);
            String ringtoneTitle = manager1.getTitle(getActivity().getApplicationContext());
            alarmOutOfRangeSoundEnablePref.setSummary(ringtoneTitle);
        }
        else {
            alarmOutOfRangeSoundEnablePref.setSummary("");
        }


        filterButton = (Preference)findPreference("pref_filter_sdm_btn");
        filterButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openDataFilterSettings();
                return true;
            }
        });

        scanModificationButton = (Preference)findPreference("pref_scan_modification_sdm_btn");
        scanModificationButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openScanModificationSettings();
                return true;
            }
        });


        // The trigger button is kept only when bEnableTriggersOption is set. removePreference acts
        // only on direct children, so this button must sit directly inside the
        // "mobile_device_options" screen.
        SdmCommonParams commonParams = DeviceListSingleton.getInstance().getCommonParams();
        Preference triggers = (Preference)findPreference("pref_triggers_sdm_btn");
        if (commonParams.bEnableTriggersOption) {
            triggers.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openTriggerSettings();
                    return true;
                }
            });
        }
        else {
            PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("mobile_device_options");
            preferenceScreen.removePreference(triggers);
        }
    }

    /**
     * The removed preferences stay referenced by their fields, which is what lets a later call add
     * them back. Both branches work on the root screen.
     */
    private void setAlarmControlsVisible(boolean showAlarmControls) {
        if (!showAlarmControls) {
            getPreferenceScreen().removePreference(alarmOutOfRangeSoundEnablePref);
            getPreferenceScreen().removePreference(alarmOutOfRangeVibratePref);
        }
        else {
            getPreferenceScreen().addPreference(alarmOutOfRangeSoundEnablePref);
            getPreferenceScreen().addPreference(alarmOutOfRangeVibratePref);
        }
    }

    /**
     * Builds the scan-modification summary and the filter summary. The scan-modification text is
     * "Disabled" unless clipping is on. For example, clip on, start "2" and end "1" give "Clip at
     * start:2\nClip at end:1".
     */
    private void updateSummaries() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        String units = "Disabled";
        boolean bClipScanData = prefs.getBoolean("pref_clip_scan_data_btn", false);
        if(bClipScanData){
            String start = prefs.getString("clip_at_start_sdm", "");
            String end = prefs.getString("clip_at_end_sdm", "");
            units = String.format("Clip at start:%s\nClip at end:%s", start, end);
        }


        String strDataFilter = "Tag Filters";
        String stTagFilterPref = prefs.getString("pref_tag_type_filters_sdm", "Disabled");
        // Entry 0 of the array is treated as off, entry 1 shows an ignore count via
        // getFilterEnabledCount(0), and entry 2 shows an allow count via getFilterEnabledCount(1).
        // A stored value matching none of them leaves just "Tag Filters".
        String []tagFilterPatterns = getResources().getStringArray(R.array.tag_filter_pattern_list_sdm);
        if (!stTagFilterPref.equals(tagFilterPatterns[0])) {
            DataFilterSingleton dataFilter = DataFilterSingleton.getInstance(getActivity());
            if(stTagFilterPref.equals(tagFilterPatterns[1])) {
                strDataFilter += String.format(". Ignore: %d", dataFilter.getFilterEnabledCount(0));
            }
            else if(stTagFilterPref.equals(tagFilterPatterns[2])) {
                strDataFilter += String.format(". Allow: %d", dataFilter.getFilterEnabledCount(1));
            }
        }
        else {
            strDataFilter += ": Disabled";
        }

        String strFilterSettings = strDataFilter + "\n";

        // "Never post duplicate" takes precedence, and see-as-new is checked only when it is off.
        // For example, no-dup off, see-as-new on and value "30" give a second line "See as new
        // after: 30". With both off, the summary ends in a bare newline.
        boolean disableDuplicate = prefs.getBoolean("pref_data_filter_no_dup_post_db_sdm", false);
        if(disableDuplicate) {
            strFilterSettings += "Never post duplicate";
        }
        else {
            boolean disableOldData = prefs.getBoolean("pref_data_filter_see_as_new_sdm", false);
            if (disableOldData) {
                strFilterSettings += "See as new after: " + prefs.getString("pref_data_filter_see_as_new_value_sdm", "0");
            }
        }

        filterButton.setSummary(strFilterSettings);

        scanModificationButton.setSummary(units);
    }

    private void openScanModificationSettings() {
        final Intent triggerSettingsIntent = new Intent(getActivity(), ScanModificationSettingsActivitySDM.class);
        startActivity(triggerSettingsIntent);
    }

    private void openTriggerSettings() {
        final Intent scanerListDialog = new Intent(getActivity(), TriggerSettingsActivitySDM.class);
        startActivity(scanerListDialog);
    }

    /**
     * Request code 3 has no case in onActivityResult. The filter summary is refreshed instead by
     * updateSummaries in onResume when this screen comes back.
     */
    private void openDataFilterSettings() {
        final Intent scanerListDialog = new Intent(getActivity(), DataFilterSettingsActivitySDM.class);
        startActivityForResult(scanerListDialog, 3);
    }


    /**
     * Because summaries are rebuilt here, changes made in the scan-modification and data-filter
     * activities show up as soon as this screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateSummaries();
    }

    @Override
    public void onStop() {
        super.onStop();
        // This undoes the registration made in onResume.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons. "Set
     * default" resolves a URI for "BTDisconnect" through pathAlarmsFileToUri. If that returns null
     * it falls back to saveas with R.raw.disconnect, and if that also returns null, to an
     * android.resource URI built from the package name and resource id. The result's title and URI
     * are then stored. "Select" opens the picker with code 2.
     */
    private void showOutOfRangeRingtoneDialog(){
        AlertDialog.Builder dlgAddTemplate = new AlertDialog.Builder(getActivity());
        dlgAddTemplate.setCancelable(false);
        dlgAddTemplate.setTitle("Out of range ringtone");
        dlgAddTemplate.setMessage("Do you want to select ringtone?");
        dlgAddTemplate.setPositiveButton("Set default", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String soundFileName = "BTDisconnect";
                Uri soundUri = UtilsSDM.pathAlarmsFileToUri(getActivity(), soundFileName);
                if (null == soundUri) {
                    // Create file from resources
                    soundUri = UtilsSDM.saveas(getActivity(), R.raw.disconnect, soundFileName);
                    if (null == soundUri) {
                        // Cannot  save to file - use directly from resources
                        soundUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.disconnect);
                    }
                }
                String sound_fileName = soundUri.toString();
                Ringtone manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
                String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
                alarmOutOfRangeSoundEnablePref.setSummary(ringtoneTitle);
                saveSoundFilePreference(alarmOutOfRangeSoundKey, sound_fileName);
            }
        });
        dlgAddTemplate.setNegativeButton("Select", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickRingtone(2);
            }
        });
        AlertDialog errDlg = dlgAddTemplate.create();
        errDlg.show();
    }


    /**
     * Cancel has no listener, so it only closes the dialog and leaves the checkbox ticked with no
     * sound stored.
     */
    private void showSoundOnScanPresentDialog(){
        AlertDialog.Builder dlgAddTemplate = new AlertDialog.Builder(getActivity());
        dlgAddTemplate.setCancelable(false);
        dlgAddTemplate.setTitle("Sound on scan present");
        dlgAddTemplate.setMessage("This control works only for devices that provide 'Card Present' status.\n" +
                "For example like the idChamp RS4-5127");
        dlgAddTemplate.setPositiveButton("Ok, Select sound", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickRingtone(4);
            }
        });
        dlgAddTemplate.setNegativeButton("Cancel", null);
        AlertDialog errDlg = dlgAddTemplate.create();
        errDlg.show();
    }


    /**
     * "Set default" resolves the barcode sound the same way as the alarm default. It also makes
     * sure an "A9UHF" sound exists through saveas, ignoring that call's result. Only the barcode
     * URI is stored, under soundFileOnScanKey.
     */
    private void showSoundOnScanDialog() {
        AlertDialog.Builder dlgAddTemplate = new AlertDialog.Builder(getActivity());
        dlgAddTemplate.setCancelable(false);
        dlgAddTemplate.setTitle("Sound on scan");
        dlgAddTemplate.setMessage("Do you want to select ringtone or set default?\n" +
                "Default: substitute these files to change sounds:\n" +
                "Barcode scanner - A9barcode.mp3\n" +
                "UHF scanner - A9uhf.mp3");
        dlgAddTemplate.setPositiveButton("Set default", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String soundFileName = "A9Barcode";
                Uri soundUri = UtilsSDM.pathAlarmsFileToUri(getActivity(), soundFileName);
                // Always ensure UHF sound exists
                Uri soundUriUhf = UtilsSDM.pathAlarmsFileToUri(getActivity(), "A9UHF");
                if(null == soundUriUhf) {
                    UtilsSDM.saveas(getActivity(), R.raw.a9uhf, "A9UHF");
                }

                if (null == soundUri) {
                    // if file does not exists - create one from resources
                    soundUri = UtilsSDM.saveas(getActivity(), R.raw.a9barcode, soundFileName);
                    if (null == soundUri) {
                        // Cannot  save to file - use directly from resources
                        soundUri = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.a9barcode);
                    }
                }
                String sound_fileName = soundUri.toString();
                Ringtone manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
                String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
                soundFileOnScanPref.setSummary(ringtoneTitle);

                saveSoundFilePreference(soundFileOnScanKey, sound_fileName);
            }
        });
        dlgAddTemplate.setNegativeButton("Select", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pickRingtone(1);
            }
        });
        AlertDialog errDlg = dlgAddTemplate.create();
        errDlg.show();
    }

    // Request codes: 1 - sound on scan, 2 - out of range alarm, 4 - sound on scan present
    private void pickRingtone(int iact) {
        // The picker lists notification sounds, and its result returns through onActivityResult
        // under the given code.
        Intent in = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        in.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(in, iact);
    }

    /**
     * Each case acts only on RESULT_OK with a non-null picked URI. A cancelled picker or a null
     * URI keeps the previous summary and stored value. Codes without a case, such as 3, do nothing
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                if(getActivity().RESULT_OK == resultCode) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN.sound_file_Iri=%s\n", uri.toString());
                        String sound_fileName = uri.toString();
                        Ringtone manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
                        soundFileOnScanPref.setSummary(ringtoneTitle);
                        saveSoundFilePreference(soundFileOnScanKey, sound_fileName);
                    }
                }
                break;
            case 4:
                if(getActivity().RESULT_OK == resultCode) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT.sound_file_Iri=%s\n", uri.toString());
                        String sound_fileName = uri.toString();
                        Ringtone manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
                        soundFileOnScanPresentPref.setSummary(ringtoneTitle);
                        saveSoundFilePreference(soundFileOnScanPresentKey, sound_fileName);
                    }
                }
                break;
            case 2:
                if(getActivity().RESULT_OK == resultCode) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE.sound_file_Iri=%s\n", uri.toString());
                        String sound_fileName = uri.toString();
                        Ringtone manager = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
                        String ringtoneTitle = manager.getTitle(getActivity().getApplicationContext());
                        alarmOutOfRangeSoundEnablePref.setSummary(ringtoneTitle);
                        saveSoundFilePreference(alarmOutOfRangeSoundKey, sound_fileName);
                    }
                }
                break;
        }
    }

    /**
     * Only the scan-sound field is mirrored here. That keeps the sound-on-scan checkbox from
     * prompting again once a sound is stored. commit() writes synchronously on the calling thread,
     * and its boolean result is not checked.
     */
    private void saveSoundFilePreference(String key, String filename) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor pEdit = prefs.edit();
        pEdit.putString(key, filename);
        if (soundFileOnScanKey.equals(key)) soundFileOnScanUri = filename;
        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.save saveSoundFileName=%s\n", filename);
        pEdit.commit();
    }

    public void noOp() {}

}
