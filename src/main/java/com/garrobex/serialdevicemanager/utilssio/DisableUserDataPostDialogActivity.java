/*
 * Shows a yes/no prompt with a message from the intent and, on yes, resets the user data posting
 * format of the scanner whose address the intent carries. onCreate and onNewIntent both pass their
 * intent to setupActivity, so an instance that is already running can be given a new message or
 * closed by an intent with is_finish set to true. An intent without a message closes the activity
 * at once.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.InitDeinitActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

public class DisableUserDataPostDialogActivity extends InitDeinitActivity {
	SdmHandler sdmHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disable_user_data_post_activity);
		sdmHandler=SdmSingleton.getInstance();
		SdmHandler.gLogger.putt("DisableUserDataPostDialogActivity\n");
		setupActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdmHandler.gLogger.putt("DisableUserDataPostDialogActivity.onNewIntent\n");
    	setupActivity(intent);
    }
    
    private void setupActivity(Intent intent){
		// A finish request is checked first, so such an intent never binds the buttons or the
		// message.
		if (intent.getBooleanExtra("is_finish", false)) {
			SdmHandler.gLogger.putt("DisableUserDataPostDialogActivity.finish1\n");
			finish();
		} else {
			updateUI(intent);
		}
    }

	private void updateUI(Intent intent) {
		String message = intent.getStringExtra("dialog_message");
		final String address = intent.getStringExtra("address");
		TextView tv = (TextView)findViewById(R.id.tvMessage);
		Button btnYes = (Button)findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the scanner's current settings, sets only the posting format to the first
				// entry of USER_DATA_POSTING_FORMAT_LIST, and writes them back, leaving the other
				// fields as read.
				ScannerParams scannerParams = sdmHandler.getScannerSettings(address);
				scannerParams.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
				sdmHandler.setScannerSettings(address,scannerParams);
				finish();
			}
		});

		Button btnNo = (Button)findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// Buttons are bound before this check, but a null message closes the activity instead of
		// showing an empty prompt.
		if (message != null) {
			tv.setText(message);
		} else {
			SdmHandler.gLogger.putt("DisableUserDataPostDialogActivity.finish2\n");
			finish();
		}
	}

    
}
