/*
 * Shows a screen with two device lists that the user picks a serial device from: one of stored and
 * bonded devices and one of devices found during a scan. Classic Bluetooth discovery results
 * arrive as broadcasts, and BLE scan results and attached USB devices arrive as SdmHandler
 * callbacks; all three feed pairedDevices, newDevices and discoveredEntries. doDiscovery toggles a
 * scan through scanState, and a one-second timer redraws both lists so recently seen rows are
 * shown in green. A chosen device is marked active, written to DeviceListSingleton and returned in
 * the result intent, sometimes after a BLE or USB type dialog. Per-type filter flags, kept in
 * shared preferences, decide which discovered devices are added. The static instance and
 * stateHandler let publishState redraw the paired list from outside.
 */
package com.garrobex.serialdevicemanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.blelib.ConstBleLib;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DiscoveringComparator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacksDiscoverBle;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists any paired devices and devices detected in the area after discovery.
 * When a device is chosen by the user, the MAC address of the device is sent
 * back to the parent Activity in the result Intent.
 */
public class DeviceListActivity extends InitDeinitActivity implements AdapterView.OnItemLongClickListener, iSdmCallbacksDiscoverBle, iSDMCallbackDiscoverUSB {
	
	/**
	 * Holds the five text views of one device_field_sdm row, so getView looks them up once per
	 * inflated row and then reads them back from the row's tag.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView addrView;
		TextView typeView;
		TextView rssiView;
		TextView snView;
    }
	/**
	 * Pairs a device with the System.currentTimeMillis time of its last report in the current
	 * scan; discoveredEntries holds one of these per address seen.
	 */
	class DiscoveredDevice {
		/**
		 * Takes the device and the report time; onDeviceFound passes either the paired list entry
		 * or a new SioDevice built from the raw report.
		 */
		public
		DiscoveredDevice(SioDevice d, long t) {
			device = d;
			lastSeen = t;
		}
		/**
		 * Read against the clock in two places: getView colours a row green for 3000 ms after it,
		 * and onDeviceFound drops a repeat report within 500 ms of it.
		 */
		public
		long	lastSeen;
		public
		SioDevice device;
		/**
		 * Returns the device address, or an empty string when no device is held.
		 */
		@Override
		public String toString() {
			if (null != device)
				return device.getDeviceAddr();
			else
				return "";
		}
	}	
	/**
	 * Redraw timer state; both fields are null whenever no redraw timer is scheduled.
	 */
	TimerTask discoverTask = null;
	Timer discoverTimer = null;
	
    /**
     * Runs both adapters' notifyDataSetChanged once a second, starting after one second. The
     * repaint is what turns a green row back to its normal colour once its 3-second window passes,
     * even if no new report arrives. The Timer runs on its own thread and views may only be
     * changed on the UI thread, so each tick goes through runOnUiThread.
     */
    protected void startDiscoverTimer() {
    	ScannerHandler.gLogger.putt("DeviceListActivity.startDiscoverTimer\n");
    	// Cancels any earlier timer first; without this each call would leave another Timer thread
    	// firing redraws.
    	stopDiscoverTimer();
    	discoverTask = new TimerTask() {
            public void run() {
            	runOnUiThread(new Runnable() {
            		public void run() {
                    	pairedAdapter.notifyDataSetChanged();
                    	newAdapter.notifyDataSetChanged();
            		}
            	});
            }
        };
        discoverTimer = new Timer();
        // Delay 1000 ms and period 1000 ms: redraws at 1 s, 2 s, 3 s and so on after the call.
        discoverTimer.scheduleAtFixedRate(discoverTask, 1000, 1000);
    }
    /**
     * Does nothing for fields that are already null. Both fields are cleared because a cancelled
     * java.util.Timer cannot schedule again, so startDiscoverTimer must build new ones.
     */
    protected void stopDiscoverTimer() {
    	ScannerHandler.gLogger.putt("DeviceListActivity.stopDiscoverTimer\n");
        if (discoverTask != null) {
            discoverTask.cancel();
            discoverTask = null;
        }
        if (discoverTimer != null) {
	        discoverTimer.cancel();
	        discoverTimer = null;
        }
    }
    
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * EXTRA_REASON, EXTRA_TITLE and EXTRA_REMOTE_ADDRESS are read from the launching intent in
     * onCreate; EXTRA_DEVICE_ADDRESS, EXTRA_DEVICE_NAME and EXTRA_REASON are written to the result
     * intent on a selection.
     */
    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_REASON = "reason";
    public static String EXTRA_TITLE = "title"; 
    public static String EXTRA_REMOTE_ADDRESS = "bluesnap_remote_address"; 
    
    /**
     * Addresses the filter rejected in the current scan; addFilterAddress uses it so each address
     * starts the icon flash only once, and onDiscoveryFinished empties it.
     */
    ArrayList<String> 			filterAddresses;
    ProgressBar 				progressSpinner;
    /**
     * Set by onDeviceFound when a report lacks a name or address; at ACTION_DISCOVERY_FINISHED it
     * makes the receiver run classic discovery again instead of ending the scan.
     */
    boolean						foundNoName;
    /**
     * Set when a scan was requested while Bluetooth was not on; onActivityResult runs the scan
     * after the user enables Bluetooth.
     */
    boolean						pendingDiscovery;
	/**
	 * Accessor used for every write to SioDevice fields here (active flag, types, names, RSSI,
	 * discover time).
	 */
	SioDeviceAccessor			deviceConfig;
    /**
     * Adapter for the paired devices
     */
	private ArrayAdapter<SioDevice> pairedAdapter;
    /**
     * Adapter for the newly discovered devices
     */
    private ArrayAdapter<SioDevice> newAdapter;
    /**
     * One flag per deviceTypeNames entry, indexed by the filter index that passesFilter computes.
     * The same array is handed to the multi-choice dialog as its checked state, and the dialog
     * listener writes ticks straight into it.
     */
    private boolean[] 				filterFlags;
    /**
     * Filter dialog most recently built by showMultiChoice.
     */
    private AlertDialog 			dialog;
    /**
     * Shared SdmHandler singleton; it runs the BLE scan and the USB listing and calls this
     * activity back through the two callback interfaces.
     */
    SdmHandler sdmHandler;
	TextView 					pairedTitle;
    TextView					newTitle;
	/**
	 * Current choice in the BLE type dialog, counted in dialog rows; the OK handler converts it
	 * into the BLE type index that gets stored.
	 */
	int							choiceIndex;
	/**
	 * Row last tapped in the USB type dialog; used as an index into the dialog's items array.
	 */
	int							usbChoiceIndex;
    /**
     * Task that resets the filter icon from mode 2; cancelled by stopFilterTimer.
     */
    TimerTask 					filterTimerTask;

    /**
     * Created anew by addFilterAddress for each icon flash, since the previous one has been
     * cancelled.
     */
    Timer 						filterTimer = null;
    
    /**
    * Bluetooth 
    */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Stored device database; getView and handleItemClick prefer its entries over the list copies.
     */
    DeviceListSingleton 	deviceList = null;
    /**
     * Device last clicked. The BLE and USB dialog OK handlers act on it, and onDestroy reports its
     * address and name.
     */
    SioDevice 				selectedDevice = null;
	/**
	 * Used in onDeviceFound to re-sort pairedDevices after a paired device gets a new discover
	 * time.
	 */
	DiscoveringComparator 	discoveringComparator = new DiscoveringComparator();
    

    /** Devices only in paired list. */
    private SearchableList<SioDevice> pairedDevices = new SearchableList<SioDevice>();
    
    /** Full list of discovered devices  May contain some existing items from paired list. */
    private SearchableList<SioDevice> newDevices = new SearchableList<SioDevice>();
    
    /** List of hidden devices  May contain some existing items from paired list. */
    private SearchableList<SioDevice> hiddenDevices = new SearchableList<SioDevice>();

    /** Devices seen during the current discovery, with the time they were last seen. */
    private SearchableList<DiscoveredDevice> discoveredEntries = new SearchableList<DiscoveredDevice>();
    
    /** Set in onCreate */
    Button scanButton = null;
	/**
	 * Shown by the paired ListView when pairedDevices is empty; showNoPairedState sets its text.
	 */
	TextView emptyView = null;

    /**
     * How many discoveries we've done.  Incremented when a discovery is
     * stopped by the user and used to turn on/off the new devices title.
     */
    int discoveryAttempts = 0;

    /**
     * 1 if discovery has started, 0 if it hasn't
     */
    int scanState = 0;

    /**
     * Full list of possible bluetooth device types.  Used for filtering.
     */
    String[] deviceTypeNames = new String[34];

    /**
     * Is device filtering enabled?
     */
    boolean filterEnabled = false;

    /**
     * Filter icon mode: 0 off, 1 on, 2 a device was just filtered out
     */
    int filterMode = 0;


    /**
     * True from the moment the user stops a scan until onDiscoveryFinished resets it.
     */
    boolean scanStopped = false;

	/**
	 * Created with the activity on the UI thread, so runnables the filter Timer posts through it
	 * run on the UI thread.
	 */
	final Handler uiHandler = new Handler();

	/**
	 * True while an icon reset is pending; stops addFilterAddress from starting a second filter
	 * timer.
	 */
	boolean filterTimerRunning = false;

    /**
     * Set when classic discovery ends while the BLE scan is still running. onScanFinishedBLE then
     * starts classic discovery again instead of ending the scan; doDiscovery clears it at every
     * toggle.
     */
    boolean restartDiscovery = false;
     
    
    /**
     * Counts location permission requests; only logged.
     */
    int permissionRequests = 0;
    
    /**
     * From EXTRA_REASON, -1 when absent. A value of 0 or below runs the full store-and-return path
     * in handleItemClick, while a positive value only returns address and name; a value of 0 or
     * above makes onDestroy report the choice to CallbacksSender.
     */
    int reason = -1;
    /**
     * Shown as the window title whenever no scan runs and reason is not -1; onCreate falls back to
     * the select_device string when the extra is missing or empty.
     */
    String title = "";
    /**
     * Address whose row getView draws in blue; onCreate replaces a missing extra with an empty
     * string so equals in getView never sees null.
     */
    String remoteAddress = "";
    
    /** The on-click listener for the paired devices ListView */
    private AdapterView.OnItemClickListener pairedClickListener = new AdapterView.OnItemClickListener() {
        // List type 0 marks a click on the paired list.
        public void onItemClick(AdapterView<?> av, View v, int arg2, long id) {
        	handleItemClick(av, v, arg2, id, 0);
        }
    };
    /** The on-click listener for the new devices ListView */
    private AdapterView.OnItemClickListener newClickListener = new AdapterView.OnItemClickListener() {
        // List type 1 marks a click on the discovered list; handleItemClick only runs BLE type
        // detection for this list.
        public void onItemClick(AdapterView<?> av, View v, int arg2, long id) {
        	handleItemClick(av, v, arg2, id, 1);
        }    
        };
        /**
         * The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
         */
        private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            // Handles three broadcasts: a device found by classic discovery, classic discovery
            // finished, and a Bluetooth adapter state change.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Used with equals on a constant first, but the last branch calls action.equals,
                // so it relies on every received intent carrying an action.
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // -1 stands for a broadcast that carried no RSSI.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -1);
                    // Classic results take the same path as BLE scan results from
                    // onFoundDeviceBLE.
                    onDeviceFound(device, rssi);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	                // Ends the scan only when the BLE scan is also idle. If BLE is still scanning,
	                // restartDiscovery is set and onScanFinishedBLE starts classic discovery again
	                // when BLE ends.
	                if (false == sdmHandler.isScanningBLE()) {
	                	// A nameless report during this pass buys one more classic pass; the flag
	                	// is cleared first, so another rerun happens only if the new pass also
	                	// sees a nameless device.
	                	if (false == foundNoName) {
				            if (reason == -1)
				            	setTitle(getResources().getString(R.string.select_device_sdm));
				            else
				            	setTitle(title);
				            scanButton.setText(getResources().getString(R.string.button_scan_sdm));
				            // scanState goes to 0 before onDiscoveryFinished, so later found
				            // reports are ignored by onDeviceFound.
				            scanState = 0;
				            onDiscoveryFinished(true);
	            		} else {
	            			SdmHandler.gLogger.putt("restart Discovery.Reason:FoundNonameDevice\n");
	            			foundNoName = false;
				            if (bluetoothAdapter != null) {
				                bluetoothAdapter.startDiscovery();
				            }
	            		}
	                } else {
	                	restartDiscovery = true;
	                }
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // On STATE_OFF both lists are redrawn, because getView only shows green and
                    // red text while Bluetooth is on, and both counters are refreshed.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        if (pairedAdapter != null) {
                        	pairedAdapter.notifyDataSetChanged();
                        	pairedTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_paired_devices_sdm), pairedDevices.size()));
                        }
                        if (newAdapter != null) {
                        	newAdapter.notifyDataSetChanged();
                            newTitle.setText(String.format("%s (%d)",
                            		getResources().getString(R.string.title_other_devices_sdm),
                                    newDevices.size()));
                        }
        				SdmHandler.gLogger.putt("BT OFF. Update Devices Lists\n");
                        break;
                    default:
                        break;
                    }
                }
            }
        };

    /**
     * Builds the screen and may start a scan right away. Order matters: deviceTypeNames is filled
     * before filterFlags is sized from it and loaded, the SdmHandler callbacks are set before any
     * scan starts, and loadPairedDevices runs while pairedAdapter is still null, so its count
     * update is skipped until the adapters exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SdmHandler.gLogger.putt("DeviceListActivity.onCreate1\n");
        
        setContentView(R.layout.device_list_sdm);

		Intent intent = getIntent();
        reason = intent.getIntExtra(DeviceListActivity.EXTRA_REASON, -1);
        remoteAddress = intent.getStringExtra(DeviceListActivity.EXTRA_REMOTE_ADDRESS);
        title = intent.getStringExtra(DeviceListActivity.EXTRA_TITLE);
        // A missing or empty title falls back to the select_device string.
        if (null == title || 0 == title.length())
        	title = getResources().getString(R.string.select_device_sdm);
        if (null == remoteAddress)
        	remoteAddress = "";
        SdmHandler.gLogger.putt("DeviceListActivity.Intent: iReason=%d sTitle=%s BlueSnapRemoteAddr=%s\n", reason, title, remoteAddress);

        setupToolbar();

		deviceConfig = SioDeviceAccessor.getDevice();
		filterAddresses = new ArrayList<String>();
                
        // Fills all 34 filter labels; filterFlags takes its length from this array, so
        // loadFilterPrefs reads 34 flags.
        initDeviceTypeNames();
        filterFlags = new boolean[deviceTypeNames.length];

        // Load any prior persisted filter settings
        loadFilterPrefs(true);
        
        // Both lookups return shared singletons that outlive this activity.
        deviceList = DeviceListSingleton.getInstance();

        sdmHandler = SdmSingleton.getInstance();
        
        // Registered before doDiscovery can run, so BLE and USB results reach onFoundDeviceBLE and
        // onFoundUSBDevice.
        sdmHandler.setCallbacksDiscoverBLE(this);
        sdmHandler.setCallbacksDiscoverUSB(this);
        
		// Without Bluetooth hardware the adapter stays null, and every Bluetooth branch below
		// checks for null.
		if (UtilsSDM.isBluetoothPresent())
        	bluetoothAdapter = getBluetoothAdapter();
        
	    // Missing BLE support is only logged; the activity goes on and doDiscovery still tries
	    // classic discovery.
	    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        // Device does not support Bluetooth BLE
	    	SdmHandler.gLogger.putt("DeviceListActivity.BLE is not supported\n");
            SdmHandler.gLogger.putt("Toast: %s\n", getResources().getString(R.string.ble_not_supported_sdm));
	    }

        // Writes the resolved reason, -1 when none was given, back into the launching intent.
        intent.putExtra(EXTRA_REASON, reason);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // A null adapter only brings a toast; the USB listing still works through sdmHandler.
        if (bluetoothAdapter == null) {
            SdmHandler.gLogger.putt("DeviceListActivity.unable to get default bluetooth adapter\n");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT).show();
        }

        // The empty-list view is built in code and added to the paired list's parent just below.
        emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);

        // Initialize the titles
        pairedTitle = (TextView) findViewById(R.id.title_paired_devices);
        newTitle = (TextView) findViewById(R.id.title_new_devices);
        
        // Runs before the adapters exist; it may launch the system enable-Bluetooth request, whose
        // result comes back in onActivityResult with code 30.
        initListState();
        
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        loadPairedDevices();
        
        // Mode 0 applies the paired-list colouring rules in getView, mode 1 the discovered-list
        // rules.
        pairedAdapter = new DeviceAdapter(this, pairedDevices, 0 );
        newAdapter = new DeviceAdapter(this, newDevices, 1);
        
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(pairedClickListener);
        pairedListView.setOnItemLongClickListener(this);
        
        ((ViewGroup) pairedListView.getParent()).addView(emptyView);
        // Shows emptyView while pairedDevices is empty.
        pairedListView.setEmptyView(emptyView);
        
        // Find and set up the ListView for newly discovered devices
        ListView newDeviceList = (ListView) findViewById(R.id.new_devices);
        newDeviceList.setAdapter(newAdapter);
        newDeviceList.setOnItemClickListener(newClickListener);
        
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        this.registerReceiver(bluetoothReceiver, filter);

        // Initialize the button to perform device discovery
    	scanButton = (Button) findViewById(R.id.button_scan);
        // With Bluetooth on (state 1) this reloads the paired list, plays the filtering label
        // animation only when a scan is about to start, and toggles the scan. In any other state
        // it remembers a pending scan and asks to enable Bluetooth.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	SdmHandler.gLogger.putt("TAP on button_scan\n");
        		int state = UtilsSDM.getBluetoothState(getApplicationContext());
        		if(state  == 1) {
	        		loadPairedDevices();
	        		if (0 == scanState) {
	        			postRefresh();
	        		}
     				doDiscovery();            	
        		} else {
        			pendingDiscovery = true;
        			requestEnableBluetooth();
        		}
            }
        });

        // Lets the static stateHandler reach this activity; onDestroy clears it.
        instance = this;
        boolean permissionGranted = true;
    	// Runtime permissions only exist from Android 6.0 (M); below that the install-time grant
    	// is enough.
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
    		// Location permission granted
        	permissionGranted = true;
    	} else {
    		permissionGranted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            if (!permissionGranted) {
	            // The request is asynchronous; if granted, onRequestPermissionsResult starts or
	            // defers the scan.
	            requestLocationPermission();
            }
    	}
       
        // Starts the first scan at once when Bluetooth is on, or defers it until the enable
        // request succeeds.
        if (permissionGranted) {
    		int bluetoothState = UtilsSDM.getBluetoothState(getApplicationContext());
    		if (bluetoothState == 1) {
        		doDiscovery();            	
        	} else {
        		pendingDiscovery = true;
        	}
        }
        // Reports (2, 1) when shown; onDestroy reports (2, 0).
        CallbacksSender.getInstance().onShowActivity(2, 1);
        SdmHandler.gLogger.putt("DeviceListActivity.onCreate2\n");
    }

    /**
     * Also called from onConfigurationChanged, because setContentView replaces all views and the
     * toolbar and spinner must be found again.
     */
    void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);

        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    /**
     * Uses BluetoothManager from API 18 (JELLY_BEAN_MR2), the static default adapter before that,
     * and the default adapter as fallback when the manager gives none. Returns null when the
     * hardware has no Bluetooth.
     */
    BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager mgr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
            if (null != mgr) {
                adapter = mgr.getAdapter();
            }
        }
        if (null == adapter) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }    

    /**
     * Inflates the action bar menu that holds the filter button.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu of the action bar
        getMenuInflater().inflate(R.menu.device_list_menu, menu);
        return true;
    }

    /**
     * Sets the filter icon according to the current filter mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call, which setFilterMode makes. Mode 0 shows the
        // off icon, 1 the on icon and 2 the icon used for a moment after a device was filtered
        // out; the themed getDrawable overload is only used on API 22 (LOLLIPOP_MR1) and up.
        MenuItem actionItem = menu.findItem(R.id.action_filter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            switch (filterMode) {
                case 0:
                    actionItem.setIcon(getResources().getDrawable(R.drawable.filter_data_off_sdm, getApplication().getTheme()));
                    break;
                case 1:
                    actionItem.setIcon(getResources().getDrawable(R.drawable.filter_data_on_sdm, getApplication().getTheme()));
                    break;
                case 2:
                    actionItem.setIcon(getResources().getDrawable(R.drawable.filter_data_black_sdm, getApplication().getTheme()));
                    break;
                default:
                    break;
            }

        } else {
            switch (filterMode) {
                case 0:
                    actionItem.setIcon(getResources().getDrawable(R.drawable.filter_data_off_sdm));
                    break;
                case 1:
                    actionItem.setIcon(getResources().getDrawable(R.drawable.filter_data_on_sdm));
                    break;
                case 2:
                    actionItem.setIcon(getResources().getDrawable(R.drawable.filter_data_black_sdm));
                    break;
                default:
                    break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the filter button action
     * @param item The menu item that was selected by the user
     * @return {@code true} once all actions have been taken
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen. The filter button flips filterEnabled and opens the
        // type dialog only when filtering is turned on; the new state is written by
        // saveFilterPrefs in onPause or on a selection.
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.action_filter) {
            // Turns the filter mode on/off
            filterEnabled = !filterEnabled;

            setFilterMode(filterEnabled ? 1 : 0);

            if (filterEnabled) {
                showFilterDialog();
            }

            invalidateOptionsMenu();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    /**
     * Reports the choice when reason is 0 or above (empty address and name if nothing was picked),
     * then stops the redraw timer, the BLE scan and classic discovery and unregisters the
     * receiver, so no callback reaches this activity once it is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        String address = "";
        String name = "";
        if (null != selectedDevice) {
	        address = selectedDevice.getDeviceAddr();
	        name = selectedDevice.getDeviceName();
        }
        if (reason >= 0) {
        	SdmHandler.gLogger.putt("DeviceListActivity.onDestroy. reason=%d address=%s name=%s\n",reason, address, name);
        	CallbacksSender.getInstance().onDiscoverListActivity(address, name, reason);
        }
        SdmHandler.gLogger.putt("DeviceListActivity.onDestroy1\n");
        // Clearing instance makes stateHandler drop later state messages.
        instance = null;
        this.unregisterForContextMenu((ListView) findViewById(R.id.paired_devices));
        stopDiscoverTimer();
        // Make sure we're not doing discovery anymore
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdmHandler.stopDiscoverBLE();
        }
	        if (bluetoothAdapter != null) {
	            if (bluetoothAdapter.isDiscovering())
	            	bluetoothAdapter.cancelDiscovery();
	        }

        // Unregister broadcast listeners
        this.unregisterReceiver(bluetoothReceiver);
        CallbacksSender.getInstance().onShowActivity(2, 0);
        SdmHandler.gLogger.putt("DeviceListActivity.onDestroy2\n");
    }
    /**
     * Binds the kept adapter and listeners to the new paired ListView after setContentView; the
     * list data is not touched.
     */
    private void refreshPairedList() {
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(pairedClickListener);
        pairedListView.setOnItemLongClickListener(this);

    }
    /**
     * Same for the discovered list.
     */
    private void refreshNewList() {
        ListView newDeviceList = (ListView) findViewById(R.id.new_devices);
        newDeviceList.setAdapter(newAdapter);
        newDeviceList.setOnItemClickListener(newClickListener);
    }
    /**
     * Registers the paired list for context menus, then with Bluetooth off (state 0) asks the user
     * to enable it; any other state shows the empty text and title.
     */
    private void initListState() {
        registerForContextMenu((ListView) findViewById(R.id.paired_devices));
    		int state = UtilsSDM.getBluetoothState(getApplicationContext());
    		if(state  == 0) {
    			requestEnableBluetooth();
    		} else {
    			showNoPairedState();
    		}
    }
    /**
     * Sets the empty-list text and the idle title, and shows the new-devices section only after a
     * stopped scan has raised discoveryAttempts.
     */
    private void showNoPairedState() {
	    emptyView.setText(R.string.none_paired_sdm);

        if (reason == -1) {
        	setTitle(getResources().getString(R.string.select_device_sdm));
        } else {
        	setTitle(title);
        }
        // Show the new devices section only after at least one discovery
        if (discoveryAttempts > 0) {
            final View newTitleView = findViewById(R.id.lt_new_devices);
            if (newTitleView != null)
            	newTitleView.setVisibility(View.VISIBLE);
        } else {
            final View newTitleView = findViewById(R.id.lt_new_devices);
            if (newTitleView!= null)
            	newTitleView.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the Delete menu only when the long-pressed paired row's address is in the database;
     * otherwise no items are added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo  menuInfo) {
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
          	pairedAdapter.getItem(info.position).getDeviceName();
          	String address = pairedAdapter.getItem(info.position).getDeviceAddr();
          	SioDevice dev = deviceList.getDevice(address);
	        if (dev != null) {
		        MenuInflater inflater = getMenuInflater();
		        inflater.inflate(R.menu.device_context, menu);
	            menu.setHeaderTitle(pairedAdapter.getItem(info.position).getDeviceName());
	        }
    }
    /**
     * Delete removes the row from the local list and the database by address, then refreshes the
     * count. info.id is the row position, since ArrayAdapter uses the position as item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      if (item.getItemId() == R.id.delete) {
          	  String address = pairedAdapter.getItem((int)info.id).getDeviceAddr();
	          pairedDevices.remove(address);
	          deviceList.deleteDevice(address);
	          pairedAdapter.notifyDataSetChanged();
	          pairedTitle.setText(String.format("%s (%d)",  getResources().getString(R.string.title_paired_devices_sdm), pairedDevices.size()));
      }
      return true;
    }

    /**
     * Rebuilds pairedDevices in two passes: first a clone of every database device, then each
     * bonded Bluetooth device that is neither in the database nor already listed. New rows get
     * Long.MAX_VALUE as discover time until onDeviceFound sets the real time. The adapter and
     * count are only refreshed when rows were added and the adapter already exists.
     */
    private void loadPairedDevices() {
        pairedDevices.clear();
        
        Set<BluetoothDevice> pairedBluetoothDevice = null;
        if (null != bluetoothAdapter) {
        	pairedBluetoothDevice = bluetoothAdapter.getBondedDevices();
        }
		String strMacAddress;
		
		int majorDeviceClass = -1;
		int deviceClass = -1;
		if (null != pairedBluetoothDevice) {
			SdmHandler.gLogger.putt("BT getBondedDevices:\n");
	        int cc = 0;
	        // This first pass over the bonded devices only logs them.
	        for (BluetoothDevice device : pairedBluetoothDevice) {
	        	deviceClass = -1;
	        	BluetoothClass bluetoothClass = device.getBluetoothClass();
	        	if (null != bluetoothClass) {
	        		deviceClass = bluetoothClass.getDeviceClass();
	        	}
	            SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
		        SdmHandler.gLogger.putt("#%d  deviceType = %d %s  %s BluetoothDeviceClass: %d\n", cc,
		        		UtilsSDM.isBLEDevice(device), device.getAddress(), device.getName(), deviceClass);
	            cc++;
	        }
		}
		SdmHandler.gLogger.putt("db main:\n");
		int newDevCount = 0;
		// Add devices stored in the database that are not in the list yet
		for (int i = 0; i < deviceList.size(); i++) {
			
			SioDevice dev = deviceList.getDevice(i);
			SioDevice pDev = pairedDevices.get(dev.getDeviceAddr());
			
			if (null != dev) {
				if (null == pDev) {
					SdmHandler.gLogger.putt("#%d  addr:%s  active:%B bt_type:%d type:%d  ble_type:%d  state:%d  sn:%s  name:%s  ble_name:%s\n", 
							i, dev.getDeviceAddr(), deviceConfig.getActive(dev), dev.getBtDeviceType(), dev.getDeviceType(), dev.getBLEtype(), dev.getDeviceState(),
							dev.getDeviceSN(), dev.getDeviceName(), dev.getBleName());
					// The list gets a clone, and the discover time is set on that clone.
					SioDevice d = dev.clone();
					deviceConfig.setDiscoverTime(d, Long.MAX_VALUE);
					pairedDevices.add(d);
					newDevCount++;
				}
			}
		}

		// Add bonded devices that are neither in the database nor in the list
		if ((null != pairedBluetoothDevice) && (pairedBluetoothDevice.size() > 0)) {
                    // Second pass; the major device class is looked up only for the log line.
                    for (BluetoothDevice device : pairedBluetoothDevice) {
                    	majorDeviceClass = -1;
                    	BluetoothClass bluetoothClass = device.getBluetoothClass();
            			if (null != bluetoothClass) {
                    		majorDeviceClass = bluetoothClass.getMajorDeviceClass();
            			}
                    	String typeName = deviceClassName(majorDeviceClass);
    					SdmHandler.gLogger.putt("########PairedDevice. [%s] DeviceType =%s #########\n", device.getAddress(), typeName);

                        strMacAddress = device.getAddress();
    					SioDevice dev = deviceList.getDevice(strMacAddress);
    					SioDevice pDev = pairedDevices.get(strMacAddress);
    					// A bonded device becomes a new row with empty serial number, type from
    					// UtilsSDM.isBLEDevice and RSSI -1 only when both lookups miss.
    					if (null == dev && null == pDev) {
		                    String sn = "";
		                    dev = new SioDevice(device.getName(), strMacAddress, sn, UtilsSDM.isBLEDevice(device), -1, true, -1);
		        			deviceConfig.setDiscoverTime(dev, Long.MAX_VALUE);
		        			pairedDevices.add(dev);
		        			newDevCount++;
    					}
                    }
		        }
        // On the first call from onCreate pairedAdapter is still null, so this is skipped.
        if (null != pairedAdapter && newDevCount > 0) {
			SdmHandler.gLogger.putt("fillPairedBtDevices.ListChanged\n");
			pairedAdapter.notifyDataSetChanged();
			pairedTitle.setText(String.format("%s (%d)",  getResources().getString(R.string.title_paired_devices_sdm), pairedDevices.size()));
        }
    }

    /**
     * Rebuilds the views after a configuration change while keeping the state: it saves the button
     * text and title, loads the layout again, rebinds the toolbar, lists and scan button, then
     * restores the text, title, filter icon and spinner.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String buttonText = scanButton.getText().toString();
        String activityTitle = (String) getTitle();

        setContentView(R.layout.device_list_sdm);
        setupToolbar();
        refreshPairedList();
        refreshNewList();
        
    	scanButton = (Button) findViewById(R.id.button_scan);
    	scanButton.setText(buttonText);
        // Unlike the onCreate listener, state -1 shows a toast, and any other state other than 1
        // only marks a pending scan without asking to enable Bluetooth.
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	int bluetoothState = UtilsSDM.getBluetoothState(getApplicationContext());
	            if (bluetoothState == 1) {
	        		if (0 == scanState) {
	        			postRefresh();
	        		}
     				doDiscovery();            	
	            } else if (bluetoothState == -1) {
	                SdmHandler.gLogger.putt("DeviceListActivity.scanButton.unable to get default bluetooth adapter\n");
	                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT).show();
	            } else {
	    			pendingDiscovery = true;
	            }
            }
        });

        // Registers the context menu on the new paired ListView and may ask to enable Bluetooth
        // again.
        initListState();

        // discoveryAttempts starts at 0 and is only incremented, so this branch always runs and
        // the new-devices header is shown after every configuration change.
        if (discoveryAttempts >= 0) {
            final View newTitleView = findViewById(R.id.lt_new_devices);
            if (newTitleView != null)
            	newTitleView.setVisibility(View.VISIBLE);

        }
        
        setTitle(activityTitle);
        invalidateOptionsMenu();
        // The spinner follows scanState, since the new layout's spinner starts with its default
        // visibility.
        if (scanState == 1) {
        	progressSpinner.setVisibility(View.VISIBLE);
        } else {
        	progressSpinner.setVisibility(View.INVISIBLE);
        }
    }    
    /**
     * Starts device discovery, or stops it if it is running.
     */
    private void doDiscovery() {
        // A call with scanState 0 starts a scan, a call with scanState 1 stops it; the spinner is
        // updated at the end in both cases.
        Log.d("DeviceListActivity", "doDiscovery()");
        // A restart request left from an earlier scan would otherwise restart classic discovery
        // when the next BLE scan ends.
        restartDiscovery = false;
        if (0 == discoveryAttempts) {
            final View newTitleView = findViewById(R.id.lt_new_devices);
            if (newTitleView != null)
            	newTitleView.setVisibility(View.VISIBLE);

        }
        // discoveryAttempts counts stopped scans: it only grows when called during a scan.
        if (scanState == 1)
        	discoveryAttempts++;

        boolean locationPermission;
        SdmHandler.gLogger.putt("doDiscovery[Status %d]: %d\n", scanState, discoveryAttempts);
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
    		// Location permission granted
    		locationPermission = true;
    	} else {
    		locationPermission = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION));
    	}
        // Without location permission only a toast is shown; classic discovery still starts, while
        // the BLE scan is skipped below.
        if (!locationPermission) {
        	SdmHandler.gLogger.putt("No Permissions to discovering BLE devices\n");
			Toast.makeText(getApplicationContext(), R.string.no_permission_to_discovering_ble_dev_sdm, Toast.LENGTH_LONG).show();
        }
        if (bluetoothAdapter != null) { //if Bluetooth is actually supported
            switch(scanState) {
            case 0: // Start Discovering
	            // Empties discoveredEntries so green marks and the 500 ms repeat check start fresh
	            // for this scan.
	            discoveredEntries.clear();
	            foundNoName = false;
				loadPairedDevices();
     			// Counts scans actually started, 0 to 2. scanState goes to 1 only when one
     			// started; for example if the BLE start returns false and classic discovery is
     			// already running, the count is 0 and the button and title stay unchanged.
     			int newDeviceList = 0;
     			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) && locationPermission) { 
	     			if (sdmHandler.startDiscoverBLE()) {
	     				newDeviceList++;
	     			}
     			}
         		// Classic discovery already running is neither restarted nor counted.
         		if (!bluetoothAdapter.isDiscovering()) {
         			bluetoothAdapter.startDiscovery();
        			newDeviceList++;
         		}
	            // Clear out any existing devices
	            newAdapter.clear();
	            // The adapter was built on newDevices itself, so clear empties that list and the
	            // count below shows 0.
	            newAdapter.notifyDataSetChanged();
	            newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm),  newDevices.size()));
     			if (newDeviceList > 0) {
     				scanState = 1;
		            setTitle(getResources().getString(R.string.scanning_sdm));
		            scanButton.setText(getResources().getString(R.string.stop_scanning_sdm));
     			}
     			// Attached USB devices are listed again at each scan start and come back through
     			// onFoundUSBDevice.
     			sdmHandler.postListOfAttachedUSBDevices();
     			// Starts the once-a-second redraw that drives the green colouring.
     			startDiscoverTimer();
            	break;
            case 1: // Stop Discovering
        		// Stopping sets scanState to 0 right away, so reports that still arrive are
        		// ignored by onDeviceFound.
        		stopDiscoverTimer();
				scanStopped = true;
            	scanState = 0;
            	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            		if (locationPermission)
            			sdmHandler.stopDiscoverBLE();
            	}
            	if( bluetoothAdapter.isDiscovering()) {
            		bluetoothAdapter.cancelDiscovery();
            	}
            	break;
            default:
            	break;
        	}
        	// The new-devices title is shown whenever either scan is still running.
        	if (bluetoothAdapter.isDiscovering() || sdmHandler.isScanningBLE()) {
        		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        	}
        }
        // The spinner is visible only while scanState is 1.
        if (scanState == 1) {
        	progressSpinner.setVisibility(View.VISIBLE);
        } else {
        	progressSpinner.setVisibility(android.view.View.INVISIBLE);
        }
    }

    /**
     * Handles a click on a device of the paired (type 0) or discovered (type 1) list.
     */
    public void handleItemClick(AdapterView<?> av, View v, int arg2, long id, int type) {
        // Cancel discovery because it's costly and we're about to connect
        if (bluetoothAdapter != null) {
	        // Selecting a device stops a running scan. doDiscovery toggles, and scanState 1 means
	        // it will stop.
	        if (scanState == 1) { 
	    		// Calling doDiscovery with scanState 1 stops the scan before the selection is
	    		// handled.
	    		SdmHandler.gLogger.putt("Stop Discovering.\n");
	            doDiscovery();
	        }
        }
        
        // Selection rules: a reason of 0 or below validates the device, may ask for a BLE or USB
        // type, stores it and returns it; a positive reason only returns its address and name. A
        // return before finish leaves the activity open.
        SdmHandler.gLogger.putt("Device item click.\n");
        // Takes the object held by the adapter's list, so the setters below change that list
        // entry.
        selectedDevice = (SioDevice)av.getItemAtPosition(arg2);
        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        if (reason <= 0) {
	        String addr = selectedDevice.getDeviceAddr();
	        // USB devices (type 4, as onFoundUSBDevice creates them) have no Bluetooth remote
	        // device; for the others getBluetoothAdapter may return null, in which case the lookup
	        // is skipped.
	        BluetoothDevice bd = (selectedDevice.getDeviceType() != 4) ? getBluetoothAdapter().getRemoteDevice(addr) : null;
	        // BluetoothDevice.getType exists from API 18; only a positive type overwrites the
	        // stored one.
	        if (null != bd && (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)) {
	        	int btDeviceType = bd.getType();
				if (btDeviceType > 0) {
					SdmHandler.gLogger.putt("DeviceListActivity.onItemClick_custom. UpdateBluetoth Device Type: %d->%d\n", selectedDevice.getBtDeviceType(), btDeviceType);
					deviceConfig.setBtDeviceType(selectedDevice, btDeviceType);
				}
	        }
	        // An already active device is refused with a toast and the screen stays open.
	        if (deviceList.isDeviceActive(addr)) {
			    Toast.makeText(this, R.string.device_is_already_in_list_sdm, Toast.LENGTH_SHORT).show();
				return;
	        }
	        if (selectedDevice.getDeviceType() == 4) {
		        SdmHandler.gLogger.putt("Device onItemClick_custom USB\n");
	        } else if (null != bd) {
	        	int deviceClass = -1;
	        	final BluetoothClass bluetoothClass = bd.getBluetoothClass();
	        	if (null != bluetoothClass) {
	        		deviceClass = bluetoothClass.getDeviceClass();
	        	}
	            SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
	        	// A device with Bluetooth device class 1344 is refused with a toast naming it, and
	        	// the screen stays open.
	        	if (deviceClass == 1344) {
	        		Toast.makeText(this, String.format(getString(R.string._is_in_hid_mode_please_change_bluetooth_mode_to_connect_to_sdm), bd.getName()), Toast.LENGTH_LONG).show();
	        		return;
	        	}
	        }
	        // A BLE row from the discovered list gets its BLE type from its name. If the name
	        // matches no known prefix the type dialog opens, and its OK handler finishes the
	        // activity; paired BLE rows keep their stored type.
	        if (selectedDevice.getDeviceType() == 2 && type == 1) {
	        	int iRes = detectBleType(selectedDevice.getDeviceName());
	        	if (iRes == -1) {
	        		showBleTypeDialog(selectedDevice);
	        		return;
	        	} else {
		    		deviceConfig.setNeedBleName(selectedDevice, true);
					deviceConfig.setBLEtype(selectedDevice, iRes);
	        	}
	        } else if (selectedDevice.getDeviceType() == 4) {
	        	//assign usb device type
	        	showUsbTypeDialog(selectedDevice);
	        	return;
	        }
	        SdmHandler.gLogger.putt("user selected device '%s' with MAC: %s\n", selectedDevice.getDeviceName(), selectedDevice.getDeviceAddr());
	        // Filter flags are saved on each selection as well as in onPause.
	        saveFilterPrefs();
	        deviceConfig.setActive(selectedDevice, true);
			// A device not yet in the database is added; an existing one has its stored values
			// updated.
			if (null == deviceList.getDevice(addr)) {
				deviceList.addDevice(selectedDevice);
			} else {
				deviceList.updateDeviceMainValue(selectedDevice);
			}
        } else {
        	SdmHandler.gLogger.putt("Device onItemClick_custom reason=%d\n", reason);
        }
        // RESULT_OK replaces the RESULT_CANCELED set in onCreate.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
        intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
        intent.putExtra(EXTRA_REASON, reason);

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * Returns the index of the first ConstantsSdm.BlE_DEVICE_NAME_READ prefix the name starts
     * with, or -1. Two fixed prefix checks then override that result with 5 or 8, so a name with
     * one of those prefixes gets 5 or 8 even when an earlier table prefix matched. A null or empty
     * name gives -1.
     */
    public int detectBleType(String strBLEName) {
    	int iRes = -1;
    	if (strBLEName != null && strBLEName.length() > 0) {
			for (int i = 0; i < ConstantsSdm.BlE_DEVICE_NAME_READ.length; i++) {
	    		if (strBLEName.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[i])) {
	    			iRes = i;
	    			break;
	    		}
	    	}
			if (strBLEName.startsWith("OPN2006")) {
	    		iRes = 5;
			} else if (strBLEName.startsWith("1862ULE") || strBLEName.startsWith("idChamp-1862") || strBLEName.startsWith("idC-1862")) {
		    	iRes = 8;
			}
    	}
    	return iRes;
    }
    /**
     * Do things that can be done after both Pairing and BT discovery have finished.
     *
     * @param openDb unused
     */
    private void onDiscoveryFinished(boolean openDb) {
        // Resets per-scan state: clearing filterAddresses lets the next scan flash the filter icon
        // again, and clearing discoveredEntries stops any row from staying green. scanState is set
        // to 0 by the callers before this runs.
        SdmHandler.gLogger.putt("Discovery finished, number of discovery attempts: %d\n" , discoveryAttempts);

        filterAddresses.clear();

        scanButton.setText(R.string.button_scan_sdm);
        stopDiscoverTimer();

        scanStopped = false;
        
        discoveredEntries.clear();
        
        pairedAdapter.notifyDataSetChanged();
        newAdapter.notifyDataSetChanged();
        newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm),  newDevices.size()));
        progressSpinner.setVisibility(android.view.View.INVISIBLE);

    }

    /**
     * ArrayAdapter over one of the shared device lists; mode picks the paired (0) or discovered
     * (1) colouring rules.
     */
    class DeviceAdapter extends ArrayAdapter<SioDevice> {
    	SearchableList<SioDevice> devices;
    	Activity activity;
    	int mode = 0;// 0-paired list. 1-discovered list
        DeviceAdapter(Activity activity, SearchableList<SioDevice> devices, int mode) {
        	
        	// The list itself is handed to ArrayAdapter, so adapter calls such as clear act on
        	// pairedDevices or newDevices.
        	super(activity, R.layout.device_field_sdm, devices);
        	this.devices = devices;
            this.activity = activity;
            this.mode = mode;
        }

        /**
         * Recycles rows through ViewHolder. Values come from the database entry when one exists
         * for the address, so changes made there show even when the list holds a separate object.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View rowView = null;
    		ViewHolder holder;

        	if (null == convertView) {
        		LayoutInflater inflater = this.activity.getLayoutInflater();
        		holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.device_field_sdm, null);
                holder.nameView = (TextView) rowView.findViewById(R.id.device_name);
                holder.addrView = (TextView) rowView.findViewById(R.id.device_addr);
                holder.typeView = (TextView) rowView.findViewById(R.id.device_type);
                holder.rssiView = (TextView) rowView.findViewById(R.id.device_rssi);
                holder.snView = (TextView) rowView.findViewById(R.id.device_sn);
                rowView.setTag(holder);
        	} else {
        		rowView = (View)convertView;
        		holder = (ViewHolder) rowView.getTag();
        	}
        	SioDevice dev = devices.get(position);
        	String addr = dev.getDeviceAddr();
        	// Prefer the database entry if there is one
        	SioDevice oldDev = deviceList.getDevice(addr);
        	if (null != oldDev) {
        		dev = oldDev;
        	}
        	String name = dev.getDeviceName();
    		String deviceSN = dev.getDeviceSN();
        	boolean active = deviceConfig.getActive(dev);
        	int state = dev.getDeviceState();
        	int type = dev.getDeviceType();
        	int rssi = dev.getRSSI();
        	// Types 2, 1, 11 and 4 get their label strings; any other type leaves the label empty.
        	if (type == 2)
        		holder.typeView.setText(R.string.ble_sdm);
        	else if (type == 1)
        		holder.typeView.setText(R.string.spp_sdm);
        	else if (type == 11)
        		holder.typeView.setText(R.string.hid_sdm);
        	else if (type == 4)
        		holder.typeView.setText(R.string.usb_sdm);
        	else
        		holder.typeView.setText("");
        	// RSSI -1 means no reading, and no text is set then.
        	if (rssi != -1) {
        		holder.rssiView.setText(String.format(DeviceListActivity.this.getString(R.string.rssi__db_sdm), rssi));
        	}
        	if (name == null) {
    			holder.nameView.setText(R.string.name_not_detected_sdm);
        	} else {
        		holder.nameView.setText(name);
    		}
        	holder.addrView.setText(addr);
        	// Any state above 0 counts as enabled here; green and red text are only used while it
        	// holds.
        	final int bluetoothState = UtilsSDM.getBluetoothState(DeviceListActivity.this);
        	boolean bluetoothEnabled = bluetoothState > 0;
			DiscoveredDevice dscr = discoveredEntries.get(addr);
    		if (addr != null) {
    			// Colours are applied in order and the last one wins: black when in the database,
    			// dark gray otherwise; green if seen in the last 3 s; red for state 3; blue for
    			// remoteAddress below. Example: a stored device seen 1 s ago with state 3 ends up
    			// red. Active devices are bold.
    			if (mode == 0) { // List of paired devices
		    		if (deviceList.getDevice(addr) != null) {
		    			holder.nameView.setTextColor(Color.BLACK);
		    			holder.typeView.setTextColor(Color.BLACK);
		    		} else {
		    			holder.nameView.setTextColor(Color.DKGRAY);
		    			holder.typeView.setTextColor(Color.DKGRAY);
		    		}
		    		// Seen during the last 3 seconds
		    		if (null != dscr && bluetoothEnabled) {
		    			// Example: lastSeen 10000 ms; at 12500 the row is green, from 13000 on it
		    			// is not, and the one-second redraw timer makes that change show.
		    			if (System.currentTimeMillis() < dscr.lastSeen + 1000 * 3) {
		    				holder.nameView.setTextColor(Color.GREEN);
		    				holder.typeView.setTextColor(Color.GREEN);
		    			}
		    		}
		    		if (active) {
		    			holder.nameView.setTypeface(null, Typeface.BOLD);
		    			holder.typeView.setTypeface(null, Typeface.BOLD);
		    		}
		    		if ((state == 3) && bluetoothEnabled) {
	        			holder.nameView.setTextColor(Color.RED);
	        			holder.typeView.setTextColor(Color.RED);
	        		}
    			} else if (mode == 1) { // List of discovered devices
        			// Discovered rows are green within 3 s of their last report and black
        			// otherwise, or always black while Bluetooth is off.
        			if (null != dscr && bluetoothEnabled) {
        				if (System.currentTimeMillis() < dscr.lastSeen + 1000 * 3) {
		        			holder.nameView.setTextColor(Color.GREEN);
		        			holder.typeView.setTextColor(Color.GREEN);
        				} else {
		        			holder.nameView.setTextColor(Color.BLACK);
		        			holder.typeView.setTextColor(Color.BLACK);
        				}
        			} else {
			            // If Bluetooth is turned off, don't make it green
	        			holder.nameView.setTextColor(Color.BLACK);
	        			holder.typeView.setTextColor(Color.BLACK);
        			}
    			}
    			// The remote address row is blue whatever the other rules chose.
    			if (addr.equals(remoteAddress)) {
        			holder.nameView.setTextColor(Color.BLUE);
        			holder.typeView.setTextColor(Color.BLUE);
        		}
	        	holder.addrView.setText(addr);
    		} else {
    			holder.addrView.setText(R.string.address_not_detected_sdm);
    		}
        	if (deviceSN != null) {
    			holder.snView.setText(deviceSN);
        	} else {
        		holder.snView.setText("");
    		}
        	holder.snView.setText(devices.get(position).getDeviceSN());
        	return rowView;
        }
    }
    /**
     * ************************************************
     * Handle Device Filter Settings
     * **************************************************
     */
    private void loadFilterPrefs(boolean load) {
    	
        // Reads the enable flag and 34 per-type flags. Missing keys default to true for indexes 0
        // to 10 and 12 to 17 and false for 11 and 18 to 33; for example, with no saved key, index
        // 33 is false, so devices mapped there are dropped while filtering is on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	
        filterEnabled = prefs.getBoolean("enable_device_filter", false);
        if (filterEnabled)
        	filterMode = 1;
        else
        	filterMode = 0;
        setFilterMode(filterMode);
        for (int i = 0; i < filterFlags.length; i++ ) {
        	// The default for index i is true when i is at most 10 or between 12 and 17.
        	boolean bDefault = ((i <= 10) || ((i >= 12) && (i <= 17))) ? true : false;
        	filterFlags[i] = prefs.getBoolean(String.format("filter_item%d", i), bDefault);
        }
    }

    /**
     * Save the filter prefs to disk for next load
     */
    private void saveFilterPrefs() {
        // Writes the enable flag, the flag count and every flag; commit writes synchronously
        // before returning.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        int cc = filterFlags.length;

        editor.putBoolean("enable_device_filter", filterEnabled);
        editor.putInt("device_filter_count", cc);

        for (int i = 0; i < cc; i++ ) {
        	editor.putBoolean(String.format("filter_item%d", i), filterFlags[i]);
        }

        editor.commit();
    }
    /**
     * Fetches the adapter again; with none a toast is shown, and a disabled adapter starts the
     * system enable request with code 30. An adapter that is already on leads to no action.
     */
    private void requestEnableBluetooth() {
		bluetoothAdapter = getBluetoothAdapter();
        if (null == bluetoothAdapter) {
        	// Device does not support Bluetooth
            Toast.makeText(this, R.string.bluetooth_is_not_available_sdm, Toast.LENGTH_SHORT).show();
        } else {
        	if (!bluetoothAdapter.isEnabled()) {
                try {
                	Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE );
                    startActivityForResult(intent, 30);
                } catch (ActivityNotFoundException e) {
                    SdmHandler.gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
                    Toast.makeText(this, R.string.unable_to_turn_bluetooth_on_sdm, Toast.LENGTH_SHORT).show();
                }
	        }
        }

    }
    /**
     * Code 30 is the enable-Bluetooth request: on success the adapter is fetched again and a
     * pending scan runs, with the label animation when the scan is about to start. A refusal
     * changes nothing.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 30: // Bluetooth enable request
            if (resultCode == Activity.RESULT_OK) {
                SdmHandler.gLogger.putt("DeviceListActivity.REQUEST_ENABLE_BT\n");
        		bluetoothAdapter = getBluetoothAdapter();
	            initListState();
	            if (pendingDiscovery) {
	            	loadPairedDevices();
	        		if (0 == scanState) {
	        			postRefresh();
	        		}
	            	doDiscovery();
	            }
            }
        	break;
        // Request code 1 here is the app settings screen opened from the permission snackbar.
        // doDiscovery checks the permission again itself.
        case 1: // Returned from the application settings
        	SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.PERMISSION_REQUEST_CODE\n");
    		// Starts the scan when Bluetooth is on, otherwise defers it.
    		int bluetoothState = UtilsSDM.getBluetoothState(getApplicationContext());
    		if (bluetoothState == 1) {
        		doDiscovery();            	
        	} else {
        		pendingDiscovery = true;
        	}
        	break;
        default:
        	break;
        } 
    }
	/**
	 * Shows the BLE type dialog with the row after sel preselected, or no row when sel is
	 * negative. The OK handler acts on selectedDevice, which handleItemClick set to the same
	 * device before calling.
	 */
	private void showBleTypeChoice(final String title, final String [] items, final int sel, final SioDevice sioDevice) {
        int selectedItem;

        if (0 <= sel)
            selectedItem = sel + 1;
        else
            selectedItem = sel;

        choiceIndex = selectedItem;
        final int checkedIndex = sel;
        final String[] msgArray = items.clone();

        SdmHandler.gLogger.putt("doshowchoice has %d records\n", items.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back or outside taps; Cancel only logs and leaves
        // the screen open.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("doshowchoice OK\n");
				// Example with sel 3: row 4 is preselected and choiceIndex is 4. OK with no tap
				// stores type 3; a tap on row 6 stores 5; a tap on row 2 stores 2. With sel -1 the
				// tapped row is stored as is, and OK with no tap stores -1.
				if (((choiceIndex - 1 != checkedIndex) && (choiceIndex != -1)) || (checkedIndex == -1)) {
					if (choiceIndex > checkedIndex && checkedIndex != -1)
						choiceIndex--;
		    		deviceConfig.setNeedBleName(selectedDevice, true);
				} else {
					choiceIndex = checkedIndex;
				}
				// The type is stored and the device activated, saved to the database and returned
				// exactly as in handleItemClick.
				deviceConfig.setBLEtype(selectedDevice, choiceIndex);
		        saveFilterPrefs();
		        deviceConfig.setActive(selectedDevice, true);
		        String addr = selectedDevice.getDeviceAddr();
		        if (deviceList.getDevice(addr) == null) {
		        	deviceList.addDevice(selectedDevice);
		        } else {
		        	deviceList.updateDeviceMainValue(selectedDevice);
		        }
		        Intent intent = new Intent();
		        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
		        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
		        intent.putExtra(DeviceListActivity.EXTRA_REASON, reason);
		        setResult(Activity.RESULT_OK, intent);
		        finish();
            }
        });
        builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("doshowchoice Cancel\n");
            }
        });

        try {
            // Encoding and decoding with the same charset returns the same text; the catch only
            // logs.
            builder.setTitle(new String(title.getBytes("UTF8"), "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
         builder.setSingleChoiceItems(msgArray, selectedItem, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // Logs from ConstBleLib.BlE_DEVICE_NAME, the same array the dialog rows are built
                // from.
                SdmHandler.gLogger.putt("user BLE type: %s\n", ConstBleLib.BlE_DEVICE_NAME[which]);
                choiceIndex = which;
            }
        });

        Dialog dlg = builder.create();
        dlg.show();

    }


    /**
     * Lets the user choose the type of a USB device.
     * @param title main title on the dialog box
     * @param items list of the selectable items
     * @param sioDevice device to affect
     */
	private void showUsbTypeChoice(String title, final String[] items, final SioDevice sioDevice ) {
        // The OK handler stores the device's current name as its BLE name, renames it to the
        // chosen item, saves it in the database and returns it; Cancel only logs.
        final String[] msgArray = items.clone();

        SdmHandler.gLogger.putt("doshowchoice USB has %d records\n", items.length);
        usbChoiceIndex = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not dismissible by back or outside taps, like the BLE dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("USB doshowchoice OK\n");
            	saveFilterPrefs();
		        deviceConfig.setActive(selectedDevice, true);
		        
		        // The original name is saved before setDeviceName overwrites it.
		        deviceConfig.setBleName(sioDevice, sioDevice.getDeviceName());
				// usbChoiceIndex follows the list's taps. Row 0 is preselected, matching the
				// value of 0 it is reset to when the dialog opens.
				deviceConfig.setDeviceName(sioDevice, items[usbChoiceIndex]);
		        String addr = sioDevice.getDeviceAddr();
		        if (deviceList.getDevice(addr) == null) {
		        	deviceList.addDevice(sioDevice);
		        } else {
		        	deviceList.updateDeviceMainValue(sioDevice);
		        }
		        Intent intent = new Intent();
		        // selectedDevice and sioDevice are the same object when opened from
		        // handleItemClick.
		        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, selectedDevice.getDeviceAddr());
		        intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, selectedDevice.getDeviceName());
		        intent.putExtra(DeviceListActivity.EXTRA_REASON, reason);
		        setResult(Activity.RESULT_OK, intent);
		        finish();
            }
        });
        builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("USB doshowchoice Cancel\n");
            }
        });

        try {
            builder.setTitle(new String(title.getBytes("UTF8"), "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        builder.setSingleChoiceItems(msgArray, 0, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("user USB type: %s\n", items[which]);
                usbChoiceIndex = which;
            }
        });

        Dialog dlg = builder.create();
        dlg.show();

	}
	    
    /**
     * Preselects from the device's stored BLE type; the names are copied into a new array before
     * they are passed on.
     */
    protected void showBleTypeDialog(SioDevice sioDevice) {
        
        int iRes = sioDevice.getBLEtype();
        String typeID = getString(R.string.select_the_type_of_ble_device_sdm);

        String[] someArray = new String[ConstBleLib.BlE_DEVICE_NAME.length];
        System.arraycopy(ConstBleLib.BlE_DEVICE_NAME, 0, someArray, 0, ConstBleLib.BlE_DEVICE_NAME.length);
        showBleTypeChoice(typeID, someArray, iRes, sioDevice);
    }
    
    /**
     * The choices come from ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES.
     */
    protected void showUsbTypeDialog(SioDevice sioDevice) {
        
        String typeID = getString(R.string.select_the_type_of_usb_device_sdm);
        String[] someArray = ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES;
        
        showUsbTypeChoice(typeID, someArray, sioDevice);
    }
	    
    /**
     * Lists every deviceTypeNames entry, checked according to filterFlags.
     */
    protected void showFilterDialog() {
        String typeID = getString(R.string.device_type_filter_sdm);
        
        showMultiChoice(typeID, deviceTypeNames);
    }

    /**
     * The listener writes each tick into filterFlags at once, so closing the dialog with back
     * keeps the changes but does not filter the current list. OK re-filters the discovered lists
     * through clearFilteredDevices.
     */
    private void showMultiChoice(final String title, final String [] items) {
    	
        final String[] msgArray = items.clone();
        
        SdmHandler.gLogger.putt("doShowMultiChoice has %d records\n", items.length);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        try {
            builder.setTitle(new String(title.getBytes("UTF8"), "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        DialogInterface.OnMultiChoiceClickListener dialogListener = new  DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog,int  item, boolean isChecked) {
                        // The item index is the filter index that passesFilter reads.
                        if (isChecked) {
                            filterFlags[item] = true;
                        } else {
                            if (filterFlags[item] == true) {
                                filterFlags[item] = false;
                            }
                        }
                    }
                };

        builder.setMultiChoiceItems(msgArray, filterFlags, dialogListener);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only refilter the list when at least one device type is selected
                int countDevices = ((AlertDialog) dialog).getListView().getCheckedItemPositions().size();

                if (countDevices > 0)
                    clearFilteredDevices();
            }
        });
        builder.setCancelable(true);

        // Kept in the dialog field.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the filter flags and cancels a pending icon reset; onResume then sets the icon mode
     * from the saved enable flag.
     */
    @Override
    public void onPause() {
        SdmHandler.gLogger.putt("DeviceListActivity onPause\n");

        saveFilterPrefs();

        stopFilterTimer();

        // Cancel and purge end the Timer thread; addFilterAddress builds a new Timer for the next
        // flash.
        if (filterTimer != null) {
            filterTimer.cancel();
            filterTimer.purge();
        }

        super.onPause();
    }

    /**
     * Reloads the filter flags and mode saved by onPause.
     */
    @Override
    public void onResume() {
        SdmHandler.gLogger.putt("DeviceListActivity onResume\n");

        loadFilterPrefs(false);

        super.onResume();
    }

    /**
     * Sets the filter mode and redraws the menu icon right away
     * @param filter filter icon mode
     */
    void setFilterMode(int filter) {
        // invalidateOptionsMenu makes onPrepareOptionsMenu show the icon for the new mode.
        filterMode = filter;
        invalidateOptionsMenu();
    }



    /**
     * Check to see if the device name and type pass the filter test
     * @param deviceName Device name
     * @param deviceType Device type
     * @return true if the filter passes or is turned off, false if the filter say it needs to be filtered
     */
    boolean passesFilter(String deviceName, int deviceType) {
        // With filtering off every device passes. With it on, a BLE (type 2) name is checked by a
        // series of ScannerHandler name tests mapped to fixed filter indexes, and type 1 has one
        // test mapped to 15; when no test matches, detectScannerType and
        // mapScannerTypeToFilterIndex give the index. The flag at that index is the result, and an
        // index outside the array, such as -1, fails.
        boolean result = true;
        int listType = -1;

        if (filterEnabled) { //only do the work when it is turned on. If not, it passes by default

			if (deviceType == 2) {
				if (ScannerHandler.isDeviceSUH(deviceName)) {
					listType = 0;
				} else if (ScannerHandler.isDeviceSNF(deviceName)) {
					listType = 1;
				} else if (ScannerHandler.isDeviceRS4(deviceName)) {
					listType = 13;
				} else if (ScannerHandler.isDeviceRS3(deviceName)) {
					listType = 14;
				} else if (ScannerHandler.isDeviceEUA(deviceName)) {
					listType = 16;
				} else if (ScannerHandler.isDeviceDB9(deviceName) ||
						ScannerHandler.isDeviceBlueSnapRTS(deviceName) ||
						ScannerHandler.isDeviceCfRu5103(deviceName) ||
						ScannerHandler.isDeviceDB9(deviceName)) {

					listType = 17;
				} else if (ScannerHandler.isDeviceNF2(deviceName)) {
					listType = 19;
				} else if (ScannerHandler.isDeviceDX1(deviceName)) {
					listType = 20;
				}
			} else if (deviceType == 1 && ScannerHandler.isDeviceRS3_SPP(deviceName)) {
				listType = 15;
			}

			// Stays -1 in the log when a name test already chose the index.
			int iRes = -1;
			if (listType == -1) {
				iRes = ScannerHandler.detectScannerType(deviceName, (deviceType == 2));
				listType = mapScannerTypeToFilterIndex(iRes);
			}
			// Example: detectScannerType returns 0, which maps to 33; flag 33 defaults to false,
			// so the device is filtered out unless the user ticks that entry.
			if (listType >= 0 && listType < filterFlags.length) {
				result = filterFlags[listType];
			} else {
				result = false;
			}
            SdmHandler.gLogger.putt("CheckDeviceFilter.[%s] detectScannerType:%d ListType:%d result:%B\n" ,
                    deviceName, iRes, listType, result);
        }

        return result;

    }
    /**
     * Labels for the filter dialog; each index is also a filter flag index, a preference key
     * suffix and a target in passesFilter and mapScannerTypeToFilterIndex, so moving an entry
     * changes what saved flags and mappings mean. All 34 slots must be filled because the dialog
     * shows every entry.
     */
    void initDeviceTypeNames() {
        deviceTypeNames[0] = ConstantsSdm.BlE_DEVICE_NAME[1];
        deviceTypeNames[1] = ConstantsSdm.BlE_DEVICE_NAME[0];
        deviceTypeNames[2] = "Scanfob\u00ae qid (aka qID-mini)"; 
        deviceTypeNames[3] = "Scanfob\u00ae 2006-LE";
        deviceTypeNames[4] = "Scanfob\u00ae 2006-SPP";
        deviceTypeNames[5] = "Scanfob\u00ae BB2 HF/Ni/UHF/Ui";
        deviceTypeNames[6] = "Scanfob\u00ae 4000i";
        deviceTypeNames[7] = "Scanfob\u00ae 2002i";
        deviceTypeNames[8] = "Scanfob\u00ae CS3070";
        deviceTypeNames[9] = "Scanfob\u00ae 3002i (OPN-3002i)";        
        deviceTypeNames[10] = "idChamp 1128";
        deviceTypeNames[11] = "idChamp 1153";
        deviceTypeNames[12] = "idChamp-1862";
        deviceTypeNames[13] = ConstantsSdm.BlE_DEVICE_NAME[7];
        deviceTypeNames[14] = ConstantsSdm.BlE_DEVICE_NAME[2];
        deviceTypeNames[15] = "idChamp RS3 SPP";
        deviceTypeNames[16] = ConstantsSdm.BlE_DEVICE_NAME[6];
        deviceTypeNames[17] = ConstantsSdm.BlE_DEVICE_NAME[3]+" or RTS or RSA";
        deviceTypeNames[18] = "Leica DISTO";
        deviceTypeNames[19] = "idChamp NF2 BLE";
        deviceTypeNames[20] = "idChamp DX1";
        deviceTypeNames[21] = "BlueSnap GPS";
        deviceTypeNames[22] = "WiSnap bridge";
        deviceTypeNames[23] = "Remote BlueSnap bridge";
        deviceTypeNames[24] = ConstantsSdm.BlE_DEVICE_NAME[4];
        deviceTypeNames[25] = "CHS7";
        deviceTypeNames[26] = "KDC200/KDC300";
        deviceTypeNames[27] = "Northwind";
        deviceTypeNames[28] = "vWand";
        deviceTypeNames[29] = "IP30";
        deviceTypeNames[30] = "Digiweigh DWP 101";
        deviceTypeNames[31] = "Digiweigh DWP 102";
        deviceTypeNames[32] = "Prime Scales PS-IN101";
        // Index 33 is where scanner type 0 maps.
        deviceTypeNames[33] = "Show unknown device types";
    }

    /**
     * Maps a scanner type to its index in the filter list
     * @param scannerType result of detectScannerType in ScannerHandler
     * @return int index of the filter_item, -1 if none
     */
    int mapScannerTypeToFilterIndex(int scannerType) {
        // Fixed table from ScannerHandler scanner types to filter indexes; types 6 and 7 share
        // index 5, and any other type gives -1, which passesFilter treats as a fail. Example: 100
        // maps to 22, 101 to 23.
        int result = -1;

        switch(scannerType) {
            case 0:
                result = 33;
                break;
            case 19:
                result = 28;
                break;
            case 21:
                result = 3;
                break;
            case 20:
                result = 2;
                break;
            case 17:
                result = 10;
                break;
            case 12:
                result = 32;
                break;
            case 16:
                result = 9;
                break;
            case 18:
                result = 11;
                break;
            case 11:
                result = 31;
                break;
            case 10:
                result = 30;
                break;
            case 6:
            case 7:
                result = 5;
                break;
            case 3:
                result = 4;
                break;
            case 8:
                result = 29;
                break;
            case 25:
                result = 8;
                break;
            case 30:
                result = 21;
                break;
            case 2:
                result = 27;
                break;

            case 100:
                result = 22;
                break;
            case 101:
                result = 23;
                break;
            case 22:
                result = 12;
                break;
            case 26:
                result = 6;
                break;
            case 27:
                result = 7;
                break;
            case 1:
                result = 26;
                break;
            case 15:
                result = 25;
                break;
            case 29:
                result = 18;
                break;
        }

        return result;
    }

    /**
     * Removes the devices that no longer pass the filter
     */
    void clearFilteredDevices() {
        // Walks both lists backwards so a removal does not shift items not yet checked; the paired
        // list is never filtered.
        if (newDevices.size() > 0) {
            for (int i = newDevices.size() - 1; i >= 0; i--) {
            	String name = newDevices.get(i).getDeviceName();
                if (!passesFilter(name, newDevices.get(i).getDeviceType())) {
                	SdmHandler.gLogger.putt("ClearFilterDevice.Remove:%s\n", name);
                    newDevices.remove(i);
                }
            }
        }

        if (hiddenDevices.size() > 0) {
            for (int i = hiddenDevices.size() - 1; i >= 0; i--) {
            	String name = hiddenDevices.get(i).getDeviceName();
                if (!passesFilter(name, hiddenDevices.get(i).getDeviceType())) {
                	SdmHandler.gLogger.putt("ClearFilterDevice.Remove:%s\n", name);
                    hiddenDevices.remove(i);
                }
            }
        }
        // Only newDevices backs an adapter, so only that list and its count are redrawn.
        newAdapter.notifyDataSetChanged();
        newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm),  newDevices.size()));
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, final int position, long id) {
    	boolean result = false;
        if (position < pairedDevices.size()) {
            final SioDevice selected = pairedDevices.get(position);
            final String address = selected.getDeviceAddr();
            final String name = selected.getDeviceName();
            SioDevice dev = deviceList.getDevice(address);
            result = true;
	        // A database device in state 3 or 2 cannot be removed and a toast asks to disconnect
	        // it first; any other device gets the confirmation dialog.
	        if (dev != null  && (dev == null || dev.getDeviceState() == 3  || dev.getDeviceState() == 2)) {
    		    Toast.makeText(this, R.string.please_disc_dev_to_remove_it_from_list_sdm, Toast.LENGTH_LONG).show();
	        } else {
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle(R.string.remove_device_from_db_sdm);
	            final String message = String.format(getString(R.string.forget_this_device_sdm), name, address);
	            builder.setMessage(message);
	            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	SdmHandler.gLogger.putt("DeviceListActivity. %s = %B\n", message, true);
	                	// OK removes the address from both lists and the database, then refreshes
	                	// both adapters and counts.
	                	String addr = selected.getDeviceAddr();
	                	// The row is removed by the address of the device chosen at the long
	                	// click.
	                	pairedDevices.remove(addr);
	                	newDevices.remove(addr);
	                	deviceList.deleteDevice(addr);
	                	pairedAdapter.notifyDataSetChanged();
	                	newAdapter.notifyDataSetChanged();
	                	newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm),  newDevices.size()));
	                	pairedTitle.setText(String.format("%s (%d)",  getResources().getString(R.string.title_paired_devices_sdm), pairedDevices.size()));
	                }
	            });
	            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	SdmHandler.gLogger.putt("DeviceListActivity. %s = %B\n", message, false);
	                }
	            });
	            builder.show();
	        }
        }
        return result;
	} 

	/**
	 * The first time an address is filtered out in this scan, it is recorded and, if no reset is
	 * pending, the icon switches to mode 2 for 1500 ms. Example: three devices filtered within one
	 * second flip the icon once, and it resets 1500 ms after the first.
	 */
	private void addFilterAddress(String address) {
        boolean requestAddressFilter = false;
        int index = filterAddresses.indexOf(address);
        if (index == -1) {
            filterAddresses.add(address);
            requestAddressFilter = true;
			SdmHandler.gLogger.putt("DeviceListActivity. Add device in filter: %s\n", address);
        }
        if (!filterTimerRunning && requestAddressFilter) {
            setFilterMode(2);
            filterTimer = new Timer();

            startFilterTimer();
        }
    }

    /**
     * Restores the filter mode icon after 1500ms.
     */
    public void startFilterTimer() {

        // The task runs after 1500 ms and posts to the UI thread, where the icon goes back to mode
        // 1 or 0 from filterEnabled and both task and timer are cancelled.
        filterTimerRunning = true;
        filterTimerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setFilterMode(filterEnabled? 1 : 0);
                        stopFilterTimer();
                        filterTimer.cancel();
                        filterTimer.purge();
                    }
                });
            }
        };
        try {
            SdmHandler.gLogger.putt("DeviceListActivity schedule timer\n");

            // The 1 ms period repeats the task until the posted runnable cancels it. Scheduling on
            // an already cancelled Timer throws IllegalStateException, which is caught and logged
            // here.
            filterTimer.schedule(filterTimerTask, 1500, 1);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("doTimerTask_check: Exception: %s\n" ,e.getMessage());
        }
    }

    /**
     * Stop the filter timer task
     */
    public void stopFilterTimer() {

        // Clearing the flag lets the next filtered address start a new flash.
        filterTimerRunning = false;
        if (filterTimerTask != null) {
            filterTimerTask.cancel();
        }
    }

    /**
     * Looks up the platform's status bar height dimension by name; returns 0 when the resource is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
	/**
	 * The thread only sends a message; refreshHandler, created with the activity, runs the
	 * animation on the UI thread.
	 */
	private void postRefresh() {
		Runnable runnable = new Runnable() {
			public void run() {
				Message msg = refreshHandler.obtainMessage();
				refreshHandler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Any message plays the filtering label animation.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showFilterAnimation();
		}
	};

	/**
	 * Shows the filtering on/off label growing to the screen center and back.
	 */
	private void showFilterAnimation() {
		// Moves the filtering on/off label from its place to the screen centre while growing it
		// from 10% to full size over 700 ms, holds it, then from 3000 ms moves and shrinks it back
		// over 700 ms. The label is only visible while the animation runs.
		final TextView title_filter_on = (TextView) findViewById(R.id.title_filter_on);
        if (filterEnabled) {
        	title_filter_on.setText(R.string.filtering_on_sdm);
        } else {
        	title_filter_on.setText(R.string.filtering_off_sdm);
        }
		title_filter_on.setVisibility(View.INVISIBLE);

		FrameLayout parentFrameLayout = (FrameLayout) findViewById(R.id.parent_frame_layout);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// offset from center
		int offsetX = (metrics.heightPixels - parentFrameLayout.getMeasuredHeight()
                - getStatusBarHeight()) / 2;
		// Example: screen height 1920, frame height 1600, status bar 60 gives offsetX = (1920 -
		// 1600 - 60) / 2 = 130 and offsetY = 1920 - 1600 - 130 = 190.
		int offsetY = metrics.heightPixels
				- parentFrameLayout.getMeasuredHeight() - offsetX;

		// Example: screen and frame width 1080 and label width 300 give 540 - 0 - 150 = 390.
		int moveToViewLocationX = metrics.widthPixels / 2
				- (metrics.widthPixels - parentFrameLayout.getMeasuredWidth())
				/ 2 - title_filter_on.getMeasuredWidth() / 2;

		// Example: with offsetY 190 and label height 60, 960 - 30 + 190 = 1120.
		int moveToViewLocationY = metrics.heightPixels / 2
				- title_filter_on.getMeasuredHeight() / 2 + offsetY;

		int[] location = new int[2];
		title_filter_on.getLocationOnScreen(location);

		title_filter_on.getWidth();
		
		// Screen targets minus the label's on-screen position give the distances to translate.
		int mMoveToCenterX = moveToViewLocationX - location[0];
		int mMoveToCenterY = moveToViewLocationY - location[1];

		TranslateAnimation translate_to_center = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
				mMoveToCenterX, TranslateAnimation.ABSOLUTE, 0,
				TranslateAnimation.ABSOLUTE, mMoveToCenterY);
		TranslateAnimation translate_to_home = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
				-mMoveToCenterX, TranslateAnimation.ABSOLUTE, 0,
				TranslateAnimation.ABSOLUTE, -mMoveToCenterY);
		// Without pivot arguments both scales work around the view's top-left corner.
		ScaleAnimation scale = new ScaleAnimation(0.1f, 1, 0.1f, 1);
		ScaleAnimation scale_out = new ScaleAnimation(1, 0.1f, 1, 0.1f);
		// true makes all four animations share the set's interpolator.
		final AnimationSet set = new AnimationSet(true);
		translate_to_center.setDuration(700);
		scale.setDuration(700);
		// The return pair starts 3000 ms into the set, so the label stays centred from 700 ms to
		// 3000 ms and the whole set lasts 3700 ms.
		translate_to_home.setStartOffset(3000);
		scale_out.setStartOffset(3000);
		translate_to_home.setDuration(700);
		scale_out.setDuration(700);
		set.addAnimation(translate_to_center);
		translate_to_center.setFillAfter(true);
		set.addAnimation(scale);
		scale.setFillAfter(true);
		set.addAnimation(translate_to_home);
		translate_to_home.setFillAfter(true);
		set.addAnimation(scale_out);
		translate_to_home.setFillAfter(true);

		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				title_filter_on.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				title_filter_on.setVisibility(View.INVISIBLE);

			}
		});

		title_filter_on.startAnimation(set);


	}

	/**
	 * A USB device already in the paired list is only logged; otherwise it is appended to
	 * newDevices as type 4 with empty serial number and RSSI -1, and the list and count are
	 * redrawn. It is not run through the filter.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void onFoundUSBDevice(UsbDevice device) {
        String addr = SioUSBUtils.getUSBDeviceAddress(device);
        
		SioDevice dev = (SioDevice) pairedDevices.get( addr );
		if (null != dev) {
			SdmHandler.gLogger.putt("USB Device already in paired list: (%s)\n", device.getDeviceName());
		} else {
			SdmHandler.gLogger.putt("Add USB device to new device list: (%s)\n", device.getDeviceName());

			String name = SioUSBUtils.getUSBDeviceName(device);
			String sn = "";
			newDevices.add(new SioDevice(name, addr, sn, 4, -1, true, -1));
			newAdapter.notifyDataSetChanged();
			newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm),  newDevices.size()));
		}
    }

	/**
	 * Removal of a USB device changes nothing here.
	 */
	@Override
	public void onLostUSBDevice(UsbDevice usbDevice) {
	}

	/**
	 * BLE results take the same path as classic ones.
	 */
	@Override
	public void onFoundDeviceBLE(BluetoothDevice bluetoothDevice, int rssi) {
		onDeviceFound(bluetoothDevice, rssi);
	}

	/**
	 * Ends the scan only when classic discovery is idle. If the receiver asked for a restart,
	 * classic discovery runs again; otherwise the title, button and scanState are reset. While
	 * classic discovery is still running nothing happens here, and its finish broadcast ends the
	 * scan.
	 */
	@Override
	public void onScanFinishedBLE() {
        if (bluetoothAdapter != null &&  !bluetoothAdapter.isDiscovering()) {
            if (restartDiscovery) {
                bluetoothAdapter.startDiscovery();
            } else {
                if (reason == -1)
                	setTitle(getResources().getString(R.string.select_device_sdm));
                else
                	setTitle(title);
                scanButton.setText(getResources().getString(R.string.button_scan_sdm));
                scanState = 0;
                onDiscoveryFinished(true);
            }
        }
	}

	/**
	 * BLE scan errors are ignored here.
	 */
	@Override
	public void onErrorDiscoverBLE(String details) {
	}

	/**
	 * Live activity for stateHandler; set in onCreate and cleared in onDestroy.
	 */
	private static DeviceListActivity 						instance = null;
	
    /**
     * Message 1 carries an address and state and triggers a paired-list redraw; messages are
     * dropped when no activity is live.
     */
    private static final Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (null != instance) {
		    	switch (msg.what) {
		            case 1:
		                Bundle bundle = msg.getData();
		                String address = bundle.getString("address");
		                int state = bundle.getInt("state");
		                instance.onStateUpdate(address, state);
		                break;
		            default:
		                break;
		    	}
        	}
        }
    };
    /**
     * Entry point for other code to report a device state change; the redraw happens later, when
     * the handler processes the message.
     */
    public static void publishState(String address, int state) {
        if (stateHandler != null) {
            Message msg = stateHandler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putInt("state", state);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }
    /**
     * Both arguments are ignored; getView reads each row's state from the database again.
     */
    private void onStateUpdate(String address, int state) {
    		pairedAdapter.notifyDataSetChanged();
	}

    /**
     * Turns a major device class value into a label that only goes to the log; unlisted values
     * give "unknown!".
     */
    private String deviceClassName(int deviceClass) {
    	String result = "unknown!";
    	switch(deviceClass) {
	    	case 0:
	    		result = "MISC";
	    		break;
	    	case 0x100:
	    		result="COMPUTER";
	    		break; 
	    	case 0x200:
	    		result="PHONE";
	    		break; 
	    	case 0x300:
	    		result="NETWORKING";
	    		break;
	    	case 0x400:
	    		result="AUDIO_VIDEO";
	    		break;
	    	case 0x500:
	    		result="PERIPHERAL";
	    		break;
	    	case 0x600:
	    		result="IMAGING";
	    		break;
	    	case 0x700:
	    		result="AUDIO_VIDEO";
	    		break;
	    	case 0x800:
	    		result="TOY";
	    		break;
	    	case 0x900:
	    		result="HEALTH";
	    		break;
	    	case 0x1F00:
	    		result="UNCATEGORIZED";
	    		break;
    	}
    	return result;
    }
    
    /**
     * When discovery finds a device
     */
    private void onDeviceFound(BluetoothDevice device, int rssi) {
    	
        // Ignores reports while no scan runs. A report needs a non-empty address and name, the
        // name taken from the adapter's remote device when the report lacks one. The first report
        // of an address creates a discoveredEntries entry; a repeat within 500 ms of the last one
        // only moves lastSeen. Paired devices get their discover time, RSSI, type and name
        // updated; others are added to newDevices if they pass the filter.
        String name;
        int deviceType = -1;
        String address = device.getAddress();
        if (scanState == 0) {
            SdmHandler.gLogger.putt("--- We are in Stop. Not need the device: %s ---\n", address);

        } else {
    		int majorDeviceClass = -1;
        	BluetoothClass bluetoothClass = device.getBluetoothClass();
        	if (null != bluetoothClass) {
        		majorDeviceClass = bluetoothClass.getMajorDeviceClass();
        	}
    		String typeName = deviceClassName(majorDeviceClass);
			SdmHandler.gLogger.putt("########FoundBluetoothDevice. DeviceType =%s #########\n", typeName);
        	
	        // If the address is known but the name is not, try to get the name from the adapter
	        name = device.getName();
	        // The adapter may know a name the report did not carry.
	        if (address != null && name == null && bluetoothAdapter != null) {
	        	BluetoothDevice d = bluetoothAdapter.getRemoteDevice(address);
	            name = d.getName();
	
	            if (name != null) {
					SdmHandler.gLogger.putt("Oh eee! we have found name of device[%s]: %s\n", address, name);
	            }
	        }

	        long nowT = System.currentTimeMillis();

		   if (address != null && address.length() > 0 && name != null && name.length() > 0) {
		   		SioDevice dev = pairedDevices.get(address);
		   		DiscoveredDevice dscr = discoveredEntries.get(address);
		   		// First report of this address in the current scan.
		   		if (dscr == null) {
		   			if (dev != null) {
		        		deviceConfig.setDiscoverTime(dev, nowT);
		   				deviceList.updateDiscoverTime(address, nowT);
		   				// For a paired device the entry holds the list entry itself.
		   				discoveredEntries.add(new DiscoveredDevice(dev, nowT));
						SdmHandler.gLogger.putt("Update mPairedDeviceList with discovered device\n");
		   				// The list is re-sorted by DiscoveringComparator after the new discover
		   				// time is set.
		   				Collections.sort(pairedDevices, discoveringComparator);
		   				pairedAdapter.notifyDataSetChanged();
		   			} else {
            			discoveredEntries.add(new DiscoveredDevice(new SioDevice(device.getName(), device.getAddress(), "", -1, -1, true, rssi), nowT));
		   			}
                } else if (nowT < dscr.lastSeen + 500 /* m/sec */) { // ignore device since it was processed recently
                    // Example: lastSeen 10000, a report at 10300 sets lastSeen to 10300 and stops;
                    // a report at 10600 is then also within 500 ms and dropped, so reports
                    // arriving every 300 ms are all dropped after the first.
                    dscr.lastSeen = nowT;
                    return;
                } else {
                    dscr.lastSeen = nowT;
				}
		   		if (dev != null) {
					SdmHandler.gLogger.putt("Device already in paired list: (%s)%s rssi:%d\n", name, address, rssi);
		            // If needed, set rssi to devices.
                    boolean updateInd = false;
                    SioDevice devDB = deviceList.getDevice(address);
                    // RSSI is copied to both the list entry and the database entry.
                    if (rssi != -1) {
                        deviceConfig.setRSSI(dev, rssi);
		            	if (null != devDB) {
		            		deviceConfig.setRSSI(devDB, rssi);
		            	}
                        updateInd = true;
					}
                    int fullDeviceType = UtilsSDM.isBLEDevice(device);
                    int oldDeviceType = dev.getDeviceType();
                    // When the reported type differs, the type is updated on both entries, and
                    // inside this branch the name is also updated if it changed.
                    if (fullDeviceType != oldDeviceType) { // Device type may need update
						SdmHandler.gLogger.putt("DeviceList.Update device type[%s]: %d -> %d\n", address, oldDeviceType, fullDeviceType);
						deviceConfig.setDeviceType(dev, fullDeviceType);
		            	if (null != devDB) {
		            		deviceConfig.setDeviceType(devDB, fullDeviceType);
		            	}
                        updateInd = true;
                        String newDeviceName = name;
                        String oldDeviceName = dev.getDeviceName();
                        if (!newDeviceName.equals(oldDeviceName)) {
							SdmHandler.gLogger.putt("DeviceList.Update device name[%s]: %s -> %s\n",address, oldDeviceName, newDeviceName);
							deviceConfig.setDeviceName(dev, newDeviceName);
			            	if (null != devDB) {
			            		deviceConfig.setDeviceName(devDB, newDeviceName);
			            	}
                        }
					}
		        	if (updateInd)
		                pairedAdapter.notifyDataSetChanged();
		   		} else {
					int majorClassID = -1;
					int deviceClassID = -1;
		        	BluetoothClass bc = device.getBluetoothClass();
		        	if (null != bluetoothClass) {
		        		majorClassID = bc.getMajorDeviceClass();
		        		deviceClassID = bc.getDeviceClass();
		        	}
					deviceType = UtilsSDM.isBLEDevice(device);
		            // Device class 1344 becomes type 11, which getView shows with the hid_sdm
		            // label.
		            if (deviceClassID == 1344)
		            	deviceType = 11;

		            boolean update = false;
		   			// If already in newDevices, then don't re-add it to newDevices
		   			// Audio/video devices are not added to newDevices
		   			if ((!isDeviceDiscovered(newDevices, address, name)) && (majorClassID != BluetoothClass.Device.Major.AUDIO_VIDEO)) {
						// Devices already in newDevices and audio/video class devices are not
						// added again.
						SdmHandler.gLogger.putt("Discovered device: (%s)%s DeviceType=%d\n", name, address, deviceType);
						
			            // A rejected device is not added; its address starts the icon flash, and
			            // the return skips the redraw.
			            if (!passesFilter(name, deviceType)) {
							SdmHandler.gLogger.putt("--- Filter return ---\n");
				            addFilterAddress(address);
				            return;
				        }
						// Built with the computed type and the report's RSSI.
						SioDevice n = new SioDevice(device.getName(), device.getAddress(), "", deviceType, -1, true, rssi);
		                newDevices.add(n);
		                update = true;
					} else if (rssi != -1) {
						// If already in list then, update RSSI number.
						SioDevice n = newDevices.get(address);
						if (null != n) {
							deviceConfig.setRSSI(n, rssi);
                            update = true;
						}
		            }
                    if (update) {
	            	    newAdapter.notifyDataSetChanged();
	            	    newTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm),  newDevices.size()));
	                }
		   		}
		   } else {
	           // A report without a usable name or address makes the receiver run classic
	           // discovery again when it finishes.
	           foundNoName = true;
	           String strName = "null";
	           if (null != name)
	        	   strName = name;
	           String strAddr = "null";
	           if (null != address)
	        	   strAddr = address;
				SdmHandler.gLogger.putt("***** DeviceListActivity:found device without Name or Address: Addr:%s  Name:%s  *****\n", 
						strAddr, strName);
	           
	   		}
        }
    }
    /**
     * Linear search of the list by address; a matching entry with a blank name gets the new name
     * as a side effect. A null or empty address gives false, and any exception during the search
     * is logged and leaves the result false.
     */
    boolean isDeviceDiscovered(ArrayList<SioDevice> devices, String strMAC, String name) {
    	boolean iRes = false;
		SdmHandler.gLogger.putt("isDeviceDiscovered. strMAC:%s Name:%s\n", strMAC, name);
    	if (strMAC != null && strMAC.length() >= 1) {
    		if (null != devices) {
            	try {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getDeviceAddr().contentEquals(strMAC)) {
                            if (name != null && name.length() != 0) {
                                // Name may have been "detected" after device was discovered
                                // before. If we have name now, add it to our cached devices list.
                                String strOldName = devices.get(i).getDeviceName();
    	                        if (strOldName == null || strOldName.length() == 0) {
									SdmHandler.gLogger.putt("isDeviceDiscovered. Update device name:%s\n", name);
    		                        SioDevice sd = devices.get(i);
    								deviceConfig.setDeviceName(sd, name);
    		                        devices.set(i, sd);
    		                    }
                            }
                            iRes = true;
                            break;
                        }
                    }
            	} catch (Exception e) {
					SdmHandler.gLogger.putt("isDeviceDiscovered. Exception:%s\n", e.getMessage());
              	}
    		}
    	}
    	return iRes;
    }


	/**
	 * Code 1 is the location request from requestLocationPermission. A grant starts or defers the
	 * scan; a denial shows a retry snackbar when Android advises a rationale, and otherwise, as
	 * after "don't ask again", a snackbar that opens the app settings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		if (requestCode == 1 && grantResults.length > 0 ) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	           SdmHandler.gLogger.putt("DeviceListActivity.onRequestPermissionsResult.PERMISSION_GRANTED\n");
        		int bluetoothState = UtilsSDM.getBluetoothState(getApplicationContext());
        		if (bluetoothState == 1) {
            		doDiscovery();            	
        		} else {
        			pendingDiscovery = true;
        		}
	        } else {
	        	SdmHandler.gLogger.putt("DeviceListActivity.onRequestPermissionsResult.PERMISSION_DENIED\n");
	            // Show a snackbar to re-prompt for permission, or if never show again, prompt for opening settings
				boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
				if (shouldProvideRationale) {
					String msg = getString(R.string.location_permission_is_needed_sdm);
					SdmHandler.gLogger.putt(String.format("DeviceListActivity.onRequestPermissionsResult.%s\n", msg));
					Snackbar.make(scanButton, msg, Snackbar.LENGTH_LONG).setAction("GRANT", new View.OnClickListener() {
						@Override public void onClick(View view) {
							SdmHandler.gLogger.putt("onRequestPermissionsResult.Snackbar.onClick\n");
							requestLocationPermission();
						}
					}).show();
		        } else {
		        	showNoLocationSnackbar();
		        }
	        }
        }
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}
	/**
	 * The answer arrives in onRequestPermissionsResult with request code 1.
	 */
	public void requestLocationPermission() {
		permissionRequests++;
		SdmHandler.gLogger.putt("DeviceListActivity.requestLocationPermissions: %d\n", permissionRequests);
		ActivityCompat.requestPermissions(
				DeviceListActivity.this,
				new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
				1);
	}
   /**
    * Its SETTINGS action opens the app settings screen and shows a toast on how to grant the
    * permission.
    */
   public void showNoLocationSnackbar() {
	   SdmHandler.gLogger.putt("DeviceListActivity.showNoLocationPermissionSnackbar\n");
	   Snackbar.make(scanButton, R.string.location_permission_not_granted_sdm, Snackbar.LENGTH_LONG).setAction("SETTINGS", new View.OnClickListener() {
	       @Override
	       public void onClick(View view) {
	    	   SdmHandler.gLogger.putt("showNoLocationPermissionSnackbar.Snackbar.onClick\n");
	    	   openAppSettings();
	    	   Toast.makeText(getApplicationContext(), R.string.open_permission_and_grant_location_permission_to_disc_ble_sdm, Toast.LENGTH_LONG).show();
	       }
	   }).show();
   }
   /**
    * Returning from settings hits onActivityResult code 1, which starts or defers the scan;
    * doDiscovery checks the permission again itself.
    */
   public void openAppSettings() {
       Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
               Uri.parse("package:" + getPackageName()));
       startActivityForResult(intent, 1);
   }
}
