/*
 * Edits the tag filter lists kept by DataFilterSingleton, one list per mode: 0 for IGNORE and 1
 * for ALLOW, matching modeNames. Choosing a mode in the spinner reloads its rows into tagEntries
 * and builds a new TagFilterAdapter. The adapter reports adds, removals and edits back through
 * TagFilterListener, and each is written to the database under the current filterMode before the
 * list and title are redrawn. While the collect box is ticked and the screen is resumed, it
 * announces that it can take scan data, and each scanned tag not yet stored opens the add dialog.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.InitDeinitActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.Arrays;
import java.util.List;

public class TagFiltersSettings extends InitDeinitActivity implements TagFilterAdapter.TagFilterListener {
    Toolbar toolbar;
    /**
     * Rows of the mode now shown; the same list object is handed to the adapter, and it is
     * replaced on every mode change.
     */
    public SearchableList<TagFilterEntry> tagEntries;

    Spinner modeSpinner;
    ListView tagListView;
    CheckBox collectCheckBox;

    private ArrayAdapter<TagFilterEntry> adapter;
    DataFilterSingleton dataFilter;

    List<String> filterPatterns;
    /**
     * Index of the selected spinner entry, used directly as the mode for every DataFilterSingleton
     * call.
     */
    int filterMode = 0;

    public final static String[] modeNames = {"MODE: IGNORE", "MODE: ALLOW"};
    /**
     * Mirrors the collect checkbox; it is read from preferences in onCreate and written back in
     * onPause.
     */
    boolean collectEnabled;
    boolean destroyed = false;

    //******************************************************
    // override of base class
    //******************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_filters_settings_sdm);

        filterPatterns = Arrays.asList(getResources().getStringArray(R.array.tag_filter_pattern_list_sdm));
        String modeString = getIntent().getStringExtra("filter_pattern");
        // Only an extra equal to the third entry of the pattern array starts in ALLOW mode; null
        // or any other value leaves IGNORE. get(2) throws if that array has fewer than three
        // entries.
        if(modeString != null && modeString.equals(filterPatterns.get(2))) filterMode = 1;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
        tagListView = (ListView) findViewById(R.id.lv_filter);

        TextView emptyView = (TextView) findViewById(android.R.id.empty);
        emptyView.setText(R.string.tap_plus_to_add_tag_sdm);
        tagListView.setEmptyView(emptyView);

        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, modeNames);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        modeSpinner = (Spinner) findViewById(R.id.spinner_tag_filter);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(filterMode);
        // The list is first loaded from this callback, since onCreate never calls loadTagsForMode
        // itself. The spinner reports its selection once it is laid out, which is after onCreate
        // has set collectCheckBox, so the reference used here is not null.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SdmHandler.gLogger.putt("TagFiltersSettings.filter_spinner. old position=%d new position=%d\n", filterMode, position);
                filterMode = position;
                loadTagsForMode(filterMode);
                // The checkbox text follows the mode so it names the list that scanned tags would
                // be added to.
                if(filterMode==0) collectCheckBox.setText("Add tags read to this IGNORE list");
                else collectCheckBox.setText("Add tags read to this ALLOW list");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add_tag);
        // Opens the adapter's edit dialog with index -1 and an empty pattern and name; the adapter
        // is only set after the first mode load.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TagFilterAdapter)adapter).showEditDialog(-1, "", "", true);
            }
        });

        // Needed before the spinner callback runs, because queryTags and the new adapter both use
        // it.
        dataFilter = DataFilterSingleton.getInstance(this);

        // Runs before the checkbox is looked up so that setChecked below shows the stored value.
        loadCollectPreference();
        collectCheckBox = (CheckBox) findViewById(R.id.chBoxTagCollect);
        collectCheckBox.setChecked(collectEnabled);
        collectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                boolean newState = checkBox.isChecked();
                // Only the field and the broadcast change here; the preference itself is written
                // in onPause.
                collectEnabled = newState;
                broadcastScanState(newState);
            }
        });
    }

    void loadTagsForMode(int newmode) {
        // Empties the previous mode's list, which the old adapter still holds, before a freshly
        // queried list replaces it.
        if (tagEntries != null) {
            tagEntries.clear();
        }

        tagEntries = queryTags(newmode);
        // A new adapter per mode carries that mode; registering this activity as listener sends
        // its edits to onItemAdded, onItemRemoved and onItemUpdated.
        adapter = new TagFilterAdapter(this, tagEntries, dataFilter, newmode);
        ((TagFilterAdapter)adapter).setListener(this);
        tagListView.setAdapter(adapter);
        updateFilterTitle();
    }


    private SearchableList<TagFilterEntry> queryTags(int mode) {

        // A null cursor yields an empty list, which is shown through the empty view.
        Cursor cursor = dataFilter.getTableData(mode);
        SearchableList<TagFilterEntry> entries = new SearchableList<>();

        SdmHandler.gLogger.putt("TagFiltersSettings. MakeLocalListEPC. Table size[%d]=%d\n", mode, dataFilter.getFilterCount(mode));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        TagFilterEntry currEntry = new TagFilterEntry();

                        currEntry.pattern = cursor.getString(cursor.getColumnIndex("tag"));
                        // The entry's name field is filled from the sound_uri column, not from a
                        // separate name column.
                        currEntry.name = cursor.getString(cursor.getColumnIndex("sound_uri"));
                        int enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                        currEntry.enabled = (enabled != 0);

                        entries.add(currEntry);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        SdmHandler.gLogger.putt("TagFiltersSettings. MakeLocalListEPC. size=%d\n", entries.size());
        return entries;
    }

    private void refreshList() {
        // Does not query the database again: it redraws from tagEntries as it stands and recounts
        // the title.
        adapter.notifyDataSetChanged();
        updateFilterTitle();
    }

    //******************************************************
    // override of base class
    //******************************************************
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (destroyed == false) {
            destroyed = true;
        }
    }

    private void updateFilterTitle() {
        // Counts enabled entries with a non-empty pattern. For the entries enabled "A1", enabled
        // "" and disabled "B2", only the first counts and the title reads "Filter: 1".
        int filterSize = 0;
        for (int i = 0; i < tagEntries.size(); i++) {
            TagFilterEntry currentEntry = tagEntries.get(i);
            if (currentEntry.enabled) {
                int filterLength = currentEntry.pattern != null ? currentEntry.pattern.length() : 0;
                if (filterLength > 0) {
                    filterSize++;
                }
            }
        }

        toolbar.setTitle("Filter: " + String.valueOf(filterSize));
    }

    //********************************************************************
    // handle various events
    //********************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up just closes the screen; onPause, which runs on the way out, saves the collect
            // setting and stops scan delivery.
            finish();
            res = true;

        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    //********************************************************************
    // tag filter methods
    //********************************************************************
    public void launchRingtonePicker() {


        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // Request code 1 is the case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                TextView soundLabel = ((TagFilterAdapter)adapter).soundLabel;

                // On RESULT_OK the adapter receives the picked URI even when it is null; a
                // cancelled picker leaves the adapter's sound untouched.
                if (resultCode == RESULT_OK) {
                    final Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    if (uri != null) {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE.sound_file_Iri=%s\n", uri.toString());

                        final String path = uri.toString();
                        final Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
                        final String title = ringtone.getTitle(getApplicationContext());

                    }
                    ((TagFilterAdapter)adapter).updateSoundTitle(uri);
                }
                break;

            default:
                break;
        }
    }

    public void saveCollectPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();


        // commit writes synchronously, so the value is stored before onPause returns.
        editor.putBoolean("tag_filter_collect_sdm", this.collectEnabled);

        editor.commit();
    }

    public void loadCollectPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Defaults to false when the key was never saved.
        collectEnabled = prefs.getBoolean("tag_filter_collect_sdm", false);
    }

    @Override
    protected void onPause() {
        // Order: save the setting, stop listening, then announce that scan data is no longer
        // accepted, so nothing is delivered while paused.
        saveCollectPreference();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
        broadcastScanState(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter("scan_data_event");
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, filter);
        // Re-registers the receiver, and re-announces readiness only when collection was left on;
        // super.onResume is called last.
        if(collectEnabled) broadcastScanState(true);
        super.onResume();
    }

    // receiver of scan data from current device
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String data = intent.getStringExtra("scan_data");
            String address = intent.getStringExtra("device_address");
            String device_name = intent.getStringExtra("device_name");

            // The check is against the stored filter of the current mode, not the in-memory list.
            // A new tag opens the edit dialog prefilled with the scanned text; a known one only
            // shows a toast.
            if (!dataFilter.isTagInTagFilrer(filterMode, data)) {
                ((TagFilterAdapter)adapter).showEditDialog(-1, data, "", true);
            } else {
                Toast.makeText(TagFiltersSettings.this, String.format("'%s' is already in list", data), Toast.LENGTH_SHORT).show();
            }
        }
    };

    void broadcastScanState(boolean state) {
        Intent intent = new Intent("ability_to_receive_scan_event");
        intent.putExtra("is_can_receive", state);
        // The message carries the readiness flag and a fixed mode value of 2.
        intent.putExtra("mode", 2);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //********************************************************************
    // implementation of TagFilterAdapter.TagFilterListener
    //********************************************************************
    @Override
    public void onItemAdded(TagFilterEntry tagEntry) {
        // Each change goes to the table of the currently selected mode, then the list and the
        // title are redrawn.
        dataFilter.insertData(filterMode, tagEntry.pattern, tagEntry.name, tagEntry.enabled);
        refreshList();
    }

    @Override
    public void onItemRemoved(TagFilterEntry tagEntry) {
        // Removal passes only the mode and the pattern.
        dataFilter.removeTagFromDB(filterMode, tagEntry.pattern);
        refreshList();
    }

    @Override
    public void onItemUpdated(TagFilterEntry tagEntry) {
        dataFilter.updateData(filterMode, tagEntry.pattern, tagEntry.name, tagEntry.enabled);
        refreshList();
    }
}
