/*
 * Collects user data, a write offset, a data format (HEX or ASCII) and a tag type, and returns
 * them to the calling activity as the "data" and "offset" result extras. onCreate restores the
 * last format, data and offset from shared preferences, opens or creates a SQLite history of
 * written strings, and reads the device address, tag type and scanner type from the launching
 * intent. The Write button checks the offset, stores new data in the history and converts it with
 * formatTag or formatDx1Tag. For RS4 devices it also checks block alignment before writeAndFinish
 * saves preferences, sets RESULT_OK and finishes. Scanner type 32 hides the offset inputs and uses
 * the DX1 tag list.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SQLiteHelper;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class WriteUserDataActivity extends InitDeinitActivity implements AdapterView.OnItemSelectedListener {	
	public static final String[] FORMATS = {"HEX","ASCII"};
	/**
	 * Static, so the last entered text is shared across instances; loadPreferences overwrites it
	 * on each create, and refreshHistory uses it to choose the history selection.
	 */
	static String data = "";
    private static boolean resumed = false;
	private Spinner formatSpinner = null;
	private Spinner tagTypeSpinner = null;
	private TextView offsetLabel = null;
	Spinner historySpinner;
	EditText dataEdit;
	Button clearButton;
	TextView charCounter;
	/**
	 * Defaults used when nothing is stored: format and offset are replaced by loadPreferences, and
	 * tagType by the intent extra.
	 */
	String format = FORMATS[0];
	String tagType = Constants.TAG_TYPES[0];
	String offset = "0";
	String deviceAddress;
	int scannerType=0;
	/**
	 * History database file; initDatabase creates it with a seeded table when it cannot be opened.
	 */
	public static String DB_PATH = ConstantsSdm.FOLDER_PATH+"/user_data.sql";
	private final TextWatcher charCounterWatcher = new TextWatcher() {			
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	charCounter.setText(String.valueOf(s.length()));
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}
        @Override
        public void afterTextChanged(Editable s) {}
	};
	
	SQLiteHelper dbHelper;
	ArrayAdapter<String> historyAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_userdata_sdm);		
		charCounter = (TextView) findViewById(R.id.tvCharCounter);
		// Preferences are loaded before the views are filled, so the format, data and offset below
		// come from the last successful write.
		loadPreferences();
    	initDatabase();
		historySpinner = (Spinner) findViewById(R.id.spUserDataHistory);
		// Picking a history entry, including the selection refreshHistory makes, replaces the data
		// text with that entry.
		historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				String item = adapterView.getItemAtPosition(position).toString();
				dataEdit.setText(item);
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {				
			}
		});
		SdmHandler.gLogger.putt("use old selected format %s\n", format);
		
		Intent intent = getIntent();
		deviceAddress=intent.getStringExtra("connected_device");
		this.tagType=intent.getStringExtra("tag_type");
		scannerType=intent.getIntExtra("scanner_type", 0);
		offsetLabel = (TextView)findViewById(R.id.textOffset);
		TextView textView2 = (TextView)findViewById(R.id.textView2);
		// Scanner type 32 takes no offset, so both offset views are hidden and the prompt
		// describes its one-line-per-page input.
		if(scannerType==32) {
			TextView tv1= (TextView)findViewById(R.id.textOffset);
			tv1.setVisibility(View.GONE);
			EditText tv2= (EditText)findViewById(R.id.editOffset);
			tv2.setVisibility(View.GONE);
			textView2.setText("Enter User Data: new string - new page(64bit Data). Max 17 pages");
		}
	
		this.tagTypeSpinner = (Spinner) findViewById(R.id.spnTagType);
		this.tagTypeSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> dieTypeAdapter = null;
		// The tag list depends on scanner type; the tagType from the intent is preselected if it
		// appears in that list.
		if(scannerType==32)
			dieTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Constants.DX1_TAG_TYPE);
		else
			dieTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Constants.TAG_TYPES);
		dieTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.tagTypeSpinner.setAdapter(dieTypeAdapter);
		int spinnerPosition = dieTypeAdapter.getPosition(tagType);
		this.tagTypeSpinner.setSelection(spinnerPosition);
		// Only RS4 devices let the user change the tag type.
		this.tagTypeSpinner.setEnabled(ScannerHandler.isDeviceRS4(deviceAddress));
		
        this.formatSpinner = (Spinner) findViewById(R.id.spnFormat);
        this.formatSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, FORMATS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.formatSpinner.setAdapter(adapter);
        spinnerPosition = adapter.getPosition(format);
        this.formatSpinner.setSelection(spinnerPosition);        
        
        dataEdit = (EditText) findViewById(R.id.editData);
        dataEdit.setText(data);
        final EditText offsetEdit = (EditText) findViewById(R.id.editOffset);
        offsetEdit.setText(offset);
        
        clearButton = (Button) findViewById(R.id.btnClearHistory);
        clearButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				showClearHistoryDialog();
			}
		});
		
        Button writeButton = (Button) findViewById(R.id.btn_write_data);
        writeButton.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				// Both inputs are read at click time; the offset must be non-empty, and
				// writeAndFinish later needs it to parse as an int.
				offset = offsetEdit.getText().toString();
				data = dataEdit.getText().toString();
				if (TextUtils.isEmpty(offset)) {					
					Toast.makeText(getApplicationContext(),
											R.string.error_offset_empty_sdm,
											Toast.LENGTH_SHORT).show();
					return;
				} else {
					data = dataEdit.getText().toString();
					// Only text not already in the history is stored, and the spinner is then
					// rebuilt to include it.
					if (historyAdapter.getPosition(data) == -1) {
						addHistoryEntry(data); 
						refreshHistory();
		        	}
					// Non-RS4 devices write the converted result directly; a null result, which
					// formatTag returns for bad hex, shows an error and keeps the activity open.
					String result="";
					if(scannerType==32) {
						result = formatDx1Tag(data);
					} else {
						result = formatTag(data);
					}
						
					if (result != null) {
						// only the RS4 goes on to its block-size check below
						if (!ScannerHandler.isDeviceRS4(deviceAddress)) {
							writeAndFinish(offset, result);
							return;
						}
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.error_inapproprioated_format_selected_sdm, Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}				

				// For RS4 the data is converted again with formatTag whatever the scanner type. In
				// HEX format each character of the result is one byte, so length is the byte
				// count: with TAG_TYPES[1], 20 bytes gives 20 % 16 = 4 and asks about padding,
				// while 32 bytes is written directly; TAG_TYPES[2] uses 4-byte blocks instead.
				int block_size = 16;
				
				String formattedData = data;
				// RS4 writes whole blocks, so the data length is checked against the tag's block size.
				if (ScannerHandler.isDeviceRS4(deviceAddress)) {
					
					formattedData = formatTag(data);
					if (formattedData == null) {
						Toast.makeText(getApplicationContext(), 
								"Wrong text format", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if(format.equalsIgnoreCase(FORMATS[0])) {
						if(tagType.equalsIgnoreCase(Constants.TAG_TYPES[1])) {						
							if (formattedData.length() % block_size != 0) {
								showPadDialog(offset, formattedData, block_size);
								return;
							}
						}
						if(tagType.equalsIgnoreCase(Constants.TAG_TYPES[2])) {	
							block_size = 4;
							if (formattedData.length() % block_size != 0) {
								showPadDialog(offset, formattedData, block_size);
								return;
							}
						}
					} else {
						// ASCII data is not length-checked; for the two block tag types the user
						// is only told that the write will be padded.
						if(tagType.equalsIgnoreCase(Constants.TAG_TYPES[1]) || 
								tagType.equalsIgnoreCase(Constants.TAG_TYPES[2])) {						
							Toast.makeText(getApplicationContext(), 
									"Write will be padded", Toast.LENGTH_SHORT).show();
						}
					}
				
					
				}
				writeAndFinish(offset, formattedData);
			}
		});
        setResult(Activity.RESULT_CANCELED);
        resumed = true;
		refreshHistory();
	}

	/**
	 * YES passes the data unchanged to writeAndFinish; NO just closes the dialog so the user can
	 * edit and try again.
	 */
	private void showPadDialog(final String offset, final String data,final int block_size) {
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(WriteUserDataActivity.this);
		alertDialog.setTitle("Write User Data");
		alertDialog.setMessage(String.format("Mifare requires %d byte blocks. Do you want to pad your write with zero values?", block_size));
		alertDialog.setPositiveButton("YES", 
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        writeAndFinish(offset, data);
		    }
		});		
		alertDialog.setNegativeButton("NO", 
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
	
		alertDialog.show();
	}

	/**
	 * Saves preferences and returns the data and the offset as an int with RESULT_OK, then
	 * finishes; null data shows an error and the activity stays open. The offset must be a decimal
	 * integer string, as Integer.parseInt requires.
	 */
	private void writeAndFinish(String offset, String data) {
		Intent intent = new Intent();
		if(data!=null){
			savePreferences();
			intent.putExtra("data", data);
			intent.putExtra("offset", Integer.parseInt(offset));
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(getApplicationContext(),
					"Error: inappropriated format selected", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * HEX mode strips spaces and parses each pair of hex digits into one byte, e.g. "41 42"
	 * becomes bytes 0x41 0x42 and the string "AB". An odd trailing digit is dropped because len is
	 * half the length rounded down, and a non-hex pair returns null. ASCII mode returns the text
	 * as typed.
	 */
	private String formatTag(String data) {
		
		SdmHandler.gLogger.putt("formatTag: %s (%s)\n", data, format);
		String result = "";
		if(format.contentEquals(FORMATS[0])) {
			String tmp = data.replace(" ", "");
			int len = tmp.length() / 2;
			byte tmpArr[] = new byte[len];
			try {
				for (int i = 0; i < len; i++) {
					String next = tmp.substring(i * 2, (i + 1) * 2);

					tmpArr[i] = (byte) (Integer.parseInt(next.toString(), 16) & 0xFF);
				}
				// The bytes are decoded as ISO-8859-1, one character per byte.
				result = new String(tmpArr, StandardCharsets.ISO_8859_1);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if(format.contentEquals(FORMATS[1]))
			result = data; 
		SdmHandler.gLogger.putt("formatted tag: %s\n", result);
		return result;
	}
	/**
	 * Works the other way from formatTag: HEX text passes through unchanged, and ASCII text is
	 * turned into hex digits by toHexString.
	 */
	private String formatDx1Tag(String data) {

		String result = "";
		if(format.contentEquals(FORMATS[0])) {
			result = data;
		} else if(format.contentEquals(FORMATS[1])){
			result = toHexString(data);
		}
		SdmHandler.gLogger.putt("formatted tag DX1: %s\n", result);
		return result;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
							   int position, long id) {
		// Both spinners share this callback, so the view id decides which field to update; format
		// positions index FORMATS directly.
		if (adapterView.getId() == R.id.spnFormat)	{
	        this.format = FORMATS[position];
	        SdmHandler.gLogger.putt("selected format %s\n", format);
		}
		
		if (adapterView.getId() == R.id.spnTagType) {
			// With scanner type 32 the spinner shows the DX1 list, whose positions are not mapped
			// into TAG_TYPES, so tagType keeps the value from the intent.
			if(scannerType!=32) {
				this.tagType = Constants.TAG_TYPES[position];
				// The first tag type is addressed by user data address and the others by starting
				// block, so the offset label changes to match.
				if(tagType.equalsIgnoreCase(Constants.TAG_TYPES[0])) {
					offsetLabel.setText(getString(R.string.enter_user_data_address_sdm));
				} else {
					offsetLabel.setText(getString(R.string.enter_starting_block_sdm));
				}
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	/**
	 * Encodes each byte of data (platform default charset) as two uppercase hex digits but keeps
	 * newline bytes as line breaks, so each input line stays a separate line, e.g. "AB\nC" gives
	 * "4142\n43". Null or single-character input gives an empty string.
	 */
	private String toHexString(String data){
		String result = new String("");
		if (data!=null && data.length()>1){
			byte[] bytes = data.getBytes();
			for(int i =0; i<bytes.length; i++){
				if (bytes[i]==0x0A){
					result +="\n";
				} else {
					result += String.format("%02X", bytes[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Called only from writeAndFinish, so only values from a successful write are remembered;
	 * commit writes synchronously.
	 */
	public void savePreferences() {
		SharedPreferences settings = getSharedPreferences("SDM-prefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("write_userdata_format", format);
		editor.putString("write_userdata_sdm", data);
		editor.putString("write_userdata_offset", offset);
		editor.commit();
	}

	/**
	 * data is reset on every create to the stored value, or to empty when nothing is stored.
	 */
	public void loadPreferences() {
		SharedPreferences settings = getSharedPreferences("SDM-prefs",MODE_PRIVATE);		
		format = settings.getString("write_userdata_format", format);
		data = settings.getString("write_userdata_sdm", "");
		offset = settings.getString("write_userdata_offset", "0");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		resumed = false;
	}	
	
	/**
	 * If the database at DB_PATH cannot be opened, it is created with a user_data table
	 * (auto-increment id, non-null text) and seeded with six sample strings.
	 */
	private void initDatabase() {
		dbHelper = new SQLiteHelper(DB_PATH, false, false);		
		if(!dbHelper.isOpened()) {
			dbHelper.createDB(DB_PATH);
			ArrayList <String> headers = new ArrayList<String>();
			ArrayList <String> types = new ArrayList<String>();
			headers.add("id");
			headers.add("user_data_value");
			types.add("INTEGER PRIMARY KEY AUTOINCREMENT");
			types.add("TEXT NOT NULL");
			dbHelper.createTable("user_data", headers, types);			
			addHistoryEntry(getString(R.string.sixteen_16_bytes_sdm));
			addHistoryEntry(getString(R.string.serialio_write_test_32_chars_sdm));
			addHistoryEntry(getString(R.string.serialio_write_test_64_sdm));
			addHistoryEntry(getString(R.string.serialio_write_test_112_sdm));
			addHistoryEntry(getString(R.string.serialio_write_test_118_sdm));
			addHistoryEntry(getString(R.string.serialio_write_test_128_sdm));
		}
	}
	
	private void addHistoryEntry(String userdata) {
		ContentValues args = new ContentValues();
		args.put("user_data_value", userdata);
		dbHelper.insertData("user_data", args);
	}

	private void refreshHistory() {
		// A null result from selectColumn is treated as an empty history: the spinner gets an
		// empty adapter and becomes unclickable, and Clear is disabled.
		if(dbHelper.isOpened()) {
			String data[] = dbHelper.selectColumn("user_data", "user_data_value", null);
			if(data == null) {				
				data = new String[0];
				historySpinner.setClickable(false);
				setClearButtonEnabled(false);
			}
			else {
				historySpinner.setClickable(true);
				setClearButtonEnabled(true);
			}
			historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
	        historyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        historySpinner.setAdapter(historyAdapter);
	        // Selects the entry equal to the current data if there is one, otherwise the last
	        // entry.
	        if(historyAdapter.getPosition(WriteUserDataActivity.data) != -1) {
	        	historySpinner.setSelection(historyAdapter.getPosition(WriteUserDataActivity.data));        	
	        } else {
	        	historySpinner.setSelection(historyAdapter.getCount()-1);
	        }
		}
	}
	
	private void setClearButtonEnabled(boolean enabled) {
		clearButton.setEnabled(enabled);
	}

	/**
	 * On confirm the delete is issued and the spinner is rebuilt from the remaining rows; Cancel
	 * leaves the history untouched.
	 */
	private void showClearHistoryDialog() {			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_history_sdm));
		builder.setMessage(getString(R.string.delete_user_data_history_sdm));
		builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dbHelper.deleteRow("user_data", "1");
					refreshHistory();
				}	
		});
		builder.setNegativeButton(getString(android.R.string.cancel), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						return;
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
