/*
 * Builds an XML method-call request for one of three web methods, chosen by the launching intent,
 * while a spinner dialog is on screen. onCreate loads the stored credentials, reads the intent
 * extras and then shows dialog 7001. Creating that dialog starts a ProgressThread, which builds
 * the request through buildRequest, hands it to handleResponse and finishes the activity. The
 * three request builders format the device ID the same way: they read it from SdmSingleton and
 * split its first 16 characters into four dash-separated groups. The fields set in onCreate and by
 * the thread are shared state that those builders read.
 */
package com.garrobex.serialdevicemanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.scanners.utils.Base64Coder;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

public class RegisterViaWebActivity extends InitDeinitActivity  
{
	ProgressDialog progressDialog = null;
	ProgressThread progressThread = null;
	
	//credentials saved between runs
	String username = "";
	String password = "";
	String scannerSerial = "";
	String orderId = "";
	String method = "";
	String reserved = "";
	String deviceName = "";
	/**
	 * Sent as it stands, without Base64 encoding, as the fourth parameter of the keygen.generate
	 * request.
	 */
	String appKey = "YOUR_APP_KEY";
	
	String keySuccessMessage = "Key successfully generated: ";
	String licenseKeyMessage = "Your license key is ";
	String inUseMessage = "in use on device ID";
	String clientName = "";

	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Only id 7001, the one onCreate passes to showDialog, yields a dialog. Creating it also
		// starts the worker thread, so the request is built when the dialog is created rather than
		// directly in onCreate.
		case 7001:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(this.getString(R.string.registering_via_web_sdm));
			
			progressThread = new ProgressThread(handler);
			progressThread.start();
			
			dialog = progressDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Messages posted here get only the base Handler behaviour; handleMessage adds nothing to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	public void loadCredentials () {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    username = prefs.getString("isl_user", "");
	    password = prefs.getString("isl_pass", "");
	    
	    // Keeps the last six characters, e.g. "AB12345678" becomes "345678"; shorter values are
	    // left as they are.
	    if (scannerSerial.length() > 6) {
	    	scannerSerial = scannerSerial.substring(scannerSerial.length() - 6);
	    }
	}
	
	// the request is not evaluated; always reports failure
	protected boolean handleResponse(String message) {
		return false;
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Credentials are loaded before the extras are read, so the six-character trim in
		// loadCredentials runs on scannerSerial before the scanner_sn extra replaces it.
		loadCredentials();
		/*
		 * extract extras
		 */
		Intent receivedIntent = getIntent();
		// Intent.getStringExtra returns null for a missing key. Here method selects the request
		// type, deviceName selects the register version, and orderId and scannerSerial feed the
		// other builders.
		scannerSerial = receivedIntent.getStringExtra("scanner_sn");
		method = receivedIntent.getStringExtra("method");
		orderId = receivedIntent.getStringExtra("order_id");
		this.deviceName = receivedIntent.getStringExtra("deviceName");
		
		this.showDialog(7001);
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 
	}
	
	/**
	 * Dispatches on an exact match of the method name; any other name leaves the request empty.
	 * For iscanlist.registerDeviceId, an empty deviceName selects protocol version "1.1" and any
	 * other name selects "1.3".
	 */
	public String buildRequest(String method, String clientName) {
		String request = "";
		if (method.contentEquals("iscanlist.registerDeviceId")) {
			if (this.deviceName.length() == 0) {
				request = this.buildRegisterDeviceRequest("1.1");
			} else {
				request = buildRegisterDeviceRequest("1.3");
			}
		} else if (method.contentEquals("keygen.generate")) {
			request = buildGenerateKeyRequest(clientName);
		} else if (method.contentEquals("approve.deviceid")) {
			request = buildApproveDeviceRequest(clientName);
		}
		return request;
	}
	
	private class ProgressThread extends Thread {
	        ProgressThread(Handler h) {
	        }
	        
	        public void run() {
	        	SdmHandler.gLogger.putt("ProgressThread.run\n");
	            // clientName is written on this worker thread before buildRequest reads it as the
	            // client-name parameter for the keygen and approve requests.
	            clientName = "Mobile Grid Professional Android";
	            String request = buildRequest(method, clientName);
	            
	            handleResponse(request);
	            // Finishing right after handleResponse closes the activity once the request has
	            // been built and handled, whatever handleResponse returned.
	            finish();

	        }
	}
	
	private String buildRegisterDeviceRequest(String version) {
		// The substrings below need at least 16 characters in the device ID; a shorter ID throws
		// StringIndexOutOfBoundsException. E.g. "0123456789ABCDEF" becomes "0123-4567-89AB-CDEF".
		String deviceId = SdmSingleton.getInstance().getDeviceID();
		String dId = "" + deviceId.substring(0, 4);
		for(int i=1;i<4;i++) {
			dId = dId + "-";
			dId = dId.concat(deviceId.substring(i*4, i*4+4));
		}
	    StringBuffer header = new StringBuffer();
		try {
			header.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			header.append("<methodCall>\n");
			header.append("<methodName>iscanlist.registerDeviceId</methodName>\n");
			header.append("<params>\n");
			// Parameters go in a fixed order: version, then Base64 of username, password, the
			// formatted device ID, "Android", "SerialDeviceManager" and deviceName.
			header.append("<param><value><string>").append(version).append("</string></value></param>\n");
			header.append("<param><value><string>");
			header.append(Base64Coder.encodeString(username));
			header.append("</string></value></param>\n");
			header.append("<param><value><string>");
			header.append(Base64Coder.encodeString(password));
			header.append("</string></value></param>\n");
			header.append("<param><value><string>");
			header.append(Base64Coder.encodeString(dId));
			header.append("</string></value></param>\n");
			header.append("<param><value><string>");
			header.append(Base64Coder.encodeString("Android"));
			header.append("</string></value></param>\n");
			header.append("<param><value><string>");
			header.append(Base64Coder.encodeString("SerialDeviceManager"));
			header.append("</string></value></param>\n");
			header.append("<param><value><string>");
			header.append(Base64Coder.encodeString(deviceName));
			header.append("</string></value></param>\n");
			header.append("</params>\n");
			header.append("</methodCall>\n");
		}
		catch (Exception e) {
			// Only logs; whatever was appended before the exception is still returned as the
			// request.
			Log.e("SDM", "CIH IO Exception prior to upload");
		}
		String xml = header.toString();
		return xml;
	}
	
	private String buildGenerateKeyRequest(String clientName) {
		String deviceId = SdmSingleton.getInstance().getDeviceID();
		String dId = "" + deviceId.substring(0, 4);
		for(int i=1;i<4;i++) {
			dId = dId + "-";
			dId = dId.concat(deviceId.substring(i*4, i*4+4));
		}
		
		String scannerSerialOut = scannerSerial;
		// With no scanner serial, the formatted device ID is sent as the scanner ID instead.
		if (scannerSerialOut.length() == 0) {
			scannerSerialOut = dId;
		}
		
		// This rewrites the field itself, so each call adds another leading "$". E.g. serial
		// "345678" sends "$345678" as the first parameter and "345678" as the second; an empty
		// serial sends "$" and then the device ID.
		scannerSerial = "$" + scannerSerial;
		
		StringBuffer header = new StringBuffer();
		try {
			header.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			header.append("<methodCall>\n");
			header.append("<methodName>keygen.generate</methodName>\n");
			header.append("<params>\n");

			//scanner serial
			header.append("<param><value><string>");
			header.append(scannerSerial);
			header.append("</string></value></param>\n");
			//scanner id
			header.append("<param><value><string>");
			header.append(scannerSerialOut);
			header.append("</string></value></param>\n");
			//android device ISN
			header.append("<param><value><string>");
			header.append(dId);
			header.append("</string></value></param>\n");
			//app key
			header.append("<param><value><string>");
			header.append(appKey);
			header.append("</string></value></param>\n");
			// Unlike in the register request, these values are inserted without Base64 encoding,
			// and the fifth parameter is clientName.
			header.append("<param><value><string>");
			header.append(clientName);
			header.append("</string></value></param>\n");

			header.append("</params>\n");
			header.append("</methodCall>\n");
		}
		catch (Exception e) {
			Log.e("SDM", "CIH IO Exception prior to upload");
		}
		String xml = header.toString();
		return xml;
	}
	
	private String buildApproveDeviceRequest(String clientName) {
		String deviceId = SdmSingleton.getInstance().getDeviceID();
		String dId = "" + deviceId.substring(0, 4);
		for(int i=1;i<4;i++) {
			dId = dId + "-";
			dId = dId.concat(deviceId.substring(i*4, i*4+4));
		}

		StringBuffer header = new StringBuffer();
		try {
			header.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			header.append("<methodCall>\n");
			header.append("<methodName>approve.deviceid</methodName>\n");
			header.append("<params>\n");

			//version
			header.append("<param><value><string>");
			// A fixed version "1.0" comes first, then the order ID, the formatted device ID and
			// the client name, all as plain strings.
			header.append("1.0");
			header.append("</string></value></param>\n");
			//order id
			header.append("<param><value><string>");
			header.append(this.orderId);
			header.append("</string></value></param>\n");
			//android device ISN
			header.append("<param><value><string>");
			header.append(dId);
			header.append("</string></value></param>\n");
			//client name
			header.append("<param><value><string>");
			header.append(clientName);
			header.append("</string></value></param>\n");

			header.append("</params>\n");
			header.append("</methodCall>\n");
		}
		catch (Exception e) {
			Log.e("SDM", "CIH IO Exception prior to upload");
		}
		String xml = header.toString();
		return xml;
	}
}
