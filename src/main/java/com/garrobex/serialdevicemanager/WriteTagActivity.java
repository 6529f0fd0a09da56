/*
 * Lets the user enter a tag value in HEX, ASCII or DEC, converts it to a hex string left-padded
 * with zeros to 24 characters, and returns it to the caller as the bt_message_data result extra.
 * The chosen format and the typed text are saved to the SDM-prefs file on a successful write and
 * on destroy, and loaded back into the spinner and the field on create. isActive follows the
 * pause/resume cycle. CallbacksSender receives onShowActivity(4, 1) on create and
 * onShowActivity(4, 0) on destroy.
 */
package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.math.BigInteger;

public class WriteTagActivity extends InitDeinitActivity implements AdapterView.OnItemSelectedListener
{
  /**
   * The order matters: the spinner adapter is built from this array, and onItemSelected maps the
   * picked position straight back into it.
   */
  public static final String[] formats = { "HEX", "ASCII", "DEC" };
  private Spinner formatSpinner = null;
  
  static String tagValue = "";
  String selectedFormat = formats[0];
  EditText tagInput;
  
  private static boolean isActive = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SdmHandler.gLogger.putt("WriteTagActivity\n");
		setContentView(R.layout.write_tag_sdm);
		
		tagInput = (EditText) findViewById(R.id.editTag);
		formatSpinner = (Spinner) findViewById(R.id.spnFormat);
		// Must follow the findViewById calls because it writes the stored text into tagInput, and
		// must precede setSelection so that the stored format is the one selected.
		loadPreferences();
		
		formatSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, formats);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(aa);
		formatSpinner.setSelection(aa.getPosition(selectedFormat));
		

		Button writeBtn = (Button) findViewById(R.id.btn_write_tag);
		writeBtn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// In HEX format, text that BigInteger rejects, including an empty field, shows the
				// error dialog. An empty field in ASCII or DEC format reaches the toast below.
				// Otherwise the padded hex is returned with RESULT_OK.
				tagValue = tagInput.getText().toString();
				Intent i = new Intent();
				String tagHex = tagValue;
				try {
					tagHex = formatTag(tagHex);
				} catch (NumberFormatException n) {
					SdmHandler.gLogger.putt("WriteTagActivity NumberFormatException\n");
					showError("Error: Non-HEX chars in value");
					return;
				}
				
				if (tagHex == null || tagValue.length() <= 0) {
					Toast.makeText(getApplicationContext(), R.string.error_inappropriated_format_selected_sdm, Toast.LENGTH_LONG).show();
					return;
				}
				
				if (tagHex.length() > 12 && tagHex.length() < 16) {
					Toast.makeText(getApplicationContext(), R.string.must_enter_16_chars_for_128bit_epc_sdm, Toast.LENGTH_LONG).show();
					return;
				}
				
				SdmHandler.gLogger.putt("do send write tag\n");
				savePreferences();
				i.putExtra("com.garrobex.serialdevicemanager.bt_message_data", tagHex);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		// This stays the result until the write button succeeds, so leaving by back reports
		// cancellation.
		setResult(RESULT_CANCELED);
		
		WriteTagActivity.isActive = true;
		CallbacksSender.getInstance().onShowActivity(4, 1);
	}
	
	private String formatTag(String tag) {

		String formattedTag = "";
		SdmHandler.gLogger.putt("formatTag: %s (%s)\n", tag, selectedFormat);
		if (selectedFormat.contentEquals(formats[0])) {
			// throws NumberFormatException on non-hex input
			new BigInteger(tag, 16);
			formattedTag = padTag(tag);
		} else if (selectedFormat.contentEquals(formats[1])) {
			// Each byte of the text in the platform default charset becomes two uppercase hex
			// digits; e.g. "AB" gives "4142", which is padded to 20 zeros followed by "4142".
			formattedTag = padTag(asciiToHex(tag));

		} else if (selectedFormat.contentEquals(formats[2])) {
			formattedTag = padTag(decimalToHex(tag));
		}
		SdmHandler.gLogger.putt("formatted tag: %s\n", formattedTag);
		SdmHandler.gLogger.putt("padded tag: %s\n", formattedTag);
		return formattedTag;
	}

	private String asciiToHex(String s) {
		String hexStr = new String("");
		if ((s != null) && (s.length() > 0)) {
			byte[] b1 = s.getBytes();
			for (int i = 0; i < b1.length; i++) {
				String hex = String.format("%02X", b1[i]);
				hexStr += hex;
			}
		}
		return hexStr;
	}

	private String decimalToHex(String dec) {
		String hex = "";
		try {
			BigInteger bi = new BigInteger(dec, 10);
			// BigInteger.toString(16) gives lowercase digits, e.g. "255" becomes "ff". Text that
			// is not a decimal number leaves the result empty, which padTag turns into 24 zeros.
			hex = bi.toString(16);
		} catch (NumberFormatException e) {

		}
		return hex;
	}
	
	private String padTag(String tag) {
		String padded = "";
		// A tag longer than 24 characters makes diff negative, so it is returned unpadded; e.g.
		// "ABC" gets 21 leading zeros.
		int diff = 24 - tag.length();
		for (int i = 0; i < diff; i++) {
			padded += "0";
		}
		padded += tag;
		return padded;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
		selectedFormat = formats[index];
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
	
	public void savePreferences() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("SDM-prefs", 0); // 0 -
																// MODE_PRIVATE
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("writing_format", selectedFormat);
		editor.putString("stored_tag_id", tagInput.getText().toString());
		// commit writes synchronously; this runs both after a successful write and from onDestroy.
		editor.commit();
	}

	public void loadPreferences() {
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("SDM-prefs", 0);
		selectedFormat = settings.getString("writing_format", selectedFormat);
		
		String storedTagId = settings.getString("stored_tag_id", "");
		tagInput.setText(storedTagId);
	}
	
	@Override
	public void onPause() {
			super.onPause();
			// isActive is static, so it reflects whichever instance was last created, paused,
			// resumed or destroyed.
			WriteTagActivity.isActive = false;
		}

	@Override
	public void onResume() {
			super.onResume();
			WriteTagActivity.isActive = true;
		}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		savePreferences();
		WriteTagActivity.isActive = false;
		CallbacksSender.getInstance().onShowActivity(4, 0);
	}
	
	public void showError(String message) {
		// Not cancelable, so only the Ok button, which has no listener and just dismisses the
		// dialog, closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton("Ok", null);

		builder.show();
	}
}
