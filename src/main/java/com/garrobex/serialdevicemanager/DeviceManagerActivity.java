/*
 * Manages the list of serial and Bluetooth scanner devices and up to two built-in readers. It
 * launches child screens for picking a device, settings, BlueSnap setup, camera or NFC address
 * capture and turning Bluetooth on, then applies their results in onActivityResult. Other
 * components report connection state, progress dialogs, list changes and timed notices through the
 * static post methods. These queue messages that messageHandler forwards to activeInstance, and a
 * message is dropped if no instance exists when it arrives. After a device chosen here connects,
 * or after periods without interaction, a draggable overlay offers to close the screen or
 * continue, and closes the screen itself after a short countdown.
 */
package com.garrobex.serialdevicemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConnectionComparator;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragmentSdm;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps deviceAdapter over activeDevices, which is refilled from DeviceListSingleton and re-sorted
 * with connectionComparator after every change. DeviceAdapter calls back into removeDevice,
 * changeConnection and showSettings through DeviceActionListener. The HandlerLeak suppression
 * covers the anonymous Handler subclasses declared here.
 */
@SuppressLint("HandlerLeak")
public class DeviceManagerActivity extends InitDeinitActivity implements DeviceAdapter.DeviceActionListener{

    // Message types handled by messageHandler
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_CLOSE_ACTIVITY = 2;
    private static final int MESSAGE_ANOTHER = 3;
    private static final int MESSAGE_DIALOG = 5;
    private static final int MESSAGE_UPDATE_DEVICE_LIST = 6;
    private static final int MESSAGE_TIMED_DIALOG = 7;
    private static final int MESSAGE_START_TIMER = 8;
    
    // Intent request codes
    private static final int REQUEST_DEVICE_LIST = 1;
    private static final int REQUEST_DEVICE_SETTINGS = 2;
    private static final int REQUEST_BULT_IN_DEVICE_SETTINGS = 3;
    private static final int REQUEST_COMMON_SCANNERS_SETTINGS = 4;
    private static final int REQUEST_OVERLAY_PERMISSION = 5;
    private static final int REQUEST_SETUP_BLUESNAP = 6;
    private static final int REQUEST_BARCODE_SCAN_CONNECT = 7;
    private static final int REQUEST_NFC_CONNECT = 8;
    /**
     * Used both to start the system prompt that turns Bluetooth on in changeConnection and to
     * match its result; pendingAddress carries the device to connect once the prompt returns.
     */
    private static final int REQUEST_ENABLE_BT = 30;

    /**
     * Chooses which screen askPasswordForSettings opens after a correct password; BT_SCANNER also
     * needs the device address passed with it.
     */
    enum SettingsTarget {
        COMMON,
        BUILT_IN_SCANNER,
        BT_SCANNER,
    }

    

    ListView deviceListView;
    
    /**
     * Holds a DeviceAdapter created in setupDeviceList; the field type is ArrayAdapter, so code
     * that needs setListener casts it back.
     */
    public ArrayAdapter<SioDevice> deviceAdapter;
    
    /**
     * Backing list shared with deviceAdapter. Refreshes refill this same object with
     * FillActiveList and then notify the adapter, so the adapter never has to be rebuilt.
     */
    private SearchableList<SioDevice> activeDevices;
    
    /**
     * Chosen by the iType value in updateProgressDialog (0 connect, 2 scanner, 3 device); created
     * in onCreate, then dismissed and set to null in onDestroy.
     */
    ProgressDialog connectDialog, scannerDialog, deviceDialog;
    
    DeviceHandler deviceHandler = null;
    BlueSnapSetup bluesnapSetup;
    SearchableList<BuiltInScannerSettings> builtInScannerSettings;
    
    /**
     * Set in onCreate and cleared in onDestroy; messageHandler forwards messages only while this
     * is non-null, and the static post methods reach the screen through it.
     */
    public static DeviceManagerActivity activeInstance = null;

    /**
     * Static flag set true in onResume and false only in onDestroy, so isScreenResumed still
     * returns true while the screen is paused.
     */
    static boolean resumed = false;

    
    /**
     * One title view per progress dialog, used as its custom title; separate views let each dialog
     * keep its own title text.
     */
    TextView firstDialogTitle;
    TextView secondDialogTitle;
    TextView thirdDialogTitle;
    
    /**
     * Number of built-in reader view slots; the arrays below are sized by it, and
     * setupBuiltInReaders binds exactly two slots of views.
     */
    final int readerCount = 2;
    RelativeLayout[] builtInReaderLayouts;
    ImageButton[] connectButtons;
    ImageButton[] settingsButtons;
    TextView[] readerTypeNames;
    /**
     * Filled with 0..readerCount-1 in onCreate; the button listeners read their slot from here, so
     * each slot equals the loop index that created the listener.
     */
    int[] readerIndices;
    BuiltInReaderManager builtInReaderManager;

    DeviceListSingleton deviceListSingleton;  
    SdmHandler sdmHandler;
    
    /**
     * Address of a device whose connection waits for Bluetooth to be turned on. changeConnection
     * empties it first and sets it only after the enable prompt has started; the delayed connect
     * under REQUEST_ENABLE_BT reads it.
     */
    String pendingAddress = "";
    
    /**
     * Static accessor for resumed, which other classes can call without holding an instance.
     */
    public static boolean isScreenResumed() {
        return resumed;
    }
    
    
    /**
     * Overlay panel added straight to the WindowManager, so it sits outside the activity layout
     * and stays until a button, dismiss or the countdown removes it. The second button's label
     * comes from the caller: "Another" after a connect, "Stay" from the no-interaction timer.
     */
    public class FloatingWindow {
        
        WindowManager windowManager = null;
        LinearLayout layout = null;
        /**
         * Seconds left before closing. Ticks at 1 s, 2 s and 3 s show 3, 2 and 1; the fourth tick
         * brings it to 0, removes the panel and posts MESSAGE_CLOSE_ACTIVITY, about four seconds
         * after the panel appears.
         */
        int countdown = 4; //sec
        TextView timerText;
        
        /**
         * Builds the layout, wires both buttons, adds the view and starts the tick. Callers check
         * checkOverlayPermission first, because from API level M on a TYPE_PHONE window needs the
         * draw-over-apps permission.
         */
        public FloatingWindow(Context ctx, String button2) {
            SdmHandler.gLogger.putt("FloatingWindow.Create\n"); 
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            layout = new LinearLayout(ctx);
            LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setBackgroundColor(Color.WHITE);
            layout.setLayoutParams(lparam);
            layout.setOrientation(LinearLayout.VERTICAL);

            // The window wraps its content and is TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key focus
            // away from the panel, so key input still goes to the windows behind it.
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(  
                    WindowManager.LayoutParams.WRAP_CONTENT,  
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
                    PixelFormat.TRANSLUCENT);

            windowParams.gravity = Gravity.CENTER;
            windowParams.x = 0;
            // With CENTER gravity, x and y are offsets from the screen centre, so the panel starts
            // 200 pixels below it; dragging changes these same offsets.
            windowParams.y = 200;

            final View mview = getLayoutInflater().inflate(R.layout.floating_panel_sdm, layout, true);
            timerText = (TextView) mview.findViewById(R.id.txTimer);
            Button b = (Button)mview.findViewById(R.id.button_done);
            Button b2 = (Button)mview.findViewById(R.id.button_another);
            b2.setText(button2);

            // Cancels the pending tick before removing the view. Otherwise the countdown could
            // later try to remove the panel again or post a second close message.
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdmHandler.gLogger.putt("FloatingWindow.button_done\n"); 
                    handler.removeCallbacks(tickTask);
                    windowManager.removeView(layout);
                    layout = null;                    
                    messageHandler.obtainMessage(MESSAGE_CLOSE_ACTIVITY).sendToTarget();
                }
            });            
            // Same removal as the done button. It posts MESSAGE_ANOTHER and clears pendingStay so
            // the no-interaction timer does not follow up with a "Stay" panel.
            b2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SdmHandler.gLogger.putt("FloatingWindow.button_another\n"); 
                    handler.removeCallbacks(tickTask);
                    windowManager.removeView(layout);
                    layout = null;                    
                    messageHandler.obtainMessage(MESSAGE_ANOTHER).sendToTarget();
                    pendingStay = false;
                }
            });
            windowManager.addView(layout, windowParams);        
            
            // Drag support. ACTION_DOWN records the window offset and the raw touch point.
            // ACTION_MOVE sets the offset to its start plus the finger travel: start y 200, finger
            // down at raw y 900 and moved to 950 gives y 250. Returning false leaves the event
            // unconsumed.
            layout.setOnTouchListener(new View.OnTouchListener(){
                private double initialX;
                private double initialY;
                private double initialTouchX;
                private double initialTouchY;
                WindowManager.LayoutParams localpParams = windowParams;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = localpParams.x;
                        initialY = localpParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        localpParams.x = (int) (initialX + (event.getRawX() - initialTouchX));
                        localpParams.y = (int) (initialY + (event.getRawY() - initialTouchY));
                        // A button may already have removed the panel and set layout to null, so
                        // the update is skipped in that case.
                        if (windowManager != null && layout != null) {
                            windowManager.updateViewLayout(layout, localpParams); 
                        }
                        break;
                    }
                    return false;
                }
            } );

            // the timer
            // the text variable is updated each second
            handler = new Handler();
            // The first tick runs one second after creation, on the Handler just created on the
            // constructing thread.
            handler.postDelayed(tickTask, 1000);          
        }
        
        // the countdown task, runs every 1000 ms
        private Runnable tickTask = new Runnable() {
            @Override
            public void run() {
                // Decrementing before the check means the text always shows the seconds still
                // remaining.
                countdown--;
                
                if (countdown > 0) {
                    // Reschedules itself only while time remains; dismiss and both button handlers
                    // remove the pending run.
                    handler.postDelayed(tickTask, 1000);                    
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (timerText != null) {    // double check on null for thread safe
                                SdmHandler.gLogger.putt("FloatingWindow.Timer = %d sec\n", countdown);    
                                timerText.setText(String.format(getString(R.string.window_will_be_closed_sdm), countdown));
                            }   
                        }
                    });                    
                } else {
                    // The panel is removed before the close message is posted, so the overlay does
                    // not outlive the screen.
                    dismiss();
                    SdmHandler.gLogger.putt("FloatingWindow.Timer finished\n");                    
                    messageHandler.obtainMessage(MESSAGE_CLOSE_ACTIVITY).sendToTarget();
                }
            }
        };
        
        /**
         * Cancels the tick, then removes the view only while it is still attached. Later calls do
         * nothing beyond cancelling, because layout is null by then.
         */
        public void dismiss() {
            handler.removeCallbacks(tickTask);
            if (windowManager != null && layout != null) {   
                windowManager.removeView(layout);
                layout = null;                            
            }
        }
        private Handler handler;
    }    
    
    /**
     * Latest panel created; it is not reset to null after closing, so repeated dismiss calls
     * depend on the layout null check inside FloatingWindow.
     */
    public FloatingWindow floatingWindow = null;
    
    SdmCommonParams commonParams;
    
    /**
     * Order matters: the logger is needed by every later putt; the reader arrays and
     * builtInReaderManager must exist before setupBuiltInReaders; deviceListSingleton must be
     * assigned before setupDeviceList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates a logger when none exists so the putt calls throughout this class do not hit a
        // null.
        if (SdmHandler.gLogger == null) {
            SdmHandler.gLogger = new Logger();
            SdmHandler.gLogger.putt("DeviceManagerActivity. new Logger()!?!??!\n"); 
        }
        SdmHandler.gLogger.putt("DeviceManagerActivity.onCreate\n"); 
                
        setContentView(R.layout.device_manager_list_sdm);
        
        setupToolbar();

        TextView emptyText = (TextView) findViewById(android.R.id.empty);
        emptyText.setText(R.string.tap_plus_to_add_device_sdm);
        
        deviceListView = (ListView) findViewById(R.id.list_devices);  
        deviceListView.setEmptyView(emptyText);

        
        builtInReaderLayouts = new RelativeLayout[readerCount];
        connectButtons = new ImageButton[readerCount];
        settingsButtons = new ImageButton[readerCount];
        readerTypeNames = new TextView[readerCount];
        readerIndices = new int[readerCount];

        for (int i=0; i<readerCount; i++) {
            readerIndices[i] = i;
        }
        
        sdmHandler = SdmSingleton.getInstance();
        builtInReaderManager = sdmHandler.getBuildInReaderManager();
        builtInScannerSettings = sdmHandler.getBuiltInScannerSettingsList();
        
        setupBuiltInReaders();
        
        FloatingActionButton addDevice = (FloatingActionButton) findViewById(R.id.add_device);
        addDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeviceList();
            }
        });
        // Draws the add button at half opacity.
        addDevice.setAlpha((float) 0.5);
        
        // From here on messageHandler forwards queued messages to this instance.
        activeInstance = this;
        // The default result is CANCELED; every closing path here goes through finishWithResult,
        // which replaces it with OK.
        setResult(Activity.RESULT_CANCELED);
        
        deviceHandler = SdmSingleton.getInstance().getDeviceHandler();
        bluesnapSetup = SdmSingleton.getInstance().getBSSutupClass();
         
        deviceListSingleton = DeviceListSingleton.getInstance();

        // Setup the device list.
        setupDeviceList();
        // Refills and sorts before the first notify so the initial list appears in comparator
        // order.
        deviceListSingleton.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();
        
        
        // Set the dialog up
        scannerDialog = new ProgressDialog(DeviceManagerActivity.this);
        scannerDialog.setCanceledOnTouchOutside(false);
        
        connectDialog = new ProgressDialog(DeviceManagerActivity.this);
        connectDialog.setCanceledOnTouchOutside(false);
        // Cancelling the connect dialog, for example with the back key, also tells the device
        // handler to close its connection progress.
        connectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deviceHandler.CloseProgressConnBT();                            
            }    
        });

        deviceDialog = new ProgressDialog(DeviceManagerActivity.this);
        deviceDialog.setCanceledOnTouchOutside(false);
        
        // The three title views are styled identically: bold, 18 size, black text, 12 padding.
        firstDialogTitle = new TextView(this);
        firstDialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
        firstDialogTitle.setTextSize(18);
        firstDialogTitle.setTextColor(Color.BLACK);
        firstDialogTitle.setPadding(12, 12, 12, 12);
                
        thirdDialogTitle = new TextView(this);
        thirdDialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
        thirdDialogTitle.setTextSize(18);
        thirdDialogTitle.setTextColor(Color.BLACK);
        thirdDialogTitle.setPadding(12, 12, 12, 12);
                
        secondDialogTitle = new TextView(this);
        secondDialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
        secondDialogTitle.setTextSize(18);
        secondDialogTitle.setTextColor(Color.BLACK);
        secondDialogTitle.setPadding(12, 12, 12, 12);

        // Send info about showing activity
        CallbacksSender.getInstance().onShowActivity(1, 1);
        
        // Same shared object the wait-for-connection menu item toggles directly.
        commonParams = deviceListSingleton.getCommonParams();
        this.setTitle(getString(R.string.device_manager_sdm) + "1.4.61");
        
        SdmHandler.gLogger.putt("DeviceManagerActivity.onCreate2\n"); 

        
    }
    
    /**
     * Installs the toolbar as the action bar with a back arrow. Tapping the arrow arrives as
     * android.R.id.home in onOptionsItemSelected.
     */
    void setupToolbar() {
        // Find our toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        // Set the toolbar as action bar
        setSupportActionBar(toolbar);
        // Setting toolbar properties
        toolbar.setCollapsible(true);
        // Setting back navigation icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.garrobex.serialdevicemanager.R.drawable.ic_arrow_back_sdm);

    }

    /**
     * Re-evaluates the empty-list hint for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      updateEmptyView();
    }

    /**
     * Landscape always hides the hint. Portrait shows it only when activeDevices is empty. Any
     * other orientation value leaves the visibility unchanged.
     */
    void updateEmptyView() {
        final int orientation = this.getResources().getConfiguration().orientation;
        TextView emptyText = (TextView) findViewById(android.R.id.empty);        
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            emptyText.setVisibility(View.GONE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            if (activeDevices.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);                
            }
        }
    }
    
    /**
     * Marks the screen as resumed and refreshes the hint, since the list may have changed while
     * another screen was on top.
     */
    @Override
    public void onResume() {
        SdmHandler.gLogger.putt("DeviceManagerActivity.onResume\n");
        super.onResume();
        resumed = true;
        updateEmptyView();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SdmHandler.gLogger.putt("DeviceManagerActivity.onPause\n");
    }

    
    /**
     * Dismisses the three progress dialogs and the overlay panel, which sits in the WindowManager
     * and would otherwise stay after the activity is gone. It also stops the timer so no "Stay"
     * panel opens later, and clears activeInstance so posted messages are ignored from now on.
     */
    @Override
    public void onDestroy() {
        resumed = false;
        SdmHandler.gLogger.putt("DeviceManagerActivity.onDestroy\n");
        if (scannerDialog != null) {
            scannerDialog.dismiss();
            scannerDialog = null;
        }
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
        if (deviceDialog != null) {
            deviceDialog.dismiss();
            deviceDialog = null;
        }
        
        // dismiss checks its own layout, so this is harmless if the panel already closed.
        if (floatingWindow != null) {
            floatingWindow.dismiss();
        }

        stopNoInteractionTimer();

        activeInstance = null;

        super.onDestroy();

        // Send info about closing activity
        CallbacksSender.getInstance().onShowActivity(1, 0);
        
    }
    
    /**
     * Reports OK rather than the default CANCELED when the user backs out.
     */
    @Override
    public void onBackPressed() {
        SdmHandler.gLogger.putt("DeviceManagerActivity.onBackPressed\n");
        finishWithResult();
        finish();
        
    }
    /**
     * Stops the no-interaction timer, removes any overlay and sets RESULT_OK with an empty intent;
     * callers call finish afterwards.
     */
    void finishWithResult () {
        stopNoInteractionTimer();
        if (floatingWindow != null) {
            floatingWindow.dismiss();
        }
        setResult(Activity.RESULT_OK, new Intent());
    }


    /**
     * Public entry used by messageHandler for MESSAGE_CLOSE_ACTIVITY, which the overlay's done
     * button and countdown post.
     */
    public void finishActivity() {
        finishWithResult();
        finish();
    }

    /**
     * Null until onCreateOptionsMenu runs, so updateWaitForConnectionIcon has no effect before the
     * menu exists.
     */
    Menu optionsMenu = null;
    
    /**
     * dialogShowing is true while a timed dialog is open. floatingPending records that a connect
     * happened during that dialog and the "Another" panel must wait for it to close. pendingStay
     * is set on any connect and lets the no-interaction timer open a "Stay" panel once.
     */
    boolean dialogShowing = false;
    boolean floatingPending = false;
    boolean pendingStay = false;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.device_manager_menu, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * Pins the wait-for-connection item to the bar while waiting is on and moves it into the
     * overflow otherwise, matching the current commonParams flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_wait_for_commection);
        if (commonParams.bWaitForConnection) {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);            
        }
        return super.onPrepareOptionsMenu(menu);
    }

    
    /**
     * Any menu selection first stops the no-interaction timer. Only the home branch returns early;
     * every other branch also falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();
        
        stopNoInteractionTimer();
        
        if (id == android.R.id.home) {
            if (floatingWindow != null) {
                floatingWindow.dismiss();
            }
            finishWithResult();
            finish();
            return true;
        } else if (id == R.id.common_option) {
            // When a settings password is configured, the settings screen opens only from the
            // password dialog's OK handler.
            if (isPasswordEnabled()) {
                askPasswordForSettings(SettingsTarget.COMMON, null);
            } else {
                if (floatingWindow != null) {
                    floatingWindow.dismiss();
                }
                // Launch the common settings screen
                Intent intent = new Intent(DeviceManagerActivity.this, CommonSettingsActivitySDM.class);
                startActivityForResult(intent, REQUEST_COMMON_SCANNERS_SETTINGS);
            }
        } else if (id == R.id.action_wait_for_commection) {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_wait_for_commection\n");
            // Flips the shared flag, then updates the menu icon and tells the device handler, so
            // all three stay in step.
            commonParams.bWaitForConnection = !commonParams.bWaitForConnection;
            updateWaitForConnectionIcon(commonParams.bWaitForConnection);
            deviceHandler.waitForConnection(commonParams.bWaitForConnection);
        } else if (id == R.id.action_bluesnap_setup) {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_bluesnap_setup\n");
            openBluesnapSetup();
        } else if (id == R.id.action_monitor_epc) {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_bluesnap_setup\n");
            openMonitorEpc();
       } else if (id == R.id.action_connect_via_qr) {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_connect_via_qr\n");
            openBarcodeScanner();
        } else if (id == R.id.action_connect_via_nfc) {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_connect_via_nfc\n");
            openNfcConnect();
        } else if (id == R.id.action_connect_via_nfc_setup) {
            SdmHandler.gLogger.putt("DeviceManagerActivity.action_connect_via_nfc_setup\n");
            openNfcSetup();
        }
        
        
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows a password prompt. Only a non-empty entry that matches the stored phrase continues to
     * the target screen; an empty entry or a mismatch shows a toast and stays here.
     */
    private void askPasswordForSettings(final SettingsTarget target, final String address) {
        //get user's phrase; compare it to what is stored
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final  EditText phrase = new EditText(this);
        phrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setMessage("Please enter password to access settings");
        alert.setView(phrase);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!TextUtils.isEmpty(phrase.getText().toString())) {
                    if (isPasswordCorrect(phrase.getText().toString())) {
                        if (target == SettingsTarget.COMMON) {
                            if (floatingWindow != null) {
                                floatingWindow.dismiss();
                            }
                            // Launch the common settings screen
                            Intent intent = new Intent(DeviceManagerActivity.this, CommonSettingsActivitySDM.class);
                            startActivityForResult(intent, REQUEST_COMMON_SCANNERS_SETTINGS);
                        } else if (target == SettingsTarget.BT_SCANNER) {
                            openDeviceSettings(address);
                        } else if (target == SettingsTarget.BUILT_IN_SCANNER) {
                        }
                    } else {
                        Toast.makeText(DeviceManagerActivity.this, "Password is wrong", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(DeviceManagerActivity.this, "Password field is empty", Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.show();
    }
    
    private void openNfcSetup() {
        Intent setupIntent = new Intent(this, NFCBLEConnectSetup.class);
        startActivity(setupIntent);        
    }


    /**
     * Protection is on only when the preference flag is set and a non-empty phrase is stored.
     */
    private boolean isPasswordEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DeviceManagerActivity.this);
        boolean bEnabled = sharedPreferences.getBoolean("sdm_settings_password_enabled", false);
        String phrase = sharedPreferences.getString("sdm_settings_phrase", null);
        return bEnabled && (phrase != null) && (phrase.length() > 0);        
    }


    /**
     * The stored phrase is Base64 of UTF-8 text; it is decoded and compared exactly with the
     * entry. The result is true when no phrase is stored or UTF-8 decoding is unavailable, so only
     * a stored phrase can reject an entry.
     */
    private boolean isPasswordCorrect(String userPhrase) {
        //get user's phrase; compare it to what is stored
        String phrase;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DeviceManagerActivity.this);
        String storedPhrase = sharedPreferences.getString("sdm_settings_phrase", null);
        if (storedPhrase != null) {
            byte[] data = Base64.decode(storedPhrase, Base64.DEFAULT);
            try {
                phrase = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                SdmHandler.gLogger.putt("DeviceManagerActivity.isPasswordCorrect. UnsupportedEncodingException !!!!!!\n");
                return true;
            }
            return phrase.equals(userPhrase);
        }
        return true;
    }


    /**
     * The result comes back under REQUEST_NFC_CONNECT as an address in the NFC_RESULT extra.
     */
    private void openNfcConnect() {
        Intent setupIntent = new Intent(this, NFCBLEConnect.class);
        startActivityForResult(setupIntent, REQUEST_NFC_CONNECT);        
    }


    /**
     * Reads commonParams.bWaitForConnection to place the item, the same way onPrepareOptionsMenu
     * does.
     */
    public void updateWaitForConnectionIcon(boolean bCheck) {
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_wait_for_commection);
            if (commonParams.bWaitForConnection) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER);            
            }
        }
    }

    /**
     * Creates the list object the adapter keeps for its whole life and registers this activity for
     * the adapter's device actions.
     */
    private void setupDeviceList() {
        activeDevices = new SearchableList<SioDevice>();
        deviceListSingleton.FillActiveList(activeDevices);
        deviceAdapter = new DeviceAdapter(this, activeDevices);
        ((DeviceAdapter) deviceAdapter).setListener(this);
        deviceListView.setAdapter(deviceAdapter);
    }

    /**
     * Reason 0 marks a normal add: onActivityResult activates the picked known device instead of
     * connecting by address and name. Any overlay is removed while the picker is in front.
     */
    private void openDeviceList () {
        // Launch the DeviceListActivity to see devices and do scan
        Intent sampleIntent = new Intent(DeviceManagerActivity.this, DeviceListActivity.class);
        sampleIntent.putExtra(DeviceListActivity.EXTRA_REASON, 0);
        startActivityForResult(sampleIntent, REQUEST_DEVICE_LIST);
        if (floatingWindow != null) {
            floatingWindow.dismiss();
        }
    }    
    
    /**
     * Each branch applies the result of one child screen; some branches run their work even on a
     * cancelled result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent activResultData) {
        switch (requestCode) {
        case REQUEST_DEVICE_LIST:
            if (resultCode == RESULT_OK) {
                // Get the MAC address (BD_ADDR) and Friendly Name of the device,
                // given by the DeviceListActivity to connect to.
                String address = activResultData.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                String dname = activResultData.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);

                int iReason = activResultData.getExtras().getInt(DeviceListActivity.EXTRA_REASON);

                SdmHandler.gLogger.putt( "DeviceManagerActivity.onActivityResult. Selected device:%s  iReason=%d\n", address, iReason);
                                
                // A positive reason, such as the BlueSnap setup mode passed by
                // openBluesnapDeviceList, connects straight by address and name. Reason 0
                // activates a device already known to DeviceListSingleton.
                if (iReason > 0) {
                    sdmHandler.connect( address, dname );
                } else {
                    final SioDevice sioDeviceCommon = deviceListSingleton.getDevice(address);
                    if (sioDeviceCommon != null) {
                        deviceListSingleton.updateCommonScanParams(address);
                        SdmHandler.gLogger.putt( "DeviceManagerActivity.onActivityResult. Selected[%s] Nmane=%s DeviceType=%d mRssi=%d strBle_name=%s\n",
                                address,
                                sioDeviceCommon.getDeviceName(), sioDeviceCommon.getDeviceType(), sioDeviceCommon.getRSSI(), sioDeviceCommon.getBleName());
                        
                        // Connecting and then recording floatingAddress lets
                        // onConnectionStateChanged open the "Another" panel when this device
                        // reports connected.
                        changeConnection(sioDeviceCommon.getDeviceAddr(), 1);
                        floatingAddress = sioDeviceCommon.getDeviceAddr();
                    }
                }
            }

            // Runs for every result code, including cancel, so the list reflects any changes made
            // in the picker.
            deviceListSingleton.FillActiveList(activeDevices);
            Collections.sort(activeDevices, connectionComparator);
            deviceAdapter.notifyDataSetChanged();

            break;

        // Only logs the address; the device's settings are not reloaded here.
        case REQUEST_DEVICE_SETTINGS:
            if (resultCode == RESULT_OK) {
                String strAddress = activResultData.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                SdmHandler.gLogger.putt( "DeviceManagerActivity.onActivityResult. REQUEST_DEVICE_SETTINGS [%s]\n", strAddress );
            }
            break;    
        case REQUEST_BULT_IN_DEVICE_SETTINGS:
            if (resultCode == RESULT_OK) {
                int scannerIndex = activResultData.getExtras().getInt("scanner_index");
                SdmHandler.gLogger.putt( "DeviceManagerActivity.onActivityResult. REQUEST_BULT_IN_DEVICE_SETTINGS [%d]\n", scannerIndex );
                // The returned index must name a present reader before it is used to read
                // preferences or the builtInScannerSettings list.
                if (scannerIndex < builtInReaderManager.CountBuildInReaderPresent()) {
                    String strIndex = String.valueOf(scannerIndex);
                    final SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Keys carry the reader index as a suffix, for example index 1 reads
                    // "pref_buildin_reader_power1" with default 15. The wake-up key has no suffix
                    // and is shared.
                    int ipower = _sp.getInt("pref_buildin_reader_power" + strIndex, 15);
                    boolean bconstant_read_mode = _sp.getBoolean("pref_buildin_constant_read_mode" +strIndex, false);
                    String strRegion = _sp.getString("pref_buildin_region" + strIndex, "FCC");
                    
                    String strTriggerScanKey = _sp.getString("pref_trigger_scan_key_sdm" +strIndex, "");
                    boolean bWakeUp = _sp.getBoolean("pref_buildin_trigger_wake_up_mode", false);
                    SdmHandler.gLogger.putt( "DeviceManagerActivity.REQUEST_BULT_IN_DEVICE_SETTINGS[%d] power=%d  constant_read_mode=%B strTriggerScanKey=%s wakeup =%b\n", 
                            scannerIndex, ipower, bconstant_read_mode, strTriggerScanKey, bWakeUp );
                    if (builtInReaderManager != null && scannerIndex >= 0) {
                        // The constant-read command is sent to the reader only when the saved mode
                        // differs from the current settings entry; the updated settings are then
                        // applied and reported through CallbacksSender.
                        if (builtInScannerSettings.get(scannerIndex).constant_read_mode !=  bconstant_read_mode) {
                            builtInReaderManager.CModeCommand( scannerIndex, bconstant_read_mode);
                        }
                        sdmHandler.updateBuiltInSettings(scannerIndex);
                        CallbacksSender.getInstance().onBuilInSettings(builtInScannerSettings.get(scannerIndex).builtin_type);
                    }
                }

            }
            break;    
        // Runs whatever the result code. It reloads common preferences, then pushes scanner
        // parameters only when one of the four compared values changed.
        case REQUEST_COMMON_SCANNERS_SETTINGS:
            SdmHandler.gLogger.putt( "DeviceManagerActivity.onActivityResult. REQUEST_COMMON_SCANNERS_SETTINGS\n" );
            // Load common preferences
            loadCommonPreferences();
            
            final SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean benablebatt = _sp.getBoolean("pref_enable_batt", true);
            boolean bVibrateOnScan = _sp.getBoolean("pref_vibrate_on_scan", true); 
            boolean bAutoReconnect = _sp.getBoolean("pref_autoreconnect", false); 
            String strSoundOnScan = _sp.getString( "pref_sound_file_on_scan_sdm",  "" );
            ScannerCommonParams  scanParam = deviceListSingleton.getCommonScanParams();
            // Computed before the fields are overwritten, so the battery icons are refreshed only
            // when the battery display flag itself flipped.
            boolean bChanged = scanParam.bSowBatt !=benablebatt;
            if (scanParam.bAutoReconnect != bAutoReconnect ||
                    scanParam.bSowBatt != benablebatt ||
                    scanParam.bVibrateOnScan != bVibrateOnScan ||
                    !scanParam.strSoundOnScan.equals( strSoundOnScan) ) {
                scanParam.bAutoReconnect = bAutoReconnect;
                scanParam.bSowBatt = benablebatt;
                scanParam.bVibrateOnScan = bVibrateOnScan;
                scanParam.strSoundOnScan = strSoundOnScan;
                SdmHandler.gLogger.putt("CommonScanParams WERE CHANGED\n");  
                deviceListSingleton.setCommonScanParams(scanParam);
                if (bChanged) {
                    updateBatteryIcons();
                }
                // Auto-reconnect is passed to the device handler whenever any of the four values
                // changed, even if this one did not.
                deviceHandler.setAutoReConnect(bAutoReconnect);
            } 
            
            break;
            
        case REQUEST_SETUP_BLUESNAP:
            SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_SETUP_BLUESNAP\n");
            
            // Store the BlueSnap setup values returned by the setup screen
            if (resultCode == Activity.RESULT_OK) {
                // Stores the setup mode and the address, PIN and flags returned by the setup
                // screen in the shared BlueSnap setup object. The same mode value is later passed
                // as the picker reason.
                bluesnapSetup.mBSmode = 157;
                bluesnapSetup.m_strBsRemoteAddr = activResultData.getStringExtra(SetupBluesnapActivity.deviceAddressKey);
                bluesnapSetup.m_strBsPin = activResultData.getStringExtra(SetupBluesnapActivity.devicePinKey);
                bluesnapSetup.m_bBsAutoConnect = activResultData.getBooleanExtra(SetupBluesnapActivity.autoConnectKey, false);
                bluesnapSetup.m_bBsAuthen = activResultData.getBooleanExtra(SetupBluesnapActivity.authenKey, false);

                // An empty address with scan true makes the power-up dialog open the device picker
                // instead of connecting.
                askForPowerOnBluesnap("", true, getString(R.string.step_2_power_up_bluesnap_to_setup));
            }

            break;
        case REQUEST_BARCODE_SCAN_CONNECT:
            SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_BARCODE_SCAN_CONNECT\n");
            
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra becomes an empty string, which fails both length checks below
                // and shows the toast.
                String mac = activResultData.getStringExtra("SCAN_RESULT");
                if (mac == null) mac = "";
                
                SdmHandler.gLogger.putt("have Barcode scan: %s\n", mac);
                
                // normalization
                String normalized_mac = "";
                // Twelve characters are split into pairs joined by colons: "AABBCCDDEEFF" gives
                // "AA:BB:CC:DD:EE:" from the loop (i = 0, 2, 4, 6, 8) plus "FF". Seventeen
                // characters are taken as already formatted, without checking the separators.
                if (mac.length() == 12) {
                    for (int i=0; i<10; i=i+2) {
                        normalized_mac += mac.substring(i, i+2) + ":";
                    }
                    normalized_mac += mac.substring(10, 12);
                } else if (mac.length() == 17) {
                    normalized_mac = mac;
                } else {
                    Toast.makeText(this, "Barcode is not MAC address. Please use code like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG).show();
                    normalized_mac = "";
                    // Leaves the switch at once, so no BLE connect is attempted for an unusable
                    // value.
                    break;
                }
                
                sdmHandler.ConnectBLE(normalized_mac);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SdmHandler.gLogger.putt("camera scan canceled\n");
            }
            break;
        case REQUEST_NFC_CONNECT:
            SdmHandler.gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_NFC_CONNECT\n");
            
            if (resultCode == Activity.RESULT_OK) {
                // Same normalization as the camera branch, applied to the NFC_RESULT extra.
                String mac = activResultData.getStringExtra("NFC_RESULT");
                if (mac == null) mac = "";
                
                SdmHandler.gLogger.putt("have NFC scan: %s\n", mac);
                
                // normalization
                String normalized_mac = "";
                if (mac.length() == 12) {
                    for (int i=0; i<10; i=i+2) {
                        normalized_mac += mac.substring(i, i+2) + ":";
                    }
                    normalized_mac += mac.substring(10, 12);
                } else if (mac.length() == 17) {
                    normalized_mac = mac;
                } else {
                    Toast.makeText(this, "Please use NFC data like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG).show();
                    normalized_mac = "";
                    break;
                }
                
                sdmHandler.ConnectBLE(normalized_mac);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SdmHandler.gLogger.putt("NFC scan canceled\n");
            }
            break;
            
        case REQUEST_OVERLAY_PERMISSION:
            // Returning from the overlay permission screen creates the "Another" panel only on API
            // level M or newer and only if the permission is now granted; on older versions
            // nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (requestCode == REQUEST_OVERLAY_PERMISSION) {
                    if (Settings.canDrawOverlays(this)) {
                        SdmHandler.gLogger.putt("DeviceManagerActivity.SYSTEM_ALERT_WINDOW permission granted\n");
                        // make window
                        floatingWindow = new FloatingWindow(this, "Another");
                    } else {
                        SdmHandler.gLogger.putt("DeviceManagerActivity.SYSTEM_ALERT_WINDOW permission not granted\n"); 
                    }
                }
            }
            break;
        case REQUEST_ENABLE_BT: {
            // pendingAddress is set in changeConnection when Bluetooth was off
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK from the prompt alone is not enough; the adapter state is checked
                // again before connecting.
                if (UtilsSDM.getBluetoothState(this) == 1) {    // Bluetooth turned on
                    if (pendingAddress.length() > 0) {
                        final String text_mess = String.format("Connection: %s", pendingAddress);
                        final String title = "Waiting for Bluetooth";
                        // Send a message to start spinner
                        CallbacksSender.getInstance().ShowProgress(pendingAddress, 0, title, text_mess);
                        // Shows the connect progress dialog (type 0, command 0) while waiting for
                        // the adapter.
                        postDialogMessage(pendingAddress, 0, 0, title, text_mess);
                        SdmHandler.gLogger.putt("DeviceManagerActivity.REQUEST_ENABLE_BT\n");

                        // Connect a bit later, once Bluetooth is up
                        new Handler().postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                 SdmHandler.gLogger.putt("DeviceHandler. postDelayed 200ms");

                                  // pendingAddress is read when the delayed runnable runs, 1500 ms
                                  // after the prompt returns, not when it was posted.
                                  final SioDevice sioDeviceCommon = deviceListSingleton.getDevice(pendingAddress);
                                  if (sioDeviceCommon != null) {
                                      SdmHandler.gLogger.putt( "DeviceManagerActivity.REQUEST_ENABLE_BT[%s]%s Connect=%d DeviceType=%d blename=%s\n"
                                            , pendingAddress, sioDeviceCommon.getDeviceName(), 1, sioDeviceCommon.getDeviceType(), sioDeviceCommon.getNeedBleName() );
                                    
                                      int error = sdmHandler.connectDisconnect(1, sioDeviceCommon);

                                      // A non-zero code is shown as a short toast using SdmError's
                                      // text.
                                      if (error != 0) {
                                          Toast.makeText(DeviceManagerActivity.this, "SDM error: " + SdmError.getErrorString(error), Toast.LENGTH_SHORT).show();
                                      }
                                  }
                              }
                        }, 1500);

                    }
                }
            }
            break;
        }
        }
    }
    
    /**
     * Copies the common preferences into the shared SdmCommonParams object from
     * DeviceListSingleton. Missing keys fall back to the defaults given here: sound and alarms
     * off, battery display, vibration and app launch on.
     */
    public void loadCommonPreferences() {
        final SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SdmCommonParams commaonParams = deviceListSingleton.getCommonParams(); 
        commaonParams.bSound_on_scan = _sp.getBoolean("pref_sound_on_scan", false);
        commaonParams.bSound_on_scan_present = _sp.getBoolean(CommonSettingsFragmentSdm.soundOnScanPresentKey, false);
        commaonParams.strSoundOnScanPresent = _sp.getString( CommonSettingsFragmentSdm.soundFileOnScanPresentKey, "" );
        commaonParams.bAutoReconnect = _sp.getBoolean("pref_autoreconnect", false);
        commaonParams.bSowBatt = _sp.getBoolean("pref_enable_batt", true);
        commaonParams.bVibrateOnScan = _sp.getBoolean("pref_vibrate_on_scan", true);
        commaonParams.bOutOfRangeAlarm = _sp.getBoolean("pref_alarm_out_of_range", false);
        commaonParams.strSoundOnScan = _sp.getString( "pref_sound_file_on_scan_sdm",  "" );

        
        commaonParams.bSoundOnOutOfRange = _sp.getBoolean("pref_alarm_out_of_range_sound_enable", false);
        commaonParams.strSoundOnOutOfRange = _sp.getString( "pref_alarm_out_of_range_sound",  "" );
        commaonParams.bOutOfRangeAlarmVibrate = _sp.getBoolean("pref_alarm_out_of_range_vibrate", false);
        
        commaonParams.bLaunchAppWithScanData = _sp.getBoolean("pref_launch_app_for_scan_data", true);
        
        
        SdmHandler.gLogger.putt( "SdmHandler.loadPreferences: bSound_on_scan=%B\n", deviceListSingleton.getCommonParams().bSound_on_scan);
    }


    /**
     * Asks the device handler to show the battery for each connected device whose name
     * ScannerHandler recognizes; other devices and null entries are skipped.
     */
    void updateBatteryIcons() {
        SdmHandler.gLogger.putt("UpdateShowBattery\n");
        SearchableList<SioDevice> connectedList = deviceListSingleton.getConnectedList();
        int nScanCount = 0;
        for (int i=0; i<connectedList.size(); i++) {
            SioDevice device = connectedList.get(i);

            if (device != null && ScannerHandler.isDeviceScanfob(device.getDeviceName())){
                SdmHandler.gLogger.putt("UpdateShowBattery. %d  [%s]%s\n", i, device.getDeviceAddr(), device.getDeviceName());
                if (nScanCount>0) {
                    // Waits 500 ms between consecutive requests but not before the first. Three
                    // matching devices therefore block the calling thread for 1 s in total.
                    SystemClock.sleep(500); // ms
                }
                deviceHandler.setShowBattery( device.getDeviceAddr() ); 
                nScanCount++;
            }
        }
    }

    /**
     * Forgetting deletes the device from DeviceListSingleton; otherwise it is only marked inactive
     * and leaves the active list. In both cases the list and the empty hint are refreshed.
     */
    @Override
    public void removeDevice(String address, boolean bForgetDevice) {
        stopNoInteractionTimer();
        if (bForgetDevice) {
            deviceListSingleton.deleteDevice(address);
        } else {
            deviceListSingleton.setActiveDevice(address, false);
        }

        deviceListSingleton.FillActiveList(activeDevices);            
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();

        updateEmptyView();
    }

    /**
     * Connects (connect 1) or disconnects a known device; unknown addresses are ignored.
     */
    @Override
    public void changeConnection(String address, int connect) {
        stopNoInteractionTimer();

        // Cleared first so a device from an earlier Bluetooth prompt is not connected by a later
        // one.
        pendingAddress = "";
        final SioDevice sioDeviceCommon = deviceListSingleton.getDevice(address);
        if (sioDeviceCommon != null) {
            SdmHandler.gLogger.putt( "handleMessage.MESSAGE_CONNECT[%s]%s Connect=%d DeviceType=%d blename=%s\n"
                    , address, sioDeviceCommon.getDeviceName(), connect, sioDeviceCommon.getDeviceType(), sioDeviceCommon.getBleName() );

            int error = sdmHandler.connectDisconnect(connect, sioDeviceCommon, this);
            if (error == 22) {    // Bluetooth is off
                try {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    // Set only after the prompt has started; if no activity handles the request,
                    // pendingAddress stays empty and a toast is shown.
                    pendingAddress = address;
                } catch (ActivityNotFoundException ex) {
                   // Just in case the device doesn't support Bluetooth
                    SdmHandler.gLogger.putt("unable to enable bluetooth: %s\n", ex.toString());
                    Toast.makeText(this, R.string.unable_to_yurn_bl_on_sdm, Toast.LENGTH_LONG).show();
                }
            } else if (error != 0) {
                Toast.makeText(this, "SDM error: " + SdmError.getErrorString(error), Toast.LENGTH_SHORT).show();
            }
        } 
    }

    /**
     * Same password gate as the common settings, using the BT_SCANNER target so the address is
     * passed through.
     */
    @Override
    public void showSettings(String address) {
        if (isPasswordEnabled()) {
            askPasswordForSettings(SettingsTarget.BT_SCANNER, address);
        } else {
            openDeviceSettings(address);
        }
    }
    /**
     * Stops the timer and removes any overlay before the per-device settings screen opens.
     */
    private void openDeviceSettings(String address) {
        stopNoInteractionTimer();
        if (floatingWindow != null) {
            floatingWindow.dismiss();
        }
        
        // Launch the settings screen of the device
        Intent intent = new Intent(this, DeviceSettingsActivity.class);
        intent.putExtra("address", address);
        startActivityForResult(intent, REQUEST_DEVICE_SETTINGS);
    }


    /**
     * Static so other components can reach the screen without an instance. type picks the dialog
     * (0 connect, 2 scanner, 3 device) and cmd the action (0 show, 1 update message, 2 dismiss).
     * Nothing is sent if messageHandler is null.
     */
    public static void postDialogMessage(String address, int type, int cmd, String title, String text) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(MESSAGE_DIALOG);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putInt("id", type);
            bundle.putInt("cmd", cmd );
            bundle.putString("title", title);
            bundle.putString("message", text);
            msg.setData(bundle);
            msg.sendToTarget();        
        }
    } 
    
    /**
     * Queues a connection state change for onConnectionStateChanged; state 3 is treated there as
     * connected and 1 clears the awaited address.
     */
    public static void postConnectionState(String address, int state) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(MESSAGE_STATE_CHANGE);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putInt("state", state);
            msg.setData(bundle);
            msg.sendToTarget();        
        }

    }
    
    /**
     * Queues a refill and re-sort of the visible device list.
     */
    public static void postDeviceListUpdate(String address) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(MESSAGE_UPDATE_DEVICE_LIST);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            msg.setData(bundle);
            msg.sendToTarget();        
        }
    }
    
    /**
     * dur is passed on as the delay in milliseconds before showTimedDialog closes its dialog.
     */
    public static void postTimedDialog(String text, int dur) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(MESSAGE_TIMED_DIALOG);
            Bundle bundle = new Bundle();
            bundle.putString("message", text);
            bundle.putInt("time", dur);
            msg.setData(bundle);
            msg.sendToTarget();        
        }
    }
    
    /**
     * Queues startNoInteractionTimer; the address is packed into the bundle but the handler does
     * not use it.
     */
    public static void postStartTimer(String address) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(MESSAGE_START_TIMER);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            msg.setData(bundle);
            msg.sendToTarget();        
        }
    }
    
    // Delivers posted messages to the active instance on the main thread
    private static final Handler messageHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // activeInstance is checked when the message is handled, not when it is posted, so
            // messages queued before onDestroy are dropped.
            if (activeInstance != null) {
                switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                	
                    Bundle data = msg.getData();
                    String address = data.getString("address");
                    int iState = data.getInt("state");
                    activeInstance.onConnectionStateChanged(address, iState);            
                	
                    break;
                case MESSAGE_CLOSE_ACTIVITY:
                    activeInstance.finishActivity();
                	
                    break;
                case MESSAGE_UPDATE_DEVICE_LIST:
                	
                    Bundle data2 = msg.getData();
                    String deviceAddress = data2.getString("address");
                    activeInstance.updateDeviceList(deviceAddress);
                	
                    break;
                case MESSAGE_DIALOG:
                	
                    Bundle databundle = msg.getData();
                	
                    String dialogAddress = databundle.getString("address");
                    int iType = databundle.getInt("id");
                    int iCmd = databundle.getInt("cmd");
                    String title = databundle.getString("title");
                    String message = databundle.getString("message");
                
                    activeInstance.updateProgressDialog(dialogAddress, iType, iCmd,title, message);
                
                    break;
                    
                case MESSAGE_TIMED_DIALOG:
                	
                    Bundle infoBundle = msg.getData();
                	
                    String infoMessage = infoBundle.getString("message");
                    int infoTime = infoBundle.getInt("time");
                
                    activeInstance.showTimedDialog(infoMessage, infoTime);
                
                    break;
                    
                case MESSAGE_START_TIMER:
                	
                    Bundle bundleStartTimer = msg.getData();
                    String contentAddress = bundleStartTimer.getString("address");
                    
                    activeInstance.startNoInteractionTimer();
                
                    break;
                }
            }
        }
    };
    /**
     * Address of the device just added from the picker; when it connects, the "Another" panel
     * opens, and it is cleared once used or when that device reports state 1.
     */
    String floatingAddress = "";
    
    /**
     * Refreshes the list on every state change. A connect sets pendingStay and scrolls to the top.
     * For the awaited device, the "Another" panel opens now, or after the timed dialog if one is
     * showing.
     */
    private void onConnectionStateChanged(String address, int iState) {
        
        SdmHandler.gLogger.putt("DeviceManagerActivity.setConnectionState[%s] [state=%d] [FloatingAddress=%s]\n", address, iState, floatingAddress);
        
        deviceListSingleton.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();
        
        // Reset on every state change for any address, so a later change cancels a panel still
        // waiting on the timed dialog.
        floatingPending = false;
        
        if (iState == 3) {    // connected
            pendingStay = true;
            deviceListView.smoothScrollToPosition(0);
        }
        
        if (floatingAddress.equals(address)) {
            if (iState == 3) {
                if (!dialogShowing) {
                    // show another/done
                    floatingAddress = "";
                    if (checkOverlayPermission()) {
                        floatingWindow = new FloatingWindow(this, "Another");
                    } 
                } else {
                    floatingPending = true;
                }
            } else if (iState == 1) {
                floatingAddress = "";
            }
        }
    }
    // Methods
    private void updateProgressDialog(String address, int iType, int iCmd, String iTitle, String iMessage) {
        // Types other than 0, 2 and 3 fall back to the new dialog and title created here.
        ProgressDialog dialog = new ProgressDialog(this);
        TextView tv = new TextView(this);
        if (iType == 0) {
            dialog = connectDialog;
            tv = firstDialogTitle;
        } else if (iType == 2) {
            dialog = scannerDialog;
            tv = secondDialogTitle;
        } else if (iType == 3) {
            dialog = deviceDialog;
            tv = thirdDialogTitle;
        }
        if (dialog != null) {
            // Command 0 dismisses a visible dialog and shows it again with the new title and
            // message. Command 1 changes only the message of a visible dialog. Command 2 dismisses
            // it and, for the connect dialog, refreshes the list. Other commands do nothing.
            switch (iCmd) {
                case 0:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    tv.setText(iTitle);
                    dialog.setCustomTitle(tv);
                    dialog.setMessage(iMessage);
                    dialog.show();
                    break;
                case 1:
                    if (dialog.isShowing()) {
                        dialog.setMessage(iMessage);
                    }
                    break;
                case 2:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (iType == 0) {
                        deviceAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }

    /**
     * Same refill, sort and notify sequence used after every list change in this class.
     */
    public void updateDeviceList(String address) {
        SdmHandler.gLogger.putt("DeviceManagerActivity.UpdateDeviceList[%s]]\n", address );
        deviceListSingleton.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();
    }
    /**
     * Orders activeDevices on every refresh.
     */
    ConnectionComparator connectionComparator = new ConnectionComparator();
    /**
     * Binds the two fixed view slots, then wires buttons and shows rows for as many readers as the
     * manager reports present. The reader type code picks the label; settings stay hidden for
     * types 0 and 1, and unknown codes keep the layout's label.
     */
    private void setupBuiltInReaders() {
        if (builtInReaderManager != null) {
            int bildInReaders = builtInReaderManager.CountBuildInReaderPresent();
            builtInReaderLayouts[0] = (RelativeLayout) findViewById(R.id.build_in_readers);
            connectButtons[0] = (ImageButton) findViewById(R.id.btnConnectDisconnect);
            settingsButtons[0] = (ImageButton) findViewById(R.id.btnSettings);
            readerTypeNames[0] = (TextView) findViewById(R.id.device_type_name);
                      
            builtInReaderLayouts[1] = (RelativeLayout) findViewById(R.id.build_in_readers2);
            connectButtons[1] = (ImageButton) findViewById(R.id.btnConnectDisconnect2);
            settingsButtons[1] = (ImageButton) findViewById(R.id.btnSettings2);
            readerTypeNames[1] = (TextView) findViewById(R.id.device_type_name2);
            
            for (int i=0; i<bildInReaders; i++) {
                final int readerIndex = i;
                final String indexText = String.valueOf(i);

                // Tapping sends a scan command for the reader type of this slot and removes any
                // overlay first.
                connectButtons[i].setOnClickListener(new View.OnClickListener() {
                    final int slot = readerIndices[readerIndex];
                    @Override
                    public void onClick(View v) {
                        if (floatingWindow != null) {
                            floatingWindow.dismiss();
                        }
                        
                        SdmHandler.gLogger.putt( "builtInConnectBtn.OnClick[%d]\n", slot);
                        sdmHandler.sendScanCommandBuiltIn(builtInReaderManager.getBuiltInReaderType(slot));
                    }
                });
                // Returning true consumes the long press, so the normal click handler does not
                // also run.
                connectButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                    final int slot = readerIndices[readerIndex];
                    @Override
                    public boolean onLongClick(View v) {
                        if (floatingWindow != null) {
                            floatingWindow.dismiss();
                        }
                        
                        SdmHandler.gLogger.putt( "builtInConnectBtn.OnLongClick[%d]\n", slot);
                        sdmHandler.sendScanCommandBuiltIn(builtInReaderManager.getBuiltInReaderType(1));
                        return true;
                    }
                });
                settingsButtons[i].setOnClickListener(new View.OnClickListener() {
                    final int slot = readerIndices[readerIndex];
                    @Override
                    public void onClick(View v) {
                        if (floatingWindow != null) {
                            floatingWindow.dismiss();
                        }

                        // Copies the reader's live values into index-suffixed preferences so the
                        // settings screen opens with them. commit writes synchronously, before the
                        // screen is started; results return under REQUEST_BULT_IN_DEVICE_SETTINGS.
                        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor e = _sp.edit();
                        e.putInt("builtin_type" + indexText, builtInReaderManager.getBuiltInReaderType(slot));
                        e.putInt("pref_buildin_reader_power" + indexText, builtInReaderManager.getPower(slot) );
                        e.putBoolean("pref_buildin_constant_read_mode" + indexText, builtInReaderManager.getConstantRead(slot) );
                        String strKey = BuiltInScannerSettings.IntKeyToStringKey(DeviceManagerActivity.this, builtInReaderManager.getTriggerScanKeyCode(slot));
                        e.putString("pref_trigger_scan_key_sdm" + indexText, strKey);

                        e.putString("pref_buildin_region" + indexText, builtInReaderManager.getRegion(slot) );

                        e.putString("pref_buildin_temperature" + indexText, builtInReaderManager.getTemperature(slot) );
                        e.putString("pref_buildin_firmware" + indexText, builtInReaderManager.getFirmwareVersion(slot) );
                        SdmHandler.gLogger.putt( "builtInSettings.OnClick[%d]  constant_read_mode=%B TriggerScanKeyCode=%s \n",
                                slot, builtInReaderManager.getConstantRead(slot), strKey);
                        e.commit();

                        Intent intent = new Intent(DeviceManagerActivity.this, BuildInReaderSettingsActivity.class);
                        intent.putExtra("scanner_index", slot);
                        
                        startActivityForResult(intent, REQUEST_BULT_IN_DEVICE_SETTINGS);
                        
                    }
                });
                // Rows stay hidden unless a reader is present in that slot.
                builtInReaderLayouts[i].setVisibility(View.VISIBLE);
                switch (builtInReaderManager.getBuiltInReaderType(i)) {
                case 0:
                    readerTypeNames[i].setText("");
                    settingsButtons[i].setVisibility(View.GONE);
                    break;
                case 1: 
                    readerTypeNames[i].setText(R.string.rs30_sdm);
                    // disable "eye" button
                    settingsButtons[i].setVisibility(View.GONE);
                    break;
                case 2: 
                    readerTypeNames[i].setText(R.string.t41_rfid_sdm);
                    settingsButtons[i].setVisibility(View.VISIBLE);
                    break;
                case 3: 
                    readerTypeNames[i].setText(R.string.invengo_xc_1003_sdm);
                    settingsButtons[i].setVisibility(View.VISIBLE);
                    break;
                case 4: 
                    readerTypeNames[i].setText(R.string.alien_alr_h450_sdm);
                    settingsButtons[i].setVisibility(View.VISIBLE);
                    break;
                case 5: 
                    readerTypeNames[i].setText(R.string.seuic_sdm);
                    settingsButtons[i].setVisibility(View.VISIBLE);
                    break;
                case 6: 
                    readerTypeNames[i].setText(R.string.a9_uhf_sdm);
                    settingsButtons[i].setVisibility(View.VISIBLE);
                    break;
                case 7: 
                    readerTypeNames[i].setText(R.string.tc75_sdm);
                    settingsButtons[i].setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }
    
    
    /**
     * Shows an OK dialog that closes itself after time milliseconds. dialogShowing stays true
     * while it is open. Whichever path closes it (OK, timeout or other dismissal) opens a deferred
     * "Another" panel if floatingPending is set.
     */
    public void showTimedDialog(String message, int time) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this)
                    .setTitle("Serial Device Manager")
                    .setMessage(message);

        dialogShowing = true;
        
        // The OK button also dismisses the dialog, so the dismiss listener runs afterwards but
        // finds floatingPending already cleared and does not open a second panel.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                if (floatingPending) {
                    floatingPending = false;
                    floatingAddress = "";
                    if (checkOverlayPermission()) {    
                        floatingWindow = new FloatingWindow(DeviceManagerActivity.this, "Another");
                    }
                }
            }
        });
        
        final AlertDialog dialog = builder.create();
        dialog.show();

        final Handler handler = new Handler();
        // Acts only if the dialog is still open, so a dialog the user already closed is not
        // handled twice.
        final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialogShowing = false;
                    dialog.dismiss();
                    if (floatingPending) {
                        floatingPending = false;
                        floatingAddress = "";
                        if (checkOverlayPermission()) {    
                            floatingWindow = new FloatingWindow(DeviceManagerActivity.this, "Another");
                        }
                    }
                }
            }
        };
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogShowing = false;
                // Removes the pending auto-close once the dialog is gone by any route.
                handler.removeCallbacks(dismissRunnable);                    
                if (floatingPending) {
                    floatingPending = false;
                    floatingAddress = "";
                    if (checkOverlayPermission()) {    
                        floatingWindow = new FloatingWindow(DeviceManagerActivity.this, "Another");
                    }
                }
            }
        });
        handler.postDelayed(dismissRunnable, time);
    }


    /**
     * Returns true below API level M or when the overlay permission is held. Otherwise it shows a
     * toast and opens the system permission screen; the panel is then created under
     * REQUEST_OVERLAY_PERMISSION if the user grants it.
     */
    public boolean checkOverlayPermission() {
        boolean bFlag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                bFlag = false;
                Toast.makeText(this, R.string.permission_denied_sdm, Toast.LENGTH_LONG).show();
                //If the draw over permission is not available open the settings screen
                //to grant the permission.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
            }
        }
        return bFlag;
    }

    
    private void openBluesnapSetup() {
        SdmHandler.gLogger.putt("showSetupBluesnap\n");
        Intent setupIntent = new Intent(this, SetupBluesnapActivity.class);
        startActivityForResult(setupIntent, REQUEST_SETUP_BLUESNAP);
    }
    
    /**
     * Asks the user to power up the BlueSnap. On OK, scan mode opens the device picker for setup;
     * otherwise it connects to the given address.
     */
    protected void askForPowerOnBluesnap(String iBsRemoteAddr, boolean scan, String text_mess) {

        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceManagerActivity.this);
            SdmHandler.gLogger.putt("askForPowerOnBluesnap\n");
            builder.setTitle(getString(R.string.bluesnap_setup));
            builder.setMessage(text_mess);
            final boolean bluesnapMode = scan;
            final String address = iBsRemoteAddr;

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (bluesnapMode) {
                        openBluesnapDeviceList(157, getString(R.string.bluesnap_setup_tap_bluesnap));
                    } else  {
                        changeConnection(address, 1);
                    }
                }
            });

            builder.show();
    }

    /**
     * The reason, instruction title and stored remote address go to the picker. Its selection
     * returns under REQUEST_DEVICE_LIST with a positive reason, which connects by address and
     * name.
     */
    private void openBluesnapDeviceList(int bsMode, String instruction) {
        // Launch the DeviceListActivity to see devices and do scan
        Intent sampleIntent = new Intent(DeviceManagerActivity.this, DeviceListActivity.class);
        sampleIntent.putExtra(DeviceListActivity.EXTRA_REASON, bsMode);
        sampleIntent.putExtra(DeviceListActivity.EXTRA_TITLE, instruction);
        sampleIntent.putExtra(DeviceListActivity.EXTRA_REMOTE_ADDRESS, bluesnapSetup.m_strBsRemoteAddr);
        startActivityForResult(sampleIntent, REQUEST_DEVICE_LIST);
        if (floatingWindow != null) {
            floatingWindow.dismiss();
        }
    }    
    private void openMonitorEpc() {
        // Launch the MonitorEPCActivity
        Intent sampleIntent = new Intent(DeviceManagerActivity.this, MonitorEPCActivity.class);
        startActivity(sampleIntent);
    }

    /**
     * Starts an external barcode scanner app through its scan intent; the code comes back under
     * REQUEST_BARCODE_SCAN_CONNECT in SCAN_RESULT. If no app handles the intent, the user is
     * offered an install.
     */
    private void openBarcodeScanner() {
        Intent i = new Intent("com.google.zxing.client.android.SCAN");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            startActivityForResult(i, REQUEST_BARCODE_SCAN_CONNECT);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
            downloadDialog.setTitle("Install Barcode Scanner?");
            downloadDialog.setMessage("This application can use the camera for Barcode Scanning. Would you like to install the camera scanner?");
            downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // If no store app can open the search, the browser download dialog is offered
                    // instead.
                    Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        // Hmm, market is not installed
                        showDownloadScannerDialog();
                    }
                }
            });
            downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            downloadDialog.show();
        }
    }

    /**
     * Final fallback: opens the scanner package in the browser, or shows a toast if no browser
     * handles the link.
     */
    protected void showDownloadScannerDialog() {
        SdmHandler.gLogger.putt("askForDownloadCameraApp\n");
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle("SerialDeviceManager");
        downloadDialog.setMessage("Market app not found on this device\nDo you want to download scanner app directly using the browser app?");
        downloadDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String QR_DOWNLOAD_URL = "http://zxing.googlecode.com/files/BarcodeScanner4.31.apk";
                Uri uri = Uri.parse(QR_DOWNLOAD_URL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // Hmm, default browser is not installed
                    Toast.makeText(getApplicationContext(), "Note: Default browser not found!", Toast.LENGTH_LONG).show();
                }
            }
        });
        downloadDialog.setNegativeButton("Discard", null);
        downloadDialog.show();
    }

    /**
     * Non-null only while the timer runs; startNoInteractionTimer checks it so repeated start
     * messages do not add more timers.
     */
    Timer          noInteractionTimer = null;
    TimerTask      noInteractionTask = null;
    /*
     * Starts a timer that shows the floating "Stay" window after a period without interaction
     */
    protected void startNoInteractionTimer() {
        // The task first runs after 6 seconds and then every 6 seconds. It opens a "Stay" panel
        // only while pendingStay is set, so at most one panel opens per connect unless "Another"
        // clears the flag first.
        if (noInteractionTimer == null) {
            ScannerHandler.gLogger.putt("startNoInteractionTimer\n");
            noInteractionTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the UI work is posted to the
                    // main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         if (pendingStay) {
                             // pendingStay is cleared only when the permission is held and the
                             // panel is actually created; otherwise the next run tries again.
                             if (checkOverlayPermission()) {
                                 pendingStay = false;
                                 floatingWindow = new FloatingWindow (DeviceManagerActivity.this, "Stay");
                             }
                         }
                     }
                    });
                }
            };
            
            noInteractionTimer = new Timer();
            noInteractionTimer.schedule(noInteractionTask, 6000, 6000);
        }
    }
    /**
     * Cancels both the task and the timer and clears the fields, so a later start builds fresh
     * ones; calling it when nothing runs only logs.
     */
    protected void stopNoInteractionTimer() {
        ScannerHandler.gLogger.putt("stopNoInteractionTimer\n");
        if (noInteractionTask != null) {
            noInteractionTask.cancel();
            noInteractionTask = null;
        }
        if (noInteractionTimer != null) {
            noInteractionTimer.cancel();
            noInteractionTimer = null;
        }
    }
    
}
