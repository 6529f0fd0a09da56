/*
 * Runs timed Bluetooth LE discovery and reports devices to an iBLEScanner listener. The
 * constructor picks the scanning API by SDK level: below 18 it only reports an error, and from 21
 * it prepares a BluetoothLeScanner with low-latency settings, keeping the older adapter callback
 * as the fallback. Both callbacks post each result to the main thread, drop devices that lack a
 * name or address, add the rest to the shared BLEDeviceList and notify the listener.
 * scanLeDevice(true) clears the list, arms a stop timer and starts scanning, and the timer or
 * scanLeDevice(false) stops the scan and fires onSFinishedScann.
 */
package com.garrobex.blelib;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") public class BLEDevicesScanner {
	
	/**
	 * Set when a result without a name or address is dropped, and cleared on each stop request.
	 */
	boolean bFoundNonameDevice;
	ScanRecord sr;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Default scan length in milliseconds, used by scanLeDevice(boolean).
	 */
	private static final long SCAN_PERIOD = 7000;

	BLEDeviceList DeviceList;
	private iBLEScanner iBleScanner;
	
	/**
	 * Becomes true when the SDK is 21 or higher; together with a non-null mBluetoothLeScanner it
	 * selects the newer scan API in scanLeDevice.
	 */
	boolean bLOLLIPOP=false;
	private BluetoothLeScanner mBluetoothLeScanner;
	private ScanSettings settings;
	private List<ScanFilter> filters;

	private Handler mHandler;
	boolean bResult=false;
	/**
	 * Static, so every scanner instance shares one running flag; while it is true, a further start
	 * request does not start another scan.
	 */
	private static boolean mScanning = false;

	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private ScanCallback mScanCallback;

    

	public BLEDevicesScanner(BluetoothAdapter aBluetoothAdapter,BLEDeviceList aDeviceList, iBLEScanner aScanner) {
		
		mBluetoothAdapter = aBluetoothAdapter;
		DeviceList = aDeviceList;
		iBleScanner = aScanner;
		
		// Bound to the constructing thread's looper and used to run mStopRunnable, so the
		// constructor must run on a thread that has a looper.
		mHandler = new Handler();
		InitBLEscanner();
	}
	
	private void InitBLEscanner() {
		
		mScanning = false;

		if (Build.VERSION.SDK_INT>=18) {

			// A null adapter is reported with code 3 and no callbacks are built; every later
			// scanLeDevice call then returns false.
			if (mBluetoothAdapter == null) {
				LIBHandler.gLogger.putt("BLEDevicesScanner. Toast: %s\n","Bluetooth not supported");
				iBleScanner.onSError(3, "Bluetooth not supported");


			} else {
				//Callback
				mLeScanCallback =
						new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
						// Work is posted to the main looper so that list updates and listener
						// calls run on the main thread, whatever thread delivers the scan.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							@Override public void run() {
								// Filter report about Name eq Null
								int ocnt = DeviceList.size();
								String straddr = device.getAddress();
								String strname = device.getName();
								// Only results with a non-empty address and name reach the list
								// and the listener. The listener is notified even when add
								// returned false for an address already listed, so the same device
								// can be reported several times in one scan.
								if(straddr != null && straddr.length()>0 && strname != null && strname.length() > 0) {
									boolean bAdded=DeviceList.add(device);
									int _ncount = DeviceList.size();
									LIBHandler.gLogger.putt("BLEDevicesScanner(onLeScan):discovered device[%d]: %s [%s] rssi=%d\nscanRecord:", _ncount,device.getName(),device.getAddress() ,rssi);
									// The raw advertisement bytes are logged only on this legacy
									// path.
									LIBHandler.gLogger.putHex(scanRecord);
									iBleScanner.onSFoundBLEDevice(device, rssi);
								}
								else {
									bFoundNonameDevice = true;
									if (strname == null)
										strname = "null";
									if (straddr == null)
										straddr = "null";
									LIBHandler.gLogger.putt("***** BLEDevicesScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n",straddr,strname);
								}
							}
						});
					} 
				};


				// From SDK 21 the newer scanner is prepared. If getBluetoothLeScanner returns
				// null, bLOLLIPOP is still set, but scanLeDevice falls back to the legacy callback
				// built above.
				if (Build.VERSION.SDK_INT >= 21) {
					
					LIBHandler.gLogger.putt("BLEDevicesScanner. LOLLIPOP\n");
					
					bLOLLIPOP =true;
					mBluetoothLeScanner=mBluetoothAdapter.getBluetoothLeScanner();
					if(mBluetoothLeScanner==null) {
						LIBHandler.gLogger.putt("BLEDevicesScanner.mBluetoothLeScanner == null!!!\n");
					}
					settings=new ScanSettings.Builder()
					   .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
	                   .build();

					// An empty filter list lets every advertisement through, and filtering by name
					// happens in processResult instead.
					filters = new ArrayList<>();
					mScanCallback = new ScanCallback() {
					    @Override
					    public void onScanResult(int callbackType, ScanResult result) {
					        processResult(result);
					    }

					    @Override
					    public void onBatchScanResults(List<ScanResult> results) {
					    	LIBHandler.gLogger.putt("BLEDevicesScanner. onBatchScanResults: %d results\n",results.size());
					        for (ScanResult result : results) {
					            processResult(result);
					        }
					    }

					    @Override
					    public void onScanFailed(int errorCode) {
					    	
					    	iBleScanner.onSError(10, String.format("BLE.ScanCallback error code: %s", errorCode));
					    	LIBHandler.gLogger.putt("BLEDevicesScanner. LE Scan Failed: %d\n",errorCode);
					    }

					    // Applies the same main-thread hand-off and name/address filter as the
					    // legacy callback, but logs no raw bytes.
					    private void processResult(final ScanResult result) {
					    	final BluetoothDevice device = result.getDevice();
					        final int rssi               = result.getRssi();
					        final ScanRecord scanRecord  = result.getScanRecord();

							Handler handler = new Handler(Looper.getMainLooper());
							
							handler.post(new Runnable() {
								@Override 
								public void run() {
									
									// Filter report about Name eq Null
									int ocnt           = DeviceList.size();
									String straddr     = device.getAddress();
									String strname     = device.getName();
									if(straddr != null && straddr.length()>0 && strname != null && strname.length() > 0) {
										if (scanRecord != null) {
										final String name              = scanRecord.getDeviceName();
										final int flags                = scanRecord.getAdvertiseFlags();
										final int txLevel              = scanRecord.getTxPowerLevel();
										final List<ParcelUuid> uuids   = scanRecord.getServiceUuids();
										final byte[]  bytes            = scanRecord.getBytes();
										final SparseArray<byte[]>   res= scanRecord.getManufacturerSpecificData();
										}
	
										boolean bAdded=DeviceList.add(device);
										int _ncount = DeviceList.size();
										LIBHandler.gLogger.putt("BLEDevicesScanner(processResult):discovered device[%d]: %s [%s] rssi=%d\n", _ncount,device.getName(),device.getAddress() ,rssi);
										iBleScanner.onSFoundBLEDevice(device, rssi);
									}
									else {
										bFoundNonameDevice = true;
										if (strname == null)
											strname = "null";
										if (straddr == null)
											straddr = "null";
										LIBHandler.gLogger.putt("***** BLEDevicesScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n",straddr,strname);
									}
								}
							});
					    }
					};

				}

			}
			
		} 
		else {
			// Below SDK 18 only this error with code 10 is reported, and neither callback is
			// created.
			iBleScanner.onSError(10, "SDK version less than JELLY_BEAN_MR2");
		}

	}
	
	public boolean isScanning() {
		return mScanning;
	}
	
	// Stops scanning when the scan period ends.
    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };
    
    /**
     * Uses the default 7000 ms period; through the next overload, a start also clears the device
     * list.
     */
    public boolean scanLeDevice(final boolean enable) {
    	
    	return scanLeDevice(enable, SCAN_PERIOD);
    }
    
    public boolean scanLeDevice(final boolean enable,final long nPeriod) {
    	
    	return scanLeDevice(enable, nPeriod,true);
    }
    
    /**
     * Returns true only when a scan was started or a stop was handled. The stop timer is cancelled
     * and re-armed before the mScanning check, so a second start during a scan clears the list,
     * returns false and pushes the stop back. For example, a start at 0 s and another at 5 s with
     * 7000 ms end the scan at 12 s.
     */
    private boolean scanLeDevice(final boolean enable,final long nPeriod, final boolean bClrBLElist) {
    	
    	bResult = false;
    	LIBHandler.gLogger.putt("BLEDevicesScanner. scanLeDevice [enable=%B] [T=%d] [clearlist=%B]\n",enable,nPeriod,bClrBLElist);
    	
    	mHandler.removeCallbacks(mStopRunnable);

    	if (enable) {
    		if(bClrBLElist)
    			DeviceList.clear();
  			
        	// With the adapter off, the list has already been cleared but no timer is armed, and
        	// the call returns false.
        	if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
        		LIBHandler.gLogger.putt("BLEDevicesScanner. BluetoothAdapter is disabled !!!\n");
        		return bResult;
        	}

        	// Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(mStopRunnable, nPeriod);
        	
    		if (mBluetoothAdapter != null) {
    			if (!mScanning) {
    				if (bLOLLIPOP && mBluetoothLeScanner != null) {
    					LIBHandler.gLogger.putt("BLEDevicesScanner. bLOLLIPOP startLeScan\n");
    					// The settings and filters built in the constructor are reused on every
    					// start.
    					mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
    					mScanning = true;
    					bResult = true;
    				} 
    				else {
    					LIBHandler.gLogger.putt("BLEDevicesScanner. startLeScan\n");
    					if (mBluetoothAdapter == null) return bResult;
    					
    					mBluetoothAdapter.startLeScan(mLeScanCallback);
    					mScanning = true;
    					bResult = true;
    				}
    			}
    			// else already scanning
    		}
    	} 
    	else {
    		// disabled by code
    		bFoundNonameDevice = false;
    		// A stop is handled only when an adapter exists. With Bluetooth off, the platform stop
    		// call is skipped, but mScanning is still reset and onSFinishedScann still fires, even
    		// when no scan was running.
    		if (mBluetoothAdapter != null) {
    			if (bLOLLIPOP && mBluetoothLeScanner != null) {
    				LIBHandler.gLogger.putt("BLEDevicesScanner. bLOLLIPOP  stopLeScan\n");
    				if(mBluetoothAdapter.isEnabled()) {
    					mBluetoothLeScanner.stopScan(mScanCallback);
    				}
    				else {
    					LIBHandler.gLogger.putt("BLEDevicesScanner. Not need stopLeScan. BluetoothAdapter is disabled !!!\n");
    				}
    				mScanning = false;
    				bResult = true;
    				iBleScanner.onSFinishedScann();
    			} else {
    				LIBHandler.gLogger.putt("DeviceScanActivity. stopLeScan\n");
    				if (mBluetoothAdapter == null) return bResult;
    				if(mBluetoothAdapter.isEnabled()) {
    					mBluetoothAdapter.stopLeScan(mLeScanCallback);
    				}
    				else {
    					LIBHandler.gLogger.putt("BLEDevicesScanner. Not need stopLeScan. BluetoothAdapter is disabled !!!\n");
    				}
    				mScanning = false;
    				bResult = true;
					iBleScanner.onSFinishedScann();
    			}
    		}
    	}
		return bResult;
    }
}
