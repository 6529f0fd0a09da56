/*
 * Runs lead capture on the main screen. Permissions come first, then login, then downloading ISL
 * files and rosters. Scans come in from the device-manager handler or from a broadcast, pass the
 * data filter, are split into comma-separated fields and open a form. The form's result becomes a
 * row in the grid fragment. Startup is strictly ordered: storage permission, phone-state
 * permission, then setupAppAfterPermissionOk, which launches the login activity, and a successful
 * login starts a callback chain in onResponse (files list, get file, ack, next file).
 * finishDownloadFiles sends one more files-list request with "1.0" before looking for rosters.
 * Preferences are saved on pause and on exit.
 */
package com.garrobex.nfcleadcapture;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.nfcleadcapture.cih.CihEngine;
import com.garrobex.nfcleadcapture.cih.CihResponseListener;
import com.garrobex.nfcleadcapture.cih.ISLFile;
import com.garrobex.nfcleadcapture.utils.FileManager;
import com.garrobex.nfcleadcapture.utils.Zipper;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for drawer items, CIH network callbacks and grid fragment creation, so
 * those components call back into this instance.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CihResponseListener, GridFragment.GridFragmentCreatedListener {

    /**
     * Permission request codes checked in onRequestPermissionsResult; each code asks for exactly
     * one permission.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int REQUEST_READ_PHONE_STATE = 113;
    /**
     * Activity request codes; onActivityResult switches on these, and on the literal 1 used for
     * the login screen.
     */
    public static final int REQUEST_SHOW_FORM_VIEW = 36;
    public static final int REQUEST_SHOW_SETTINGS = 37;
    public static final int REQUEST_ACCESS_FINE_LOCATION = 38;

    /**
     * Profile modes, persisted as "profile_mode". They choose the GridFragment layout and which
     * ScanAdditionalData builder doOpenFormView uses.
     */
    public static final int RFID_JOURNAL_2016 = 1;
    public static final int RFID_JOURNAL_2016_SIO = 2;

    /**
     * Broadcast action that scanReceiver listens for; the scanned text travels in the "scan"
     * extra.
     */
    public static final String SM_BCAST_NFC_SCAN = "com.garrobex.nfccontact.action.SCAN";

    /**
     * Static handle to the latest instance, assigned at the start of onCreate.
     */
    public static MainActivity m_MainActivity = null;
    private String m_strCihLogin = null;
    private String m_strCihPassword = null;
    private String m_strLastUsedDb = null;
    /**
     * The initializer is overwritten by loadPreferences in onCreate, which defaults to 0.
     * doUploadGrid sends the current value and then increments it, and savePreferences persists
     * it.
     */
    private static int cih_isl_sequence_number = 1;
    /**
     * Armed by askTapBackAgain and cleared by a delayed runnable 2000 ms later, so the second BACK
     * press must come within that window.
     */
    private boolean m_doubleBackToExitPressedOnce = false;

    // navDrawer
    private DrawerLayout drawer;
    private NavigationView navigationView;
    /**
     * Replaced with a new fragment on every setGridFragmentMode call, so grid calls always go to
     * the fragment for the current mode. It is first assigned in setupAppAfterPermissionOk.
     */
    private GridFragment m_frGridView;

    /**
     * ISL file currently moving through the download chain in onResponse; null means the engine
     * has no more files queued.
     */
    private ISLFile islFile;
    /**
     * Starts true; the first finishDownloadFiles call sends a second files-list request and clears
     * it, so the download chain runs twice. It also decides which snack messages appear in each
     * round.
     */
    private boolean isNeedSendTicketFilesListRequest = true;
    /**
     * At most one progress dialog is kept; showProgress dismisses the old one before creating a
     * new one.
     */
    private Dialog progressDialog;

    /**
     * Grid font size in pixels, filled by checkGridTextSizeSetting and pushed to the fragment.
     */
    private int gridTextSize;
    /**
     * Whether to offer the companion NFC app when it is missing; loaded and saved under
     * "nfc_check_pref_key".
     */
    private boolean check_for_NFC = true;

    private BluetoothAdapter m_BtAdapter;
    /**
     * Device-manager objects taken from SDM in setupAppAfterPermissionOk. The three public lists
     * are the manager's own lists, so their sizes change as devices connect.
     */
    private SdmHandler sdmHandler;
    private SDM sdm;
    public ScannerCommonParams mCommonScanParams;
    public SearchableList<SioDevice> mConnectedDevices;
    public SearchableList<SioDevice> mActiveDevices;
    public ArrayList<String> mLastConnectedAdresses; // adressess last connected sios
    /**
     * Current profile mode; loadPreferences overwrites this default before the menu and grid use
     * it.
     */
    private int mode = RFID_JOURNAL_2016;

    /**
     * Process-wide logger singleton shared with other classes; opened once in
     * setupAppAfterPermissionOk and closed in releaseResources.
     */
    public static Logger gLogger = LoggerSinglton.getInstance();

    /**
     * Builds the toolbar and drawer menu, then either requests the first missing permission or, if
     * both are held, runs the full setup directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        m_MainActivity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-null because the toolbar was installed as the action bar just above. The burger icon
        // makes the home item open the drawer in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_burger);

        // Must run before the menu check below, because mode comes from preferences.
        loadPreferences();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();

        // Only one mode item is checked, matching the stored mode; any value other than
        // RFID_JOURNAL_2016 checks the SIO item.
        if (mode == RFID_JOURNAL_2016) {
            menu.findItem(R.id.menu_nav_mode_rfid).setChecked(true);
        } else {
            menu.findItem(R.id.menu_nav_mode_rfid_sio).setChecked(true);
        }

        // On Android 6.0 dangerous permissions must be granted before we can use them.
        boolean hasPermissionStorage =
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        // Holds the READ_PHONE_STATE check, despite its name.
        boolean hasPermissionContacts =
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED;

        // Permissions are asked one at a time: storage first, and phone state is asked from the
        // storage callback. So setupAppAfterPermissionOk runs only once both are granted, either
        // here or in onRequestPermissionsResult.
        if(!hasPermissionStorage) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_WRITE_STORAGE);
        }
        else if(!hasPermissionContacts) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.READ_PHONE_STATE },
                    REQUEST_READ_PHONE_STATE);
        }
        else {
            setupAppAfterPermissionOk();
        }
    }

    /**
     * One-time setup after permissions, in a fixed order: device id, folders, grid fragment, login
     * screen, logger, device manager, receiver, NFC check. Later steps rely on the folders and the
     * logger existing.
     */
    private void setupAppAfterPermissionOk() {
        // detect device id
        Constants.DEVICE_ID = App.detectDeviceID(this);

        // Creates the app and roster folders before the grid and the log file need them, then
        // prunes old journal files from the roster folder.
        FileManager.createAppFolder(Constants.FOLDER_PATH);
        FileManager.createAppFolder(Constants.ROSTER_PATH);
        FileManager.deleteOldJournalFiles(Constants.ROSTER_PATH);

        // Grid is created here for the mode loaded in onCreate; onGridFragmentCreated later
        // applies the font size.
        setGridFragmentMode(mode);
        // Opens the login screen with request code 1. Its result in onActivityResult starts the
        // file download chain.
        showCihAccountActivity();

        // use logger
        if (!gLogger.isOpened()){
            // Opens the logger only if it is not already open; the logger is a static singleton,
            // so a recreated activity keeps writing to the same log.
            gLogger.setFileLengthLimit(1000L);
            if( gLogger.open(Constants.LOG_FULLPATH, true) ) {
                gLogger.putt(String.format("=== Start log [max size: %d]===\n", 1000));
            } else {
                Toast.makeText(getApplicationContext(), "ERROR: log not created!", Toast.LENGTH_LONG).show();
            }
        }

        // The device manager is given this activity's handler, so scan data (what 112/160) and
        // connection changes (what 113) reach the handler field below on the main thread.
        sdm = new SDM(this, Constants.FOLDER_PATH, Constants.LOG_FULLPATH);
        sdm.setHandler(handler);
        sdmHandler = sdm.sdmHandler;

        // A null adapter is only reported with a toast and a log line; setup continues, and
        // CheckShowButonnReconnect guards against null.
        m_BtAdapter = sdmHandler.getBluetoothAdapter(this);
        mActiveDevices = sdmHandler.getActiveDeviceList();
        mConnectedDevices = sdmHandler.getConnectedDeviceList();
        mLastConnectedAdresses = sdmHandler.getLastConnectedAddresses();
        mCommonScanParams = sdmHandler.getScannerCommonSettings();

        if (m_BtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available.\nTry to turn it off and on.", Toast.LENGTH_LONG).show();
            gLogger.putt("Bluetooth is not available. Try to turn it off and on.\n");
        }

        // check for ble support
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            gLogger.putt("%s\n", getResources().getString(R.string.ble_not_supported));
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        }

        // set title bar server connection status
        setTitleConnectionStatus(0);

        // nav drawer
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Registration happens after sdm is assigned, which is why onDestroy uses sdm != null to
        // decide whether to unregister.
        setupBroadcastReceiver();
        checkForNFCGears();
    }

    /**
     * Three cases: an open drawer is closed; a second press inside the 2-second window exits;
     * otherwise the window is armed.
     */
    @Override
    public void onBackPressed() {
        getSupportFragmentManager();
        // drawer is assigned only in setupAppAfterPermissionOk.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (m_doubleBackToExitPressedOnce) {
          // quit part
            doExit();
            // doExit already calls finish(); super.onBackPressed then finishes the activity the
            // standard way.
            super.onBackPressed();
        } else {
          // ask to press back again
            askTapBackAgain();
        }
    }

    /**
     * Arms the exit flag and shows a toast. The Handler created here is bound to the main looper,
     * so the reset runs on the UI thread after 2000 ms.
     */
    private void askTapBackAgain() {
        this.m_doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                m_doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Login result comes back to onActivityResult under request code 1. Reached from startup and
     * from the drawer's login item.
     */
    private void showCihAccountActivity() {
        gLogger.putt("MainActivity showCihAccountActivity\n");
        Intent intent = new Intent(this, CihAccountActivity.class);
        // request code 1: CIH login
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Toolbar actions. Upload and clear delegate to the grid fragment only when it has rows,
     * otherwise a snack explains why nothing happened. Every case still falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home: //burger menu
                gLogger.putt("MainActivity onOptionsItemSelected burger\n");
                drawer.openDrawer(GravityCompat.START);
                break;
            case R.id.action_send_to_cloud:
                gLogger.putt("MainActivity onOptionsItemSelected action_send_to_cloud\n");
                if (!m_frGridView.isGridEmpty()) {
                    m_frGridView.uploadGrid();
                } else {
                    showSnackMessage("Grid is empty!", getResources().getColor(R.color.colorAccent));
                }
                break;
            case R.id.btscan:
                gLogger.putt("MainActivity onOptionsItemSelected connect\n");
                doConnectDisconnect();
                break;
            case R.id.clear_grid:
                gLogger.putt("MainActivity onOptionsItemSelected clear_grid\n");
                if (!m_frGridView.isGridEmpty()) {
                    showCleanGridDialog();
                } else {
                    showSnackMessage("Grid is empty nothing to clean!", getResources().getColor(R.color.colorAccent));
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Connecting and disconnecting is handled entirely by the device manager's own UI.
     */
    protected void doConnectDisconnect() {
        sdmHandler.showDeviceManager();
    }

    /**
     * Reads credentials, last database, sequence number, filter options, mode and the NFC prompt
     * flag from default shared preferences. Called at startup and again after the login and
     * settings screens return, so fields reflect the current stored values.
     */
    private void loadPreferences() {
        gLogger.putt("MainActivity loadPreferences\n");

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing key yields 0, replacing the field's initial value of 1.
        cih_isl_sequence_number = mySharedPrefs.getInt("cih_isl_sequence_number", 0);
        m_strCihLogin = mySharedPrefs.getString("cih_user", null);
        m_strCihPassword = mySharedPrefs.getString("cih_pass", null);
        m_strLastUsedDb = mySharedPrefs.getString("last_used_db", null);
        // The three filter options are not kept as fields; they only configure the filter through
        // App.updateDataFilter.
        boolean m_bNeverPostDupDB = mySharedPrefs.getBoolean("filter_never_post_dup_db", false);
        boolean m_bSeeAsNew = mySharedPrefs.getBoolean("filter_see_as_new", true);
        int m_iSeeAsNew = mySharedPrefs.getInt("filter_see_as_new_value", 0);
        mode = mySharedPrefs.getInt("profile_mode", RFID_JOURNAL_2016);
        // Default is the field's current value, true on first launch.
        check_for_NFC = mySharedPrefs.getBoolean("nfc_check_pref_key", check_for_NFC);

        App.updateDataFilter(m_bSeeAsNew, m_bNeverPostDupDB, m_iSeeAsNew);
    }

    /**
     * Persists only the values this activity changes: sequence number, last database, NFC prompt
     * flag, mode and a false "first_launch". Credentials and filter options are not written here.
     */
    private void savePreferences() {
        gLogger.putt("MainActivity savePreferences\n");
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();

        editor.putBoolean("first_launch", false);
        editor.putInt("cih_isl_sequence_number", cih_isl_sequence_number);
        editor.putString("last_used_db", m_strLastUsedDb);
        editor.putBoolean("nfc_check_pref_key", check_for_NFC);
        editor.putInt("profile_mode", mode);
        // commit() writes synchronously, so the values are on disk before doExit releases
        // resources and finishes.
        editor.commit();
    }

    /**
     * Builds the subtitle from a white "Bluetooth: " label plus a status coloured green when count
     * > 0 and white otherwise. Example: count 2 gives "Bluetooth:  2 Connected " with the extra
     * space added by concat.
     */
    protected void setTitleConnectionStatus(int count) {
        ActionBar actionBar = getSupportActionBar();

        Spannable strBT = new SpannableString("Bluetooth: ");
        Spannable strStatus;
        if (count == 0) {
            strStatus = new SpannableString("No Connected");
        } else {
            strStatus = new SpannableString(String.valueOf(count) + " Connected ");
        }

        strBT.setSpan(new ForegroundColorSpan(Color.WHITE), 0, strBT.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (count > 0) {
            strStatus.setSpan(new ForegroundColorSpan(Color.GREEN), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            strStatus.setSpan(new ForegroundColorSpan(Color.WHITE), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Spanned result = (Spanned)TextUtils.concat(strBT, " ", strStatus);
        actionBar.setSubtitle(result);
    }

    /**
     * Reconnect is only worthwhile when more addresses were remembered than are connected now and
     * Bluetooth is on. Example: 2 remembered, 1 connected, adapter enabled gives true. The result
     * is only logged.
     */
    public void CheckShowButonnReconnect() {
        boolean bVisible = false;
        // The nested ifs keep isEnabled() from being called on a null adapter.
        if(mLastConnectedAdresses.size() > mConnectedDevices.size())
            if((m_BtAdapter != null) && (m_BtAdapter.isEnabled()))
                bVisible = true;
        gLogger.putt("ShowButonnReconnect:%B\n", bVisible);
    }

    /**
     * Created on the main thread as a field, so messages from the device manager run on the UI
     * thread, where toasts and action bar updates are allowed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both message types carry the scanned text in msg.obj and share the same path
                // into the data filter.
                case 112: // scan data received
                case 160: // built-in reader data
                    gLogger.putt("MainActiity Handler.MSG_RECEIVE_DATA\n");
                    Bundle bundle = msg.getData();
                    String dataString = (String) msg.obj;
                    // The address is read from the bundle but not used on this path.
                    bundle.getString("address");
                    if (dataString == null) {
                        gLogger.putt("no data!!!\n");
                        Toast.makeText(MainActivity.this, "No data from scanner", Toast.LENGTH_LONG).show();
                    } else {
                        if (dataString!=null){
                            processScanDataOnFilter(dataString);
                        }
                    }
                    break;
                // arg1 carries the connection state. The subtitle is refreshed first for every
                // status change, even when the device is no longer in the connected list.
                case 113: // connection status changed
                    int status = msg.arg1;
                    String Address = msg.getData().getString("address");
                    gLogger.putt("Handler.HandleMessage:MSG_CONNECTION_STATUS[%s] status= %d \n", Address, status);
                    updateActionBarStatus();
                    SioDevice device;
                    device = mConnectedDevices.get(Address);
                    if (device != null) {
                        // Index 0 or 1 in the connected list, or -1 if the address is neither of
                        // the first two; it is only logged.
                        int iDeviceID = -1;
                        int c = mConnectedDevices.size();
                        if (c > 0 && mConnectedDevices.get(0).getDeviceAddr().equals(Address))
                            iDeviceID = 0;
                        else
                        if (c > 1 && mConnectedDevices.get(1).getDeviceAddr().equals(Address))
                            iDeviceID = 1;

                        gLogger.putt("[%s] iDeviceID=%d \n", Address, iDeviceID);
                        String Name = device.getDeviceName();
                        // Falls back to the address so the "lost" toast always names something.
                        if (Name == null || Name.length() == 0) {
                            Name = Address;
                            gLogger.putt("Handler.HandleMessage:MSG_CONNECTION_STATUS[%s] Null name \n", Address);
                        }

                        // Only state 4 (lost) is shown to the user; the other states are logged.
                        switch (msg.arg1) {
                            case 0:
                                gLogger.putt("Connection is STATE_NONE\n");
                                break;

                            case 1:
                                gLogger.putt("Connection is FAIL\n");
                                break;

                            case 2:
                                gLogger.putt("state changed to CONNECTING\n");
                                break;
                            case 3:
                                gLogger.putt("state changed to STATE_CONNECTED\n");
                                break;

                            case 4:
                                gLogger.putt("State: connection is LOST\n");
                                Toast.makeText(getApplicationContext(), "Connection to " + Name + " lost", Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Re-evaluates the reconnect condition when the device manager reports that its initialisation
     * is complete.
     */
    void SDMInitFinished() {
        CheckShowButonnReconnect();
    }

    /**
     * Handles drawer items and always closes the drawer. Mode switches are refused while the grid
     * has rows; each branch resets both check marks explicitly so the menu shows the mode actually
     * in effect.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_nav_mode_rfid:
                navigationView.invalidate();
                if (mode == RFID_JOURNAL_2016) { // already selected
                    navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(true);
                    navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(false);
                } else {
                    // Switching is allowed only on an empty grid, because the new fragment would
                    // replace rows captured in the other mode.
                    if (m_frGridView.isGridEmpty()) {
                        mode = RFID_JOURNAL_2016;
                        navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(true);
                        navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(false);
                        setGridFragmentMode(mode);
                    } else {
                        // Refused: the SIO item is re-checked because that is still the active
                        // mode.
                        navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(false);
                        navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(true);
                        showSnackMessage("Grid not empty\nCan't change mode", getResources().getColor(R.color.colorAccent));
                    }
                }
                break;
            case R.id.menu_nav_mode_rfid_sio:
                navigationView.invalidate();
                if (mode == RFID_JOURNAL_2016_SIO) {
                    navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(false);
                    navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(true);
                } else {
                    // The SIO mode also needs its options database in the roster folder. If it is
                    // missing, the mode is forced back to RFID_JOURNAL_2016 and the grid rebuilt.
                    if (m_frGridView.isGridEmpty()) {
                        // set profile mode
                        if (isRFIDJournal2016SioDBOk()) {
                            mode = RFID_JOURNAL_2016_SIO;
                            navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(false);
                            navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(true);
                            setGridFragmentMode(mode);
                        } else {
                            showSnackMessage("DB RFIDJL-17_SolutionOptions.sql not found\nCan't set RFID Journal 2017 Pick Type mode", getResources().getColor(R.color.colorAccent));
                            mode = RFID_JOURNAL_2016;
                            navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(true);
                            navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(false);
                            setGridFragmentMode(mode);
                        }
                    } else {
                        // Refused: the plain mode item is re-checked because that is still the
                        // active mode.
                        navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid).setChecked(true);
                        navigationView.getMenu().findItem(R.id.menu_nav_mode_rfid_sio).setChecked(false);
                        showSnackMessage("Grid not empty\nCan't change mode", getResources().getColor(R.color.colorAccent));
                    }
                }
                break;

            case R.id.nav_bluetooth_connect:
                doConnectDisconnect();
                break;
            case R.id.nav_settings:
                showSettingsActivity();
                break;
            case R.id.nav_login:
                showCihAccountActivity();
                break;
        }

        // Looks the drawer up again instead of using the field; both refer to the same layout
        // view.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Replaces the grid fragment with a new one for the given mode. commitAllowingStateLoss lets
     * this run from callbacks such as permission results that may arrive after state was saved.
     */
    private void setGridFragmentMode(int mode) {
        m_frGridView = GridFragment.newInstance(mode);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_frame, m_frGridView, "grid_fragment").commitAllowingStateLoss();
    }

    /**
     * Checks only that the SIO options file exists under ROSTER_PATH, not its contents.
     */
    private boolean isRFIDJournal2016SioDBOk() {
        return FileManager.isFilePresent(Constants.ROSTER_PATH + "/" + "RFIDJL-17_SolutionOptions.sql");
    }

    /**
     * Walks up from v and clears the background of every ancestor that is a View, leaving v itself
     * alone. The loop stops at the first parent that is not a View, such as the view root.
     */
    public static void clearParentsBackgrounds(View v) {
        View p = v;
        while (p != null) {
            ViewParent vp = p.getParent();
            // Reset first, so a non-View parent ends the loop.
            p = null;
            if (vp instanceof View) {
                p = (View)vp;
                p.setBackgroundResource(0);
            }
        }
    }

    /**
     * Settings result returns as REQUEST_SHOW_SETTINGS, which reloads preferences and the grid
     * font size.
     */
    private void showSettingsActivity() {
        gLogger.putt("MainActivity showSettingsActivity\n");
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, REQUEST_SHOW_SETTINGS);
    }

    /**
     * Saves preferences before releasing resources so the final sequence number and mode are
     * stored, then finishes the activity.
     */
    private void doExit(){
        gLogger.putt("MainActivity.doExit\n");
        savePreferences();
        releaseResources();
        finish();
    }

    /**
     * Releases the roster engine, the device manager if setup created it, and the log. The null
     * check matters when exit happens after a denied permission, before setup ran.
     */
    private void releaseResources() {
        RosterEngine.releaseResources();

        if (sdmHandler != null) {
            sdmHandler.deinit();
        }

        if ( gLogger.isOpened() ){
            gLogger.putt("=== close log ===");
            gLogger.close();
        }
    }

    /**
     * Continues the one-permission-at-a-time chain started in onCreate. Any denial, including a
     * cancelled request with empty result arrays, shows a toast and exits.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean hasPermission;
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission was granted, check phone state permission next
                    hasPermission =
                            ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                                    == PackageManager.PERMISSION_GRANTED;

                    // Storage granted; phone state is asked next if still missing, otherwise setup
                    // can run now.
                    if (!hasPermission) {
                        ActivityCompat.requestPermissions(
                                this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
                    } else { // writing to external storage and read-permissions were granted
                        setupAppAfterPermissionOk();
                    }

                } else {
                    // permission denied, quit
                    Toast.makeText(App.MainContext, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission\n exit", Toast.LENGTH_LONG).show();
                    doExit();
                }
                return;
            }

            case REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setupAppAfterPermissionOk();

                } else {
                    // permission denied, quit
                    Toast.makeText(App.MainContext, "The app was not allowed to read phone state. Hence, it cannot function properly. Please consider granting it this permission\n exit...", Toast.LENGTH_LONG).show();
                    doExit();
                }
                return;
            }
        }
    }

    /**
     * Dispatches results from the login, form and settings screens.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: // CIH login
                // Re-reads preferences so the credential fields hold what is stored now before
                // they are used.
                loadPreferences();
                if (resultCode == RESULT_OK) {
                    gLogger.putt("MainActivity REQUEST_CIH_LOGIN\n");
                    // The "3.0" files-list request starts the download chain; the next step
                    // happens in onResponse for command 2.
                    CihEngine.getInstance().doCihGetFilesList(this, this, m_strCihLogin, m_strCihPassword, "3.0");
                    // if all ok we will continue work in onResponse() below
                } else {
                    // A cancelled login exits only when no credentials are stored; with stored
                    // ones the app stays open but no download starts.
                    if (m_strCihLogin == null || m_strCihPassword == null) {
                        Toast.makeText(this, "You didn't login\nCan't use app\nQuit", Toast.LENGTH_LONG).show();
                        doExit();
                    }
                }
                // Header shows the login, or "Not logged in" when it is null, whatever the result
                // code.
                updateNavigationHeader(m_strCihLogin);
                break;
            case REQUEST_SHOW_FORM_VIEW:
                gLogger.putt("REQUEST_SHOW_FORM_VIEW\n");
                // A form closed without result data adds nothing.
                if (data == null) {
                    break;
                }
                String notes = data.getStringExtra("notes");
                data.getStringExtra("result_var");
                String[] straLabels = data.getStringArrayExtra("labels");
                String[] straValues = data.getStringArrayExtra("values");
                    // Notes become an extra last column. Example: 3 values plus notes give a
                    // 4-element row. Without notes, the values are added only when both arrays are
                    // present.
                    if (notes != null) {
                        String[] newArr = new String[straValues.length+1];
                        System.arraycopy(straValues,0, newArr,0, straValues.length);
                        newArr[newArr.length-1] = notes;
                        gLogger.putt("notes: %s\n",notes);
                        m_frGridView.gridAddRow(newArr);
                    } else if (straLabels != null && straValues != null) {
                        m_frGridView.gridAddRow(straValues);
                    }
                break;
            case REQUEST_SHOW_SETTINGS:
                gLogger.putt("MainActivity REQUEST_SET_OPTIONS\n");
                // Settings may have changed the filter, mode, NFC prompt or font size, so
                // preferences and the grid text size are reloaded.
                loadPreferences();
                checkGridTextSizeSetting();
                m_frGridView.updateGridTextSize(gridTextSize);
                break;

        }
    }

    /**
     * Writes the account name into the first header view of the navigation drawer.
     */
    private void updateNavigationHeader(String strCihAccount) {
        NavigationView view = (NavigationView) findViewById(R.id.nav_view);
        View headerView = view.getHeaderView(0);
        TextView txtCih = (TextView) headerView.findViewById(R.id.cih_user);
        if (strCihAccount != null) {
            txtCih.setText(strCihAccount);
        } else {
            txtCih.setText("Not logged in");
        }
    }

    /**
     * Advances the CIH request chain. Command 2 takes the first queued ISL file; command 3 success
     * sends its ack, while failure drops the file and fetches the next; command 4 success drops
     * the acknowledged file and fetches the next. Example with files A and B: list, get A, ack A,
     * get B, ack B, then no file left, so "Files downloaded" and finishDownloadFiles.
     */
    @Override
    public void onResponse(int iCmd, boolean bResult, String strCihMessage) {
        gLogger.putt( "MainActivity CIH response for command %d: %s, %s\n", iCmd, bResult?"true":"false", strCihMessage);
        switch (iCmd) {
            case 2: // get files list
                if (bResult) {
                    CihEngine.getInstance().getIslFiles();
                    // A null first file means nothing to download. The "No new files" snack is
                    // shown only in the second round, when the flag is already false.
                    islFile = CihEngine.getInstance().getFirstIslFile();
                    if (islFile != null) {
                        showProgress(true, "Syncing:\n"+islFile.getFilename()+"...");
                        CihEngine.getInstance().doCihGetFile(this, this, m_strCihLogin, m_strCihPassword, islFile);
                    } else {
                        if(!isNeedSendTicketFilesListRequest) {
                            showSnackMessage("No new files to download", Color.YELLOW);
                        }
                        finishDownloadFiles();
                    }
                } else {
                    showSnackMessage(strCihMessage, getResources().getColor(R.color.colorAccent));
                    finishDownloadFiles();
                }
                break;
            case 3: // get file
                if (bResult) {
                    if (islFile != null) {
                        gLogger.putt("MainActivity response CIH_CMD_GET_FILE islFile != null\n");
                        showProgress(true, "Sending acknowledge:\n"+islFile.getFilename()+"...");
                        CihEngine.getInstance().doCihSendAck(this, this, m_strCihLogin, m_strCihPassword, islFile);
                    } else {
                        showProgress(false, null);
                        gLogger.putt("MainActivity all files downloaded\n");
                        if (isNeedSendTicketFilesListRequest) {
                            showSnackMessage("Files downloaded", Color.GREEN);
                        }
                        finishDownloadFiles();
                    }
                } else {
                    // The failed file is removed from the queue before moving on, so one bad file
                    // does not stop the others.
                    CihEngine.getInstance().removeIslFile();
                    islFile = CihEngine.getInstance().getNextIslFile();
                    if (islFile != null) {
                        gLogger.putt("MainActivity response CIH_CMD_GET_FILE  else islFile != null\n");
                        showProgress(true, "Syncing:\n"+islFile.getFilename()+"...");
                        CihEngine.getInstance().doCihGetFile(this, this, m_strCihLogin, m_strCihPassword, islFile);
                    } else {
                        gLogger.putt("MainActivity response CIH_CMD_GET_FILE  else\n");
                        showProgress(false, null);
                        showSnackMessage(strCihMessage, getResources().getColor(R.color.colorAccent));
                        gLogger.putt("MainActivity Unable to get file: %s\n", strCihMessage);
                        finishDownloadFiles();
                    }
                }
                break;
            case 4: // send ack
                if (bResult) {
                    CihEngine.getInstance().removeIslFile();
                    islFile = CihEngine.getInstance().getNextIslFile();
                    if (islFile != null) {
                        showProgress(true, "Syncing:\n"+islFile.getFilename()+"...");
                        CihEngine.getInstance().doCihGetFile(this, this, m_strCihLogin, m_strCihPassword, islFile);
                    } else {
                        showProgress(false, null);
                        gLogger.putt("all files downloaded\n");
                        showSnackMessage("Files downloaded", Color.GREEN);
                        finishDownloadFiles();
                    }
                } else {
                    showProgress(false, null);
                    gLogger.putt("error with sending ACK to CIH.stop\n");
                    showSnackMessage("Warning: can't send ack to CIH", getResources().getColor(R.color.colorAccent));
                    finishDownloadFiles();
                }
                break;

            // Command 5 only hides the progress dialog.
            case 5:
                showProgress(false, null);
                break;
            case 7: // upload file
                gLogger.putt("MainActivity response CIH_CMD_UPLOAD_FILE\n");
                showProgress(false, null);
                // Only a successful upload offers to clear the grid; a failure shows the server
                // message and keeps the rows.
                if (bResult) {
                    showSnackMessage("Leads uploaded on CIH successfully", Color.GREEN);
                    finishUploadGrid();
                } else {
                    gLogger.putt("MainActivity error with uploading grid to CIH\n");
                    showSnackMessage(strCihMessage, getResources().getColor(R.color.colorAccent));
                }
                break;

        }
    }

    /**
     * Hides progress and reports the error. finishDownloadFiles is not called here, so a network
     * error ends the download chain, including the second files-list round.
     */
    @Override
    public void onErrorResponse(int iCmd, String strErrorMessage) {
        gLogger.putt( "MainActivity network error for command %d: %s\n", iCmd, strErrorMessage);
        showProgress(false, null);
        showSnackMessage("Network error: "+ strErrorMessage, getResources().getColor(R.color.colorAccent));

    }

    /**
     * Follows a successful upload by asking whether to clear the grid.
     */
    public void finishUploadGrid() {
        gLogger.putt("MainActivity finishUploadGrid\n");
        showDeleteGridDialog();
    }

    /**
     * Non-cancelable, so the user must choose; only "Yes" deletes the grid rows.
     */
    private void showDeleteGridDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Leads uploaded");
        builder.setMessage("Do you want to clear leads?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_frGridView.deleteGrid();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Snack messages are anchored to the coordinator layout so they are drawn inside this screen.
     */
    private void showSnackMessage(String strMessage, int iColor) {
        CoordinatorLayout frameLayout = (CoordinatorLayout)findViewById(R.id.coordSession);
        ((App)getApplication()).showSnackMessage(frameLayout, strMessage, iColor);
    }

    private void showToast(String strMessage) {
        Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a non-cancelable, title-less dialog with the given text, or dismisses the current one.
     * An open dialog is dismissed before a new one is built, so successive chain steps just swap
     * the message.
     */
    private void showProgress(boolean bShow, String strMessage) {
        if (bShow) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            View layout = getLayoutInflater().inflate(R.layout.progress_dialog_sdm, null);
            if (strMessage != null) {
                TextView textProcess = (TextView) layout.findViewById(R.id.textProgressProcess);
                textProcess.setText(strMessage);
                textProcess.setTextColor(Color.argb(170, 95, 163, 208));
            }
            progressDialog = new Dialog(this);
            progressDialog.setCancelable(false);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(layout);
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Called when a download round ends. The first call sends the "1.0" files-list request, which
     * runs the chain again. The second call records the first roster file as the last used
     * database, or shows the no-databases dialog if none exist.
     */
    protected void finishDownloadFiles() {
        gLogger.putt("MainActivity finishDownloadFiles\n");
        if (isNeedSendTicketFilesListRequest){
            gLogger.putt("MainActivity We have another request, send it \n");
            CihEngine.getInstance().doCihGetFilesList(this, this, m_strCihLogin, m_strCihPassword, "1.0");
            // Cleared after the request is sent, so the next finishDownloadFiles takes the roster
            // branch instead of looping.
            isNeedSendTicketFilesListRequest = false;
        } else {
            List<File> files = RosterEngine.getRostersList();
            if (files.size() > 0){
                m_strLastUsedDb = files.get(0).getName();
                }else {
                gLogger.putt("MainActivity finishDownloadFiles DATABASES NOT FOUND\n");
                showNoDatabasesDialog();
            }
        }
    }


    /**
     * The settings broadcast is sent on every resume, so the receiver gets them again whenever
     * this screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sendNFCGSettingsBroadcast();
    }
    /**
     * Sends fixed NFC reader settings as a serializable HashMap in the "settings_map" extra of a
     * global broadcast.
     */
    public void sendNFCGSettingsBroadcast() {
        // update nfc setting via broadcast
        Intent broadcastIntent = new Intent("com.garrobex.nfcgears.settings");
        HashMap<String,String> nfcgSettingsMap = new HashMap<>();
        String post_data_format = "RFID Journal 2013";
        String nfc_read_user_data = "1";
        nfcgSettingsMap.put("post_data_format", post_data_format);
        nfcgSettingsMap.put("nfc_read_user_data", nfc_read_user_data);

        Bundle bundle = new Bundle();
        bundle.putSerializable("settings_map", nfcgSettingsMap);
        broadcastIntent.putExtras(bundle);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Non-cancelable notice shown when the second download round leaves no roster files.
     */
    protected void showNoDatabasesDialog() {
        gLogger.putt("MainActivity showNoDatabasesDialog\n");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Note");
        builder.setMessage("No databases found on mobile.\nYou can't use this application in the RFID Journal 2017 - Pick Type mode\nPlease contact vendor.example support.");
        builder.setPositiveButton("Done", null);
        builder.show();
    }

    /**
     * Zips the grid's .sql file and uploads it with the current sequence number, then increments
     * the number. Example: number 5 sends 5 and leaves 6, which is persisted on pause or exit. The
     * result arrives in onResponse as command 7.
     */
    public void doUploadGrid(String gridName) {
        gLogger.putt("IEEEEventValidationActivity doUploadGrid %s \n", gridName);
        String zippedDBpath = addToZip(gridName);
        final CihEngine cihengine = CihEngine.getInstance();
        cihengine.doCihUploadGrid(this, this , m_strCihLogin, m_strCihPassword, zippedDBpath, gridName, cih_isl_sequence_number, "1.0");
        cih_isl_sequence_number++;
        showProgress(true, "Uploading Leads...");
    }

    /**
     * Builds the source path FOLDER_PATH/name.sql and the archive path by replacing ".sql" with
     * ".zip". Example: "leads" zips FOLDER_PATH/leads.sql into FOLDER_PATH/leads.zip. replace()
     * changes every ".sql" occurrence in the path.
     */
    private String addToZip(String dbName) {
        gLogger.putt("IEEEEventValidationActivity.addToZip\n");
        String strDBnameZip = Constants.FOLDER_PATH + '/' + dbName + ".sql";
        String dbPath = Constants.FOLDER_PATH + '/' + dbName + ".sql";
        strDBnameZip = strDBnameZip.replace(".sql", ".zip");
        String[] strFiles = new String[1];
        strFiles[0] = dbPath;
        Zipper.addToZip(strFiles, strDBnameZip);
        return strDBnameZip;
    }

    /**
     * Preferences are saved on every pause, so the sequence number and mode survive even without
     * doExit.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scanReceiver is registered in setupAppAfterPermissionOk only after sdm is set, so this
        // check keeps an unregistered receiver from being removed.
        if (sdm != null) unregisterReceiver(scanReceiver);
    }

    /**
     * Offers the companion NFC reader package only when the prompt flag is on and the device
     * reports NFC. getApplicationInfo throws NameNotFoundException when the package is not
     * installed, and that case opens the install prompt.
     */
    private void checkForNFCGears() {
        PackageManager manager = getPackageManager();
        boolean bNFCPresent = (manager.hasSystemFeature(PackageManager.FEATURE_NFC));

        gLogger.putt("NFC supported: %s\n", bNFCPresent?"yes":"no");

        if (check_for_NFC && bNFCPresent) {
            try {
                ApplicationInfo applicationInfo = manager.getApplicationInfo("com.garrobex.nfcgears", 0);
                gLogger.putt("NFCG installed: %s\n", applicationInfo.name);
            }
            catch (PackageManager.NameNotFoundException e) {
                gLogger.putt("NFCG not found, ask to download NFC Gears app\n");
                launchNFCGears();
            }
        }
    }

    /**
     * Asks whether to install the companion NFC app, with a "don't ask again" checkbox. Both
     * buttons store the inverse of the checkbox and save at once, so a ticked box stops
     * checkForNFCGears from prompting again. "Yes" also opens the store search.
     */
    private void launchNFCGears() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.check_nfc, (ViewGroup) findViewById(R.id.layout_root_NFC));
        final CheckBox checkDontAsk = (CheckBox) layout.findViewById(R.id.dontAskAgain);

        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setView(layout);
        downloadDialog.setTitle("Install NFC Gears application?");
        downloadDialog.setMessage("This application can use the NFC reader in this device. Would you like to install NFC Gears?");
        downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                check_for_NFC = !(checkDontAsk.isChecked());
                gLogger.putt("prompt for NFC again: %d\n", check_for_NFC?1:0);
                savePreferences();

                Uri uri = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }});
        downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                check_for_NFC = !(checkDontAsk.isChecked());
                gLogger.putt("prompt for NFC again: %d\n", check_for_NFC?1:0);
                savePreferences();
            }});
        downloadDialog.show();
    }

    /**
     * Registered as a global receiver for SM_BCAST_NFC_SCAN; onDestroy unregisters it.
     */
    private void setupBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(SM_BCAST_NFC_SCAN);
        registerReceiver(scanReceiver, filter);
    }

    /**
     * Takes the "scan" extra and sends it through the same filter as device-manager scan messages.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SM_BCAST_NFC_SCAN)) {
                String strScan = intent.getStringExtra("scan");
                processScanDataOnFilter(strScan);
            }
        }
    };

    /**
     * Drops scans the data filter reports as not new, with a toast; everything else goes on to
     * processScanData.
     */
    private void processScanDataOnFilter(String strScan) {
        if (!App.m_DataFilter.isNew(strScan)) { // Filter fails
            gLogger.putt("ExBroadcastReceiver SM_BCAST_NFC_SCAN data filtered\n");
            showToast("Data filtered");
            return;
        }
        processScanData(strScan);
    }

    /**
     * Strips NUL characters first. If the email dialog is open, the scan is forwarded to it by
     * local broadcast rather than parsed into a new form.
     */
    private void processScanData(String strScan) {
        gLogger.putt("MainActivity processScanData %s\n", strScan);
        String s = strScan.replaceAll("\0", "");
        if(EmailDialogFragment.isOpened){
            gLogger.putt("MainActivity processScanData EmailDialogFragment.isOpened\n");
            Intent newIntent = new Intent("com.garrobex.nfcleadcapture.scandata_nfc_event");
            newIntent.putExtra("com.garrobex.nfcleadcapture.scandata_nfc", s);
            LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
        } else {
            if (!parseScanData(s)) {
                gLogger.putt("MainActivity processScanData Not correct scan data format\n");
                showToast("Not correct scan data format!");
            }
        }
    }

    /**
     * Returns true once the split gives at least one field, even if the form is later not opened,
     * for example when the user aborts or the SIO database is missing. Example: ",,," splits into
     * zero fields because trailing empty strings are dropped, so it returns false and a format
     * toast follows.
     */
    private boolean parseScanData(String strScan) {
        gLogger.putt("MainActivity parseScanData\n");
        boolean res = false;
        if (strScan != null && strScan.length() > 0) {
            gLogger.putt("MainActivity parseScanData strScan != null && strScan.length() > 0\n");
            // data format: comma separated fields, email expected at index 16
            String[] dataArray = splitData(strScan);
            if (dataArray != null && dataArray.length > 0) {
                gLogger.putt("MainActivity parseScanData dataArray != null && dataArray.length > 0\n");
                if (isEmailDataPositionInGridOk(dataArray)){
                    doOpenFormView(dataArray, mode);
                } else {
                    showDialogToConfirmOpenFormViewWithWrongEmailDataPosition(dataArray, mode);
                }
                res = true;
            }
        }
        return res;
    }

    /**
     * Lets the user open the form anyway when the email field is out of place, since the fields
     * can still be corrected in the form view.
     */
    private void showDialogToConfirmOpenFormViewWithWrongEmailDataPosition(final String[] dataArray, final int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Note! Email data in wrong position and scan data could be shifted. You can edit field in form view");
        builder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doOpenFormView(dataArray, mode);
            }
        });
        builder.setNegativeButton("Abort", null);
        builder.show();
    }

    /**
     * Builds the form bundle for the given mode. The SIO mode needs the options database and shows
     * a toast instead of opening the form when it is missing.
     */
    private void doOpenFormView(String[] dataArray, int mode) {
        if (mode == RFID_JOURNAL_2016) {
            gLogger.putt("MainActivity parseScanData RFID_JOURNAL_2016\n");
            Bundle data = ScanAdditionalData.addDataForModeRFIDJournal2016(dataArray);
            showFormViewActivity(data);
        } else {
            if (isRFIDJournal2016SioDBOk()) {
                gLogger.putt("MainActivity parseScanData DB ok \n");
                Bundle data = ScanAdditionalData.addDataForModeRFIDJournal2016_sio(dataArray,
                        "RFIDJL-17_SolutionOptions.sql",
                        "SolutionsList", "SolutionTypes");
                showFormViewActivity(data);
            } else {
                gLogger.putt("MainActivity parseScanData Please check DB\n");
                showToast("Please check DB:RFIDJL-17_SolutionOptions.sql");
            }
        }
    }

    /**
     * The first field that contains "@" decides: at index 16 it passes, anywhere else it fails.
     * Data with no "@" passes. Example: an email in field 15 returns false.
     */
    private boolean isEmailDataPositionInGridOk(String[] data) {
        boolean res = true;
        for (int i=0;i<data.length;i++){
            if (data[i].contains("@")) {
                gLogger.putt("MainActivity isEmailDataPositionInGridOk Email data found in index= %d\n", i);
                if (i == 16) {
                    gLogger.putt("MainActivity isEmailDataPositionInGridOk Email data in correct cell\n");
                } else {
                    gLogger.putt("MainActivity isEmailDataPositionInGridOk Email data NOT !!! in correct cell\n");
                    res = false;
                }
                break;
            }
        }
        return res;
    }


    /**
     * Turns ", " into a single space before splitting on bare commas, so commas inside text such
     * as addresses stay in one field. Example: "A, B,C" becomes ["A B", "C"].
     */
    private String[] splitData(String strScan) {
        if(strScan.indexOf(", ")!=-1)
        {
            gLogger.putt("MainActivity fix ', ' accurence in scan address data\n");
            strScan = strScan.replaceAll(", " , " ");
        }

        return strScan.split(",");
    }

    /**
     * Result comes back as REQUEST_SHOW_FORM_VIEW, where the returned values become a grid row.
     */
    private void showFormViewActivity(Bundle bundleData) {
        Intent intent = new Intent(this, FormViewActivity.class);
        intent.putExtras(bundleData);
        startActivityForResult(intent, REQUEST_SHOW_FORM_VIEW);
    }

    /**
     * Non-cancelable confirmation; only "Yes" clears the grid.
     */
    private void showCleanGridDialog() {
        gLogger.putt("MainActivity showCleanGridDialog\n");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Do you want to clear grid?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_frGridView.deleteGrid();
            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * Like setTitleConnectionStatus, but it also resets the title and takes the count from the
     * connected-device list, using 0 when the list is not yet set. The label here is "BT: ".
     */
    @SuppressLint("NewApi")
    private void updateActionBarStatus() {
        // update Action bar title colors
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(getString(R.string.app_name));

            int count = 0;
            if (mConnectedDevices != null)
                count = mConnectedDevices.size();

            Spannable strBT = new SpannableString("BT: ");
            Spannable strStatus;
            if (count == 0){
                strStatus = new SpannableString("No Connected");
            } else {
                strStatus = new SpannableString(String.valueOf(count) + " Connected ");
            }
            strBT.setSpan(new ForegroundColorSpan(Color.WHITE), 0, strBT.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (count > 0){
                strStatus.setSpan(new ForegroundColorSpan(Color.GREEN), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                strStatus.setSpan(new ForegroundColorSpan(Color.WHITE), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Spanned result = (Spanned) TextUtils.concat(strBT, " ", strStatus);
            actionBar.setSubtitle(result);
            gLogger.putt("*** updateActionBarStatus: %s ***\n", strStatus.toString());
    }

    /**
     * Converts 17 dp to pixels and truncates. Example: density 2.0 gives 34, density 1.5 gives 25
     * (25.5 truncated).
     */
    public int getDefaultFontSize() {
        // convert dp to pixels
        float density = getResources().getDisplayMetrics().density;
        int iFontSize = (int)(17.0f * density);
        return iFontSize;
    }

    /**
     * A stored 0 means unset; the density-based default is then computed and saved, so later reads
     * return the same size.
     */
    private void checkGridTextSizeSetting() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        gridTextSize = pref.getInt("grid_font_size_pref", 0);
        if (gridTextSize == 0) {
            SharedPreferences.Editor editor = pref.edit();
            gridTextSize = getDefaultFontSize();
            editor.putInt("grid_font_size_pref", gridTextSize);
            editor.commit();
        }

    }

    /**
     * The fragment reports its creation here, so the font size is applied to every new grid,
     * including one rebuilt after a mode switch.
     */
    @Override
    public void onGridFragmentCreated() {
        checkGridTextSizeSetting();
        m_frGridView.updateGridTextSize(gridTextSize);
    }
}
