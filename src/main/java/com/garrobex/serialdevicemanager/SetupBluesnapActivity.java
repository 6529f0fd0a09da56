/*
 * Collects a Bluetooth address, a four-character PIN and two checkbox flags, and returns them to
 * the caller as result extras. The address can be typed, or picked through DeviceListActivity
 * launched with request code 1, whose result fills the address field and two labels. The
 * set-filter button validates both fields, then saveResultAndFinish packs the values under the
 * public static key names. Leaving the screen any other way returns the RESULT_CANCELED set at the
 * start of onCreate.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SetupBluesnapActivity extends InitDeinitActivity {

	boolean filterEnabled = false;
	boolean authEnabled = false;
	String deviceAddress = "";
	String deviceName = "";
	String devicePin = "";
	Context context = null;
	/**
	 * Callers read the returned extras by these key names; autoConnectKey carries the state of the
	 * chb_enable_filter checkbox.
	 */
	public static String deviceAddressKey = "device_address";
	public static String devicePinKey = "device_pin";
	public static String autoConnectKey = "auto_connect";
	public static String authenKey = "authen";
	
	/**
	 * 
	 * I want auto connect and set address.
	 * set pin code
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_bluesnap);
		
		// Set first so that pressing back, or leaving any other way, reports cancellation to the
		// caller.
		this.setResult(RESULT_CANCELED);
		
		/*
		 * set context to this activity
		 */
		context = this;
		
		/*
		 * set up the button to call list of devices to choose
		 */
		Button btnAction2;
		btnAction2 = (Button)this.findViewById(R.id.button2);
		btnAction2.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				launchDeviceList();
			}
		});	
		
		CheckBox chb;
		chb = (CheckBox) this.findViewById(R.id.chb_enable_filter);
		chb.setOnClickListener(new CheckBox.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// These listeners only mirror the checkbox state; saveResultAndFinish reads both
				// boxes again, so the returned flags come from the views.
				filterEnabled = ((CheckBox)arg0).isChecked();
			}
		});
		
		chb = (CheckBox) this.findViewById(R.id.checkBox2);
		chb.setOnClickListener(new CheckBox.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				authEnabled = ((CheckBox)arg0).isChecked();
			}
		});
		
		Button btnSetFilter;
		btnSetFilter = (Button) this.findViewById(R.id.button_set_filter);
		btnSetFilter.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditText edittext = (EditText) findViewById(R.id.editText1);
				deviceAddress = edittext.getText().toString();
				// Only the count of characters left after removing colons is checked, e.g.
				// "00:11:22:33:44:55" gives 12. A failed check keeps the screen open.
				if ((deviceAddress == null) || (deviceAddress.replace(":", "").length() != 12)) {
					Toast.makeText(context, R.string.enter_correct_bluetooth_addr, Toast.LENGTH_LONG).show();
					return;
				}
				edittext = (EditText) findViewById(R.id.editText2);
				devicePin = edittext.getText().toString();
				// Only the length is checked, so any four characters, such as "12ab", pass.
				if ((devicePin == null) || (devicePin.length() != 4)) {
					Toast.makeText(context, R.string.enter_correct_pin, Toast.LENGTH_LONG).show();
					return;
				}
				saveResultAndFinish();
			}
		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == RESULT_OK) {
				// A non-OK result leaves the fields as they were. The picked address is written
				// into editText1, which the set-filter button reads back and validates.
				deviceAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				deviceName = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);
				
				EditText editText = (EditText)this.findViewById(R.id.editText1);
				editText.setText(deviceAddress);
				
				TextView tv = (TextView)this.findViewById(R.id.label_connect_time); 
				TextView tv2 = (TextView)this.findViewById(R.id.textView2);
				tv.setText(this.getString(R.string.bluesnap_that_will_setup) + deviceName);
				tv2.setText(this.getString(R.string.bluetooth_address_for)+ deviceName);
			}
			break;	
		}		
	}
	
	/**
	 * lets the user pick the target device
	 */
	private void launchDeviceList() {
		// Launch the DeviceListActivity to see devices and do scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		serverIntent.putExtra(DeviceListActivity.EXTRA_REASON, 200);
		serverIntent.putExtra(DeviceListActivity.EXTRA_TITLE, "BlueSnap Setup: Tap target");
		// Request code 1 is the one onActivityResult handles.
		startActivityForResult(serverIntent, 1);
	}
	
	/**
	 * Runs only after both checks pass; the address is returned exactly as typed or picked, colons
	 * included.
	 */
	private void saveResultAndFinish() {
		filterEnabled = ((CheckBox) findViewById(R.id.chb_enable_filter)).isChecked();
		authEnabled = ((CheckBox) findViewById(R.id.checkBox2)).isChecked();
		Intent i = new Intent();
		i.putExtra(deviceAddressKey, deviceAddress);
		i.putExtra(devicePinKey, devicePin);
		i.putExtra(autoConnectKey, this.filterEnabled);
		i.putExtra(authenKey, this.authEnabled);
		setResult(RESULT_OK, i);
		finish();
	}
	
}
