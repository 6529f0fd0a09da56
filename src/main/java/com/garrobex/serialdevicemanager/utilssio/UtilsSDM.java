/*
 * Static helpers for an Android serial-device app that read Bluetooth state, build a 16-character
 * device ID, look up and play notification sounds, keep integer and string lists as JSON in the
 * default shared preferences, copy a raw audio resource into the external alarms folder and list
 * app processes from /proc. A device ID is built by detectDeviceID, which falls back to getWiFiMAC
 * when there is no telephony ID; getWiFiMAC tries the Wi-Fi connection info, then the wlan0
 * interface, then the Bluetooth address. saveas and pathAlarmsFileToUri build the same folder and
 * ".mp3" file name, so a sound saved by one is found by the other. The static ringtone carries
 * over between doPlaysound calls so a new sound can stop or yield to one already playing.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.androidprocesses.AndroidAppProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("NewApi")
public class UtilsSDM {

	private static int  MD5_COMMON[] = {318525473, -1830476557, 1061314089, 302370593};
	private static int  MD5_POWER[] = {308257288, -486368713, 1940463678,-2144668383};
	/**
	 * The folder and mkdirs result from the most recent createFolder call, kept as shared static
	 * state.
	 */
	static File subdirectory;
	static boolean bMkDir;
	/**
	 * The ringtone started by the last doPlaysound call; it is kept so the next call can tell
	 * whether a sound is still playing.
	 */
	static Ringtone ringtone = null;

	public static String getApplicationName(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	/**
	 * A null path does nothing; an existing folder is only logged and bMkDir keeps its earlier
	 * value.
	 */
	public static void createFolder(String aDirPath){
		if(aDirPath!=null){
			Log.d("SerialDeviceManager", "mkdir:" + aDirPath);
			subdirectory = new File(aDirPath);
			if(!subdirectory.exists()){
				bMkDir = subdirectory.mkdirs();
				Log.d("SerialDeviceManager", "mkdir result:" + String.valueOf(bMkDir));
			}
			else {
				Log.d("SerialDeviceManager", "dir is already exists");
			}
		}
	}
	
	/**
	 * Returns false only when Build.MODEL exactly equals one of the four listed model strings, and
	 * true for every other model.
	 */
	public static boolean isBluetoothPresent(){
		return (!Build.MODEL.contentEquals("A28") &&
				!Build.MODEL.contentEquals("T100") &&
				!Build.MODEL.contentEquals("ME172V") &&
				!Build.MODEL.contentEquals("H-27"));
	}
	
	/**
	 * On API 18 and above the adapter comes from BluetoothManager; if that gives null, or on older
	 * APIs, the default adapter is used, so null means neither source had one.
	 */
	public static BluetoothAdapter getBluetoothAdapter(Context context){
		BluetoothAdapter bt = null;
		if (Build.VERSION.SDK_INT >= 18){
			BluetoothManager bm = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bm != null){
				bt = bm.getAdapter();
			}
		}
		if (bt == null){
			bt = BluetoothAdapter.getDefaultAdapter();
		}
		return bt;
	}
	
	/**
	 * Maps the adapter to a tri-state code: 1 enabled, 0 present but disabled, -1 no adapter.
	 */
	public static int getBluetoothState(Context context){
        BluetoothAdapter bt = getBluetoothAdapter(context);
        if (bt != null){
        	return (bt.isEnabled() ? 1 : 0);
        }
        else{
        	return -1;
        }
	}
	
	/**
	 * Writes the formatted string into the shared ConstantsSdm.VER_INFO as well as returning it,
	 * so other readers of that field see it after this call.
	 */
	public static String initVersionInfo(){
		ConstantsSdm.VER_INFO = String.format("SerialDeviceManager ver: %s", "1.4.61");
		return ConstantsSdm.VER_INFO;
	}
	
	public static final void resetDefaultExceptionHandler() {
		// Clearing the default handler sends later uncaught exceptions to the thread group's
		// normal handling.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
	
	/**
	 * The duration is in milliseconds and goes straight to Vibrator.vibrate.
	 */
	public static void doVibrate(Context context, long duration){
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(duration);
	}
		
	/**
	 * An empty file name does nothing; a name is parsed as a URI and handed to RingtoneManager.
	 */
	public static void doPlaysound(Context context, String audioFileName, boolean playOnTop){
		SdmHandler.gLogger.putt("doPlaysound: %s\n", audioFileName);
		if(audioFileName.length() != 0){
			Uri uri = Uri.parse(audioFileName);
			if(uri!=null){
				SdmHandler.gLogger.putt("try to play [HighPriority=%B]: %s\n", playOnTop, audioFileName);
				// When a sound is still playing, a low-priority request is dropped, while a
				// high-priority one stops the current sound before replacing it.
				if(ringtone!=null && ringtone.isPlaying()){
					if(!playOnTop){
						SdmHandler.gLogger.putt("try to play skipped\n");
						return;
					}
					ringtone.stop();
				}

				// The new ringtone replaces the shared field even when getRingtone returns null,
				// so a later call sees nothing playing.
				ringtone =  RingtoneManager.getRingtone(context, uri);
				if(ringtone != null){
					ringtone.play();
				}

			}
			else{
				SdmHandler.gLogger.putt("Can't play audio uri is null \n");
			}
		}

	
	}
	

    /**
     * Convert a Notification's name to an Uri
     * @param name the name of the notification sound
     */
    public static Uri SoundFileNameToUri (Context context, String name) {
        // Names already holding a content URI or an sdcard path return null rather than a URI.
        if (name == null) return null;
        if (name.contains("content://"))
        	return null;
        if (name.contains("sdcard"))
        	return null;

        Uri targetUri = null;

        RingtoneManager notificationMgr = new RingtoneManager(context);
        notificationMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor notifications = notificationMgr.getCursor();
         
        boolean hasRows = notifications.moveToFirst();
        
        int titleColumn = notifications.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int idColumn = notifications.getColumnIndex(MediaStore.Audio.Media._ID);
       
    	String title = name;
    	// The first matching row wins, and the do-while only runs when moveToFirst found a row.
    	if(hasRows) do{
        	String soundTitle = notifications.getString(titleColumn);
        	if(soundTitle != null && soundTitle.contains(name)){
        		title = "content://media/internal/audio/media/" + notifications.getString(idColumn);
        		SdmHandler.gLogger.putt("sound found:%s\n", title);
        		break;
        	}                
    	}while(notifications.moveToNext());

        notifications.close();
		targetUri = Uri.parse(title);  
        return targetUri;
    }

	
	/**
	 * Returns the telephony device ID when it can be read, otherwise the Wi-Fi or Bluetooth MAC
	 * with separators removed, left-padded with zeros.
	 */
	public static String detectDeviceID(Context ctx) {
		String deviceID = "";
		SdmHandler.gLogger.putt("detectDeviceID\n");

		TelephonyManager telephonyManager =
                ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));

		if (telephonyManager != null) {
			try{
				deviceID = telephonyManager.getDeviceId();
			} catch (Exception ex) {
				// Any exception from getDeviceId, for example a missing permission, is treated
				// like a null ID and sends control to the MAC fallback.
				deviceID = null;
			}
		}
	    //In case deviceID is null: use WiFi MAC address exclusive the ":"
		if(deviceID==null || telephonyManager==null){
	   	   	// The Wi-Fi MAC is used when the telephony ID is null, cannot be read, or there is no
	   	   	// telephony service.
	   	   	String wifiMAC = getWiFiMAC(ctx);
	    	if(wifiMAC==null){
	    		// This fallback strips to twelve zeros and so pads to sixteen zeros.
	    		wifiMAC = "00.00.00.00.00.00";
		   	   	SdmHandler.gLogger.putt("Unable to get WIFi MAC\n");
	    	}
			SdmHandler.gLogger.putt("WiFi address: %s\n", wifiMAC);
			if(wifiMAC.contains("."))
				wifiMAC = wifiMAC.replace(".", "");
			if(wifiMAC.contains(":"))
				wifiMAC = wifiMAC.replace(":", "");
			deviceID = wifiMAC;
		}

		//deviceID - beginning with "0", length= 16!!!
		int fillDeviceLength = 16 - deviceID.length();
        // Leading zeros pad the ID to exactly 16 characters. For example, a 12-character MAC with
        // its separators stripped gets four zeros in front. An ID already 16 or longer is only
        // logged and is never truncated. An empty ID becomes sixteen zeros.
        if(fillDeviceLength > 0){
            for (int i=0; i<fillDeviceLength; i++){
				deviceID = "0" + deviceID;
			}
        }
        else{
			SdmHandler.gLogger.putt("DeviceID length greater 16!\n");
        }

		SdmHandler.gLogger.putt("device id: %s\n", deviceID);
		return deviceID;
	}

	/**
	 * Reads the "bluetooth_address" secure setting; the result may be null or empty, which
	 * getWiFiMAC checks.
	 */
	static String getBluetoothMAC(Context context)  {
		return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
	}

	@SuppressLint("NewApi")
	static String getWiFiMAC(Context ctx) {
		String macAddress = "";
		SdmHandler.gLogger.putt("UtilsSDM.getWiFiMAC\n");
		WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		try
		{
			// Wi-Fi is switched on when it is off, changing device state as a side effect of
			// reading the MAC.
			if(!wifiMan.isWifiEnabled()){
				wifiMan.setWifiEnabled(true);
			}
			macAddress = detectWiFiMAC(wifiMan);
			SdmHandler.gLogger.putt("UtilsSDM after detectWiFiMAC: %s\n", macAddress);
		} catch (Exception ign){
			SdmHandler.gLogger.putt("UtilsSDM can't get wifi info: %s\n", ign.toString());
		}

		// A null result or the fixed value "02:00:00:00:00:00" from WifiInfo counts as no MAC and
		// starts the fallbacks.
		boolean testMAC = macAddress==null || macAddress.equals("02:00:00:00:00:00");

		if(testMAC){
			try
			{
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface
						.getNetworkInterfaces());
				SdmHandler.gLogger.putt("UtilsSDM try to detect network interfaces: %d\n", interfaces.size());
				for (NetworkInterface intf : interfaces) {
					// Only the interface named wlan0, in any letter case, is used, and the first
					// one found ends the search.
					if (intf.getName().equalsIgnoreCase("wlan0")) {
						SdmHandler.gLogger.putt("wlan0 detected\n");
						byte[] mac = intf.getHardwareAddress();
						if (mac == null) {
							// A wlan0 with no hardware address returns an empty string at once and
							// skips the Bluetooth fallback.
							return "";
						}
						StringBuilder buf = new StringBuilder();
						for (byte aMac : mac) {
							// Bytes are written in lowercase hex without zero padding, so bytes
							// 0x00 0x1A 0xFF give "0:1a:ff", and the trailing colon is removed
							// below.
							buf.append(Integer.toHexString(aMac & 0xFF) + ":");
						}
						if (buf.length() > 0) {
							buf.deleteCharAt(buf.length() - 1);
						}
						SdmHandler.gLogger.putt("wlan0 has MAC: %s\n", buf);
						return buf.toString();
					}
				}
			} catch (Exception ign){
				SdmHandler.gLogger.putt("UtilsSDM can't get wifi info: %s\n", ign.toString());
			}
			// Reached when no wlan0 interface exists or enumeration threw; an empty or null
			// Bluetooth address becomes the "02:00:00:00:00:00" value.
			macAddress = getBluetoothMAC(ctx);
			SdmHandler.gLogger.putt("UtilsSDM BT MAC: %s\n", macAddress);
			if (macAddress==null || macAddress.length()<=0){
				macAddress = "02:00:00:00:00:00";
			}
		}
		return macAddress;
	}

	@SuppressLint("NewApi")
	static String detectWiFiMAC(WifiManager wifiMan){
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		return wifiInf.getMacAddress();
	}
	
	private static String[] parseKeyString(String key){
		int keyLen = key.length();
		String validChars = "";
		for(int i=0; i<keyLen; i++){
			char asciiChar = key.charAt(i);
			if(Character.isDigit(asciiChar) || 
					('A'<=asciiChar && asciiChar<='F') || 
					('a'<=asciiChar && asciiChar<='f')){
				validChars = validChars + asciiChar;
			}
		}
		
		int hexByteLen = validChars.length()/2;
		String[] hexByteValues = new String[hexByteLen];
		
		for(int j=0; j<hexByteLen; j++){
			hexByteValues[j] = String.format("%c%c", validChars.charAt(j*2), validChars.charAt(j*2+1));
		}
		
		return hexByteValues;
	}
	
	/**
	 * Returns 1 for classic devices and 2 for LE or dual-mode devices, and always 1 below API 18
	 * where getType cannot be called.
	 */
	public static int isBLEDevice(BluetoothDevice device){
		int managedEventType = 1; //classic BT
		if (Build.VERSION.SDK_INT >= 18){
			int btDeviceType = device.getType();
			switch(btDeviceType){
				case BluetoothDevice.DEVICE_TYPE_LE:
				case BluetoothDevice.DEVICE_TYPE_DUAL:
					managedEventType = 2; //BLE
					break;
			}
		}
		return managedEventType;
	}

	public static boolean isBLEsupported(Context context){
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	
	/**
	 * Reads the ActivityThread's mActivities map by reflection and returns the first record whose
	 * paused flag is false, or null when none is unpaused.
	 */
	public static Activity getCurrentActiveActivity(){
	    Class activityThreadClass = null;
	    try {
	        activityThreadClass = Class.forName("android.app.ActivityThread");
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	    Object activityThread = null;
	    try {
	        activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    }
	    Field activitiesField = null;
	    try {
	        activitiesField = activityThreadClass.getDeclaredField("mActivities");
	    } catch (NoSuchFieldException e) {
	        e.printStackTrace();
	    }
	    activitiesField.setAccessible(true);
	    Map activities = null;
	    try {
	        // The map values are activity records; their fields paused and activity are read by
	        // name, so this depends on the platform's field names.
	        activities = (Map) activitiesField.get(activityThread);
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    }

		if(activities!=null)
		    for (Object activityRecord : activities.values()) {
		        Class activityRecordClass = activityRecord.getClass();
		        Field pausedField = null;
		        try {
		            pausedField = activityRecordClass.getDeclaredField("paused");
		        } catch (NoSuchFieldException e) {
		            e.printStackTrace();
		        }
		        pausedField.setAccessible(true);
		        try {
		            if (!pausedField.getBoolean(activityRecord)) {
		                Field activityField = activityRecordClass.getDeclaredField("activity");
		                activityField.setAccessible(true);
		                Activity activity = (Activity) activityField.get(activityRecord);
		                return activity;
		            }
		        } catch (IllegalAccessException e) {
		            e.printStackTrace();
		        } catch (NoSuchFieldException e) {
		            e.printStackTrace();
		        }
		    }
		return null;
	}

	/**
	 * The list is stored as one JSON array string under the key; commit writes it before
	 * returning.
	 */
	public static void setIntegerArrayPref(Context context, String key, ArrayList<Integer> array) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray a = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			a.put(array.get(i));
		}
		if (!array.isEmpty()) {
			editor.putString(key, a.toString());
		} else {
			// An empty list stores null, which removes the key, so getIntegerArrayPref then
			// returns an empty list.
			editor.putString(key, null);
		}
		editor.commit();             
	}

	/**
	 * A missing key gives an empty list; a malformed string logs the error and returns whatever
	 * entries were added before it failed.
	 */
	public static ArrayList<Integer> getIntegerArrayPref(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<Integer> urls = new ArrayList<>();
		if (json != null) {
			try {
				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					// optInt turns an element that is not a number into 0 rather than skipping it.
					int url = a.optInt(i);
					urls.add(url);                 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;  
	}

	/**
	 * Reads the JSON array written by setStringArrayPref; optString turns a JSON null element into
	 * an empty string.
	 */
	public static ArrayList<String> getStringArrayPref(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString(key, null);
		ArrayList<String> urls = new ArrayList<>();
		if (json != null) {
			try {
				JSONArray a = new JSONArray(json);
				for (int i = 0; i < a.length(); i++) {
					String url = a.optString(i);
					urls.add(url);                 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return urls;  
	}

	/**
	 * Same storage format as setIntegerArrayPref, so an empty list likewise removes the key.
	 */
	public static void setStringArrayPref(Context context, String key, ArrayList<String> array) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		JSONArray a = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			a.put(array.get(i));
		}
		if (!array.isEmpty()) {
			editor.putString(key, a.toString());
		} else {
			editor.putString(key, null);
		}
		editor.commit();             
	}

	//write file
	public static Uri saveas(Context context, int resid, String name) {
		Uri uri = null;
		String newname = name + ".mp3";
		byte[] buffer = null;
		InputStream fIn = context.getResources().openRawResource(resid);
		int size = 0;
		try {
			// The buffer is sized from available() and filled by one read call, so the whole
			// resource is expected in a single read.
			size = fIn.available();
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {
			try { fIn.close(); } catch (IOException ignored) { }
			return uri;
		}

		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
		                + "/media/alarms/";
		String pathName = path + newname;

		if (!new File(path ).exists()) {
			new File(path ).mkdirs();
		}

		// An existing file is neither overwritten nor registered again; only its URI is returned.
		if (!new File(pathName).exists() ) {
			File file = new File(pathName);
			FileOutputStream save = null;
			try {
				save = new FileOutputStream(pathName);
				save.write(buffer);
				save.flush();
				save.close();
			}catch (FileNotFoundException e) {
				return uri;
			} catch (IOException e) {
				try { save.close(); } catch (IOException ignored) { }
				return uri;
			}

			uri= Uri.parse("file://"+path+newname);
			// After writing, a media scan is requested and a MediaStore row is inserted that marks
			// the file as ringtone, notification, alarm and music under the title "BTDisconnect".
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			File k = new File(path, newname);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, "BTDisconnect");
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.MediaColumns.ARTIST, "unknown");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, true);

			Uri u= MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());
			context.getContentResolver().insert(u, values);
		} else{
	
			uri = Uri.parse("file://"+path+newname);
		}

		return uri;
	}



	//read file
	public static Uri pathAlarmsFileToUri(Context context, String btDisconnetName) {
		String newname = btDisconnetName + ".mp3";
		Uri uri = null;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
		                + "/media/alarms/";
		File file = new File(path, newname);
		if(file.exists()){
			uri = Uri.parse("file://"+path+newname);
			return uri;
		}
		return null;
	}

	// is the given app running?
	public static AndroidAppProcess isAppRunning(String checkAppName) {
		List<AndroidAppProcess> processList = getRunningAppProcesses();
		boolean bFoundAppProcess = false;
		for(int n = 0; n<processList.size();n++){
			bFoundAppProcess = processList.get(n).name.equals(checkAppName);
			if(bFoundAppProcess){
				return processList.get(n);
			}
		}
		return null;
	}

	/**
	 * Each numeric directory under /proc is a process ID; non-numeric names are skipped.
	 */
	public static List<AndroidAppProcess> getRunningAppProcesses() {
		List<AndroidAppProcess> processes = new ArrayList<>();
		File[] files = new File("/proc").listFiles();
		int pid;
		for (File file : files) {
			if (!file.isDirectory()) continue;
			try {
				pid = Integer.parseInt(file.getName());
			} catch (NumberFormatException ign) {
				continue;
			}
			try {
				// Processes for which AndroidAppProcess throws NotAndroidAppProcessException or an
				// IOException are left out of the list.
				processes.add(new AndroidAppProcess(pid));
			} catch (AndroidAppProcess.NotAndroidAppProcessException e) {
			} catch (IOException ign) {
			}
		}
		return processes;
	}
	
}
