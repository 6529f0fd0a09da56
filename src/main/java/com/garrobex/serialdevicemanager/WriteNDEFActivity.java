/*
 * Lets the user pick one of eight kinds of NDEF content, fill in a matching input form, and hand
 * the encoded bytes back to the calling activity. A spinner selection calls showFragment, which
 * puts a fresh fragment, tagged with a fixed string, into the R.id.ndefFragment container. The
 * write button reads that tag, casts the current fragment to the matching class and calls its
 * static createNdefBytes. Each fragment class keeps its views and Context in static fields, so the
 * builder reads whichever view that class created last. Default SharedPreferences keeps the chosen
 * type and every form's text across sessions, restored when views are created and saved on pause
 * or stop. A non-null result is returned through setResult with the parsed offset before the
 * activity finishes.
 */
package com.garrobex.serialdevicemanager;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.garrobex.scanners.utils.NDEFMessageTLVCreator;
import com.garrobex.scanners.utils.NDEFRecordCreator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the type spinner, the offset field, the write button and the fragment container. It
 * returns either RESULT_OK with "ndefData" and "offset" extras, or nothing when the user leaves
 * without writing.
 */
public class WriteNDEFActivity extends InitDeinitActivity
{
	/**
	 * Spinner labels, in spinner order. onItemSelected maps each label to a fragment tag by its
	 * position in this array. The label text itself is stored as the "ndef_type_pref" preference,
	 * so renaming an entry makes a previously saved choice stop matching.
	 */
	public static final String[] NDEF_TYPES = {"URL",
											"Plain text",
											"Phone number",
											"SMS",
											"GEO Location",
											"EMail",
											"Application",
											"Business card"};
	private static boolean typesLoaded = false;
	Button writeButton;
	Spinner typeSpinner;
	/**
	 * Parsed only when the write button is pressed; see parseOffset for the fallback value.
	 */
	EditText offsetEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.write_ndef_sdm);
		// Sizes the window to the full screen width and only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		offsetEdit = (EditText)findViewById(R.id.edtOffset);
		typeSpinner = (Spinner)findViewById(R.id.spinnerNDEFtype);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				NDEF_TYPES);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		// Each selection builds a new fragment instance, even when the same type is picked again,
		// so the form is refilled from preferences rather than kept in memory.
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				final String tag = NDEF_TYPES[pos];
				if (tag.equals(NDEF_TYPES[0])) {
					showFragment(WriteNDEFActivity.this, "fragment_url");
				} else if (tag.equals(NDEF_TYPES[1])) {
					showFragment(WriteNDEFActivity.this, "fragment_text");
				} else if (tag.equals(NDEF_TYPES[2])) {
					showFragment(WriteNDEFActivity.this, "fragment_phone");
				} else if (tag.equals(NDEF_TYPES[3])) {
					showFragment(WriteNDEFActivity.this, "fragment_sms");
				} else if (tag.equals(NDEF_TYPES[4])) {
					showFragment(WriteNDEFActivity.this, "fragment_geo");
				} else if (tag.equals(NDEF_TYPES[5])) {
					showFragment(WriteNDEFActivity.this, "fragment_email");
				} else if (tag.equals(NDEF_TYPES[6])) {
					showFragment(WriteNDEFActivity.this, "fragment_launch_app");
				} else if (tag.equals(NDEF_TYPES[7])) {
					showFragment(WriteNDEFActivity.this, "fragment_vcard");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		// Restores the last saved type into the spinner. This must run after the adapter is set,
		// because setSelection needs the items to exist.
		loadSelectedType();
		// Puts the text form in the container so it is not empty while the spinner has not yet
		// reported a selection. A later selection callback replaces it with the fragment for the
		// chosen type.
		showFragment(this, "fragment_text");
		writeButton = (Button)findViewById(R.id.btnWriteNDEF);
		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment that currently fills the container. Its tag is the one showFragment
				// gave it, and the switch below relies on that tag to pick the right cast.
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.ndefFragment);
				String tag = (String)fragment.getTag();
				byte[] data = null;
				// Each case calls the class's static builder through the instance. That builder
				// reads the static fields of its class, not fields of this particular object.
				switch (tag) {
					case "fragment_url":
						UrlFragment frag = (UrlFragment) fragment;
						data = frag.createNdefBytes();
						break;
					case "fragment_text":
						TextFragment frag2 = (TextFragment) fragment;
						data = frag2.createNdefBytes();
						break;
					case "fragment_phone":
						PhoneFragment frag3 = (PhoneFragment) fragment;
						data = frag3.createNdefBytes();
						break;
					case "fragment_sms":
						SmsFragment frag4 = (SmsFragment) fragment;
						data = frag4.createNdefBytes();
						break;
					case "fragment_geo":
						GeoFragment frag5 = (GeoFragment) fragment;
						data = frag5.createNdefBytes();
						break;
					case "fragment_email":
						EmailFragment frag6 = (EmailFragment) fragment;
						data = frag6.createNdefBytes();
						break;
					case "fragment_launch_app":
						LaunchAppFragment frag7 = (LaunchAppFragment) fragment;
						data = frag7.createNdefBytes();
						break;
					case "fragment_vcard":
						VCardFragment frag8 = (VCardFragment) fragment;
						data = frag8.createNdefBytes();
						break;
				}
				// A null result means the builder rejected the input or failed. Builders that
				// reject input have usually shown their own toast already, so this message may
				// appear in addition to theirs.
				if (data != null) {
					Integer offset = parseOffset(offsetEdit.getText().toString());
					// setResult must come before finish() so the caller receives the extras when
					// this activity closes.
					putDataToIntent(data, offset);
					WriteNDEFActivity.this.finish();
				} else {
					SdmHandler.gLogger.putt("WriteNDEFActivity Can't create NDEF message2\n");
					Toast.makeText(WriteNDEFActivity.this, R.string.can_t_create_ndef_msg_sdm, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Falls back to 1 for any text Integer.parseInt rejects. For example "12" gives 12 and "-3"
	 * gives -3, while "", "abc" and "99999999999" (out of int range) all give 1.
	 */
	public static Integer parseOffset(String val) {
		Integer offset = 1;
		try {
			offset = Integer.parseInt(val);
		} catch (NumberFormatException ex) {
			offset = 1;
		}
		return offset;
	}

	/**
	 * The caller reads the "ndefData" byte array and the int "offset" extra. The offset is
	 * auto-unboxed from the Integer that parseOffset returns, and that value is never null.
	 */
	private void putDataToIntent(byte[] data, int offset) {
		SdmHandler.gLogger.putt("WriteNDEFActivity putDataToIntent %s\n", data);
		Intent intent = new Intent();
		intent.putExtra("ndefData", data);
		intent.putExtra("offset", offset);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the spinner label on every pause, so the type survives both finishing the activity
		// and leaving it in the background.
		saveSelectedType();
	}

	/**
	 * Only a stored value that exactly equals one of NDEF_TYPES is applied. An empty or unknown
	 * value leaves the spinner on its default first item.
	 */
	private void loadSelectedType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WriteNDEFActivity.this);
		String text = prefs.getString("ndef_text_pref", "");
		String selectedType = prefs.getString("ndef_type_pref", "");
		List<String> types = Arrays.asList(NDEF_TYPES);
		if (types.contains(selectedType)) {
			typeSpinner.setSelection(types.indexOf(selectedType));
		}
	}

	private void saveSelectedType() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WriteNDEFActivity.this).edit();
		// getSelectedItem returns one of the NDEF_TYPES strings from the adapter, so toString()
		// gives the label that loadSelectedType later looks up.
		editor.putString("ndef_type_pref", typeSpinner.getSelectedItem().toString());
		// commit() writes synchronously, so the value is on disk before onPause returns.
		editor.commit();
	}

	/**
	 * Form for a plain-text record. Its single field is kept under the "ndef_text" preference key.
	 */
	public static class TextFragment extends Fragment {
		/**
		 * Static so that the static createNdefBytes can reach it. It is overwritten each time any
		 * TextFragment creates its view, so only the most recent view is read.
		 */
		static EditText textEdit;
		/**
		 * Set by showFragment before the transaction commits. It is used for toasts and record
		 * creation, which run without a fragment instance.
		 */
		static Context context;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The view is built in code and returned directly; no layout resource is inflated.
			textEdit = new EditText(getActivity());
			textEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			textEdit.setHint("Type text here");
			textEdit.requestFocus();
			// Must run after textEdit is assigned, because loadPreferences writes into it.
			loadPreferences();
			return textEdit;
		}

		@Override
		public void onStop() {
			// Saving happens before super.onStop(), while getActivity() still returns the host
			// activity whose application context supplies the preferences.
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String statusText = prefs.getString("ndef_text", "");
			textEdit.setText(statusText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_text", textEdit.getText().toString());
			editor.commit();
		}

		/**
		 * Returns null and shows a toast when the field is missing or empty. Otherwise the Latin-1
		 * bytes of the text become a TextRecord, which is wrapped by
		 * createNDEFMessageWithTLVStructure. Any exception from those helpers is logged and also
		 * yields null.
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			if (textEdit != null && textEdit.getText().toString().length() > 0) {
				try {
					ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
							NDEFRecordCreator.createNDEFRecord(context,
															   NDEFRecordCreator.NDEFMRecordType.TextRecord,
															   textEdit.getText().toString().getBytes("ISO-8859-1"),
															   null).toByteArray());
				} catch (UnsupportedEncodingException e) {
					SdmHandler.gLogger.putt("prepareNdefByteArray Unsupported character set %s\n", e.toString());
				} catch (Exception e) {
					SdmHandler.gLogger.putt("prepareNdefByteArray Exception %s\n", e.toString());
				}
			} else {
				Toast.makeText(context, "Please fill text field", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}

	}
	/**
	 * Form for a URI record holding a web address. Its field is kept under "ndef_url".
	 */
	public static class UrlFragment extends Fragment {
		static Context context;
		static EditText urlEdit;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			urlEdit = new EditText(getActivity());
			urlEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			urlEdit.setHint("Type Url here");
			urlEdit.requestFocus();
			loadPreferences();
			return urlEdit;
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String statusText = prefs.getString("ndef_url", "");
			urlEdit.setText(statusText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_url", urlEdit.getText().toString());
			editor.commit();
		}

		/**
		 * The text must fully match Patterns.WEB_URL (matches(), not find()). It is then passed
		 * unchanged as the UriRecord payload. A non-matching value shows a toast and returns null.
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			if (urlEdit != null && urlEdit.getText().toString().length() > 0) {
				boolean bIsUrl = Patterns.WEB_URL.matcher(urlEdit.getText().toString()).matches();
				if (!bIsUrl) {
					SdmHandler.gLogger.putt("WriteNDEFActivity URL not correct Please enter correct URL\n");
					Toast.makeText(context, R.string.url_not_correct_please_enter_correct_url_sdm, Toast.LENGTH_LONG).show();
				} else {
					try {
						ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
								NDEFRecordCreator.createNDEFRecord(context,
																   NDEFRecordCreator.NDEFMRecordType.UriRecord,
																   urlEdit.getText().toString().getBytes("ISO-8859-1"),
																   null).toByteArray());
					} catch (UnsupportedEncodingException e) {
						SdmHandler.gLogger.putt("prepareNdefByteArray Unsupported character set %s\n", e.toString());
					} catch (Exception e) {
						SdmHandler.gLogger.putt("prepareNdefByteArray Exception %s\n", e.toString());
					}
				}
			} else {
				Toast.makeText(context, "URL field is empty!", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}
	}
	/**
	 * Form for a telephone URI record. Its field is kept under "ndef_phone_number".
	 */
	public static class PhoneFragment extends Fragment {
		static Context context;
		static EditText phoneEdit;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			phoneEdit = new EditText(getActivity());
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			phoneEdit.setHint("Type phone number here");
			phoneEdit.requestFocus();
			loadPreferences();
			return phoneEdit;
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String statusText = prefs.getString("ndef_phone_number", "");
			phoneEdit.setText(statusText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_phone_number", phoneEdit.getText().toString());
			editor.commit();
		}

		/**
		 * Empty input or text that does not fully match Patterns.PHONE gives a toast and null. A
		 * valid number gets a "tel:" prefix, so "12345" becomes the URI "tel:12345".
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			if (phoneEdit != null && phoneEdit.getText().toString().length() > 0) {
				boolean bIsUrl = Patterns.PHONE.matcher(phoneEdit.getText().toString()).matches();
				if (!bIsUrl) {
					SdmHandler.gLogger.putt("WriteNDEFActivity URL not correct Please enter correct URL\n");
					Toast.makeText(context, "Phone number field not correct", Toast.LENGTH_LONG).show();
				}else{
					try {
						ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
								NDEFRecordCreator.createNDEFRecord(context,
																   NDEFRecordCreator.NDEFMRecordType.UriRecord,
																   ("tel:" + phoneEdit.getText().toString()).getBytes("ISO-8859-1"),
																   null).toByteArray());
					} catch (UnsupportedEncodingException e) {
						SdmHandler.gLogger.putt("prepareNdefByteArray Unsupported character set %s\n", e.toString());
					} catch (Exception e) {
						SdmHandler.gLogger.putt("prepareNdefByteArray Exception %s\n", e.toString());
					}
				}
			} else {
				Toast.makeText(context, "Phone number field is empty!", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}
	}

	/**
	 * Form for an SMS URI record with a number field and a body field. They are kept under
	 * "ndef_sms_phone" and "ndef_sms_text".
	 */
	public static class SmsFragment extends Fragment {
		static Context context;
		static EditText phoneEdit;
		static EditText bodyEdit;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The layout is created with the static context that showFragment set, while the edit
			// texts use getActivity(). Both must be usable when the view is built.
			LinearLayout linear = new LinearLayout(context);
			linear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			linear.setOrientation(LinearLayout.VERTICAL);
			phoneEdit = new EditText(getActivity());
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			phoneEdit.setHint("Type phone number here");
			bodyEdit = new EditText(getActivity());
			bodyEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			bodyEdit.setHint("Type SMS body");
			phoneEdit.requestFocus();
			linear.addView(phoneEdit);
			linear.addView(bodyEdit);
			// Both edit texts must exist before this call, because loadPreferences fills both of
			// them.
			loadPreferences();
			return linear;
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String urlText = prefs.getString("ndef_sms_phone", "");
			String textText = prefs.getString("ndef_sms_text", "");
			phoneEdit.setText(urlText);
			bodyEdit.setText(textText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_sms_phone", phoneEdit.getText().toString());
			editor.putString("ndef_sms_text", bodyEdit.getText().toString());
			editor.commit();
		}

		/**
		 * Both fields are required and the number must match Patterns.PHONE. The body is appended
		 * percent-encoded with Uri.encode: phone "12345" and body "hi" give "sms:12345?body=hi".
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			// Either field being null or empty skips validation and goes straight to the "fill in
			// all fields" toast.
			if (phoneEdit != null && phoneEdit.getText().toString().length() > 0 &&
					bodyEdit != null && bodyEdit.getText().toString().length() > 0) {
				boolean bIsUrl = Patterns.PHONE.matcher(phoneEdit.getText().toString()).matches();
				if (!bIsUrl) {
					SdmHandler.gLogger.putt("WriteNDEFActivity NDEF SMS phone number not correct\n");
					Toast.makeText(context, "Phone number field not correct", Toast.LENGTH_LONG).show();
				} else {
					try {
						ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
								NDEFRecordCreator.createNDEFRecord(context,
										NDEFRecordCreator.NDEFMRecordType.UriRecord,
										("sms:" + phoneEdit.getText().toString() + "?body=" + Uri.encode(bodyEdit.getText().toString())).getBytes("ISO-8859-1"),
										null).toByteArray());
					} catch (UnsupportedEncodingException e) {
						SdmHandler.gLogger.putt("NDEF SMS prepareNdefByteArray Unsupported character set %s\n", e.toString());
					} catch (Exception e) {
						SdmHandler.gLogger.putt("NDEF SMS prepareNdefByteArray Exception %s\n", e.toString());
					}
				}
			} else {
				Toast.makeText(context, "Please fill in all fields", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}
	}

	/**
	 * Form for a geo URI record from typed or last-known coordinates. The values are kept under
	 * "ndef_geo_latitude" and "ndef_geo_longitude".
	 */
	public static class GeoFragment extends Fragment {
		static Context context;
		static EditText latitudeEdit;
		static EditText longitudeEdit;
		/**
		 * Requested with code 1. onRequestPermissionsResult handles only that code.
		 */
		private static final String[] LOCATION_PERMISSIONS = {
				Manifest.permission.ACCESS_FINE_LOCATION,
		};

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout linear = new LinearLayout(context);
			linear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			linear.setOrientation(LinearLayout.VERTICAL);
			latitudeEdit = new EditText(context);
			latitudeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			latitudeEdit.setHint("Type latitude like 40.7142700");
			latitudeEdit.requestFocus();
			longitudeEdit = new EditText(getActivity());
			longitudeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			longitudeEdit.setHint("Type longitude like -73.985428");
			Button useLocationButton = new Button(context);
			// With fine location already granted, the fields are filled at once. Otherwise a
			// permission request is made, and its result is handled in onRequestPermissionsResult.
			useLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (canAccessLocation()) {
						SdmHandler.gLogger.putt("GEOFragment canAccessLocation true \n");
						useLastKnownLocation();
					} else {
						SdmHandler.gLogger.putt("GEOFragment canAccessLocation false \n");
						requestPermissions(LOCATION_PERMISSIONS, 1);
					}
				}
			});
			useLocationButton.setText("Use current location");
			linear.addView(latitudeEdit);
			linear.addView(longitudeEdit);
			linear.addView(useLocationButton);
			loadPreferences();
			return linear;
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String laitudeText = prefs.getString("ndef_geo_latitude", "");
			String longitudeText = prefs.getString("ndef_geo_longitude", "");
			latitudeEdit.setText(laitudeText);
			longitudeEdit.setText(longitudeText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_geo_latitude", latitudeEdit.getText().toString());
			editor.putString("ndef_geo_longitude", longitudeEdit.getText().toString());
			editor.commit();
		}

		private boolean canAccessLocation() {
			return (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION));
		}
		private boolean checkPermission(String permission) {
			return (ActivityCompat.checkSelfPermission(getActivity(), permission) == android.content.pm.PackageManager.PERMISSION_GRANTED);
		}

		/**
		 * Checks the permission again instead of reading the results array. A grant fills the
		 * fields, and a refusal shows a toast.
		 */
		@Override
		public void onRequestPermissionsResult(int reqCode, String[] permissions,
											   int[] results) {
			switch (reqCode) {
				case 1:
					if (canAccessLocation()) {
						SdmHandler.gLogger.putt("GEOFragment onRequestPermissionsResult canAccessLocation true \n");
						useLastKnownLocation();
					} else {
						SdmHandler.gLogger.putt("GEOFragment onRequestPermissionsResult canAccessLocation false \n");
						Toast.makeText(context, "Permission denied. Can't get location data", Toast.LENGTH_LONG).show();
					}
					break;
			}
		}

		/**
		 * Tries the GPS provider's last fix first and falls back to the network provider's. No new
		 * fix is requested, so a device with no cached fix gets the "can't get" toast. The fields
		 * receive the raw double text, for example 40.71427.
		 */
		private void useLastKnownLocation() {
			LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Location m_lastLocation = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (m_lastLocation == null) {
				SdmHandler.gLogger.putt("GEOFragment doLocationPost GPS_PROVIDER not found \n");
				m_lastLocation = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (m_lastLocation != null) {
				SdmHandler.gLogger.putt("GEOFragment doLocationPost m_lastLocation found \n");
				latitudeEdit.setText(String.valueOf(m_lastLocation.getLatitude()));
				longitudeEdit.setText(String.valueOf(m_lastLocation.getLongitude()));
			} else {
				SdmHandler.gLogger.putt("GEOFragment doLocationPost m_lastLocation NOT found \n");
				Toast.makeText(context, "Can't get current location", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Both fields are required, but their content is not checked. The URI is "geo:" plus
		 * latitude, a comma and longitude, so the hint values give "geo:40.7142700,-73.985428".
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			if (latitudeEdit != null && latitudeEdit.getText().toString().length() > 0 &&
					longitudeEdit != null && longitudeEdit.getText().toString().length() > 0) {
				try {
					ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
							NDEFRecordCreator.createNDEFRecord(context,
									NDEFRecordCreator.NDEFMRecordType.UriRecord,
									("geo:" + latitudeEdit.getText().toString() + "," + longitudeEdit.getText().toString()).getBytes("ISO-8859-1"),
									null).toByteArray());
				} catch (UnsupportedEncodingException e) {
					SdmHandler.gLogger.putt("GEOFragment prepareNdefByteArray Unsupported character set %s\n", e.toString());
				} catch (Exception e) {
					SdmHandler.gLogger.putt("GEOFragment prepareNdefByteArray Exception %s\n", e.toString());
				}
			} else {
				Toast.makeText(context, "Please fill empty fields!", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}
	}

	/**
	 * Form for a mailto URI record with address, subject and body fields. They are kept under the
	 * three "ndef_email_" keys.
	 */
	public static class EmailFragment extends Fragment {
		static Context context;
		static EditText toEdit;
		static EditText subjectEdit;
		static EditText bodyEdit;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout linear = new LinearLayout(context);
			linear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			linear.setOrientation(LinearLayout.VERTICAL);
			toEdit = new EditText(getActivity());
			toEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			toEdit.setHint("Type email address here");
			toEdit.requestFocus();
			subjectEdit = new EditText(getActivity());
			subjectEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
			subjectEdit.setHint("Type subject here");
			bodyEdit = new EditText(getActivity());
			bodyEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			bodyEdit.setHint("Type your message here");
			linear.addView(toEdit);
			linear.addView(subjectEdit);
			linear.addView(bodyEdit);
			loadPreferences();
			return linear;
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String toText = prefs.getString("ndef_email_to", "");
			String subjectText = prefs.getString("ndef_email_subject", "");
			String bodyText = prefs.getString("ndef_email_body", "");
			toEdit.setText(toText);
			subjectEdit.setText(subjectText);
			bodyEdit.setText(bodyText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_email_to", toEdit.getText().toString());
			editor.putString("ndef_email_subject", subjectEdit.getText().toString());
			editor.putString("ndef_email_body", bodyEdit.getText().toString());
			editor.commit();
		}

		/**
		 * Only the address is required and checked against Patterns.EMAIL_ADDRESS. Subject and
		 * body are optional and percent-encoded with Uri.encode.
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			if (toEdit != null && toEdit.getText().toString().length() > 0) {
				boolean bIsEmail = Patterns.EMAIL_ADDRESS.matcher(toEdit.getText().toString()).matches();
				if (!bIsEmail) {
					SdmHandler.gLogger.putt("WriteNDEFActivity URL not correct Please enter correct URL\n");
					Toast.makeText(context, "Phone number field not correct", Toast.LENGTH_LONG).show();
				}else{
					String uriString = "mailto:" + Uri.encode(toEdit.getText().toString());
					String subj = "";
					if (!subjectEdit.getText().toString().isEmpty()) {
						subj = "?subject=" + Uri.encode(subjectEdit.getText().toString());
					}
					String body = "";
					if (!bodyEdit.getText().toString().isEmpty()) {
						// the body starts the query string when there is no subject
						body = (subj.isEmpty() ? "?body=" : "&body=") + Uri.encode(bodyEdit.getText().toString());
					}
					// With subject "x" and body "hi" the result is
					// "mailto:a%40b.com?subject=x&body=hi". With the subject empty it is
					// "mailto:a%40b.com?body=hi", and with both empty it is just the address URI.
					uriString += subj + body;
					try {
						ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
								NDEFRecordCreator.createNDEFRecord(context,
										NDEFRecordCreator.NDEFMRecordType.UriRecord,
										uriString.getBytes("ISO-8859-1"),
										null).toByteArray());
					} catch (UnsupportedEncodingException e) {
						SdmHandler.gLogger.putt("prepareNdefByteArray Unsupported character set %s\n", e.toString());
					} catch (Exception e) {
						SdmHandler.gLogger.putt("prepareNdefByteArray Exception %s\n", e.toString());
					}
				}
			} else {
				Toast.makeText(context, "Email address field is empty!", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}
	}

	/**
	 * Form for an application record holding a package name. The name is typed in or picked from a
	 * list of installed apps and kept under "ndef_app_package".
	 */
	public static class LaunchAppFragment extends Fragment {
		static Context context;
		static EditText packageEdit;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout linear = new LinearLayout(context);
			linear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			linear.setOrientation(LinearLayout.VERTICAL);
			packageEdit = new EditText(context);
			packageEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			packageEdit.setHint("Type packagename");
			packageEdit.requestFocus();
			Button selAppButton = new Button(context);
			selAppButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new task is needed for every click, because an AsyncTask instance can
					// execute only once.
					AppListTask task = new AppListTask();
					task.execute();
				}
			});
			selAppButton.setText("Select installed packagename");
			linear.addView(packageEdit);
			linear.addView(selAppButton);
			loadPreferences();
			return linear;
		}

		/**
		 * Loads the installed-app list off the main thread behind a modal spinner dialog, then
		 * opens the picker dialog on the main thread.
		 */
		public class AppListTask extends AsyncTask<Void, Void, ArrayList<InstalledApp>> {
			/**
			 * Created when the task is constructed, so getActivity() must be non-null at that
			 * moment, which holds while the button is on screen.
			 */
			ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

			@Override
			protected void onPreExecute() {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("Get packages info...");
				mProgressDialog.setIndeterminate(true);
				// Not cancelable, so the user cannot dismiss it; only showResults closes it.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected ArrayList<InstalledApp> doInBackground(Void... params) {
				return fetchInstalledApps(params);
			}

			@Override
			protected void onPostExecute(ArrayList<InstalledApp> fetchedapps) {
				showResults(fetchedapps);
			}

			protected ArrayList<InstalledApp> fetchInstalledApps(Void... params) {
				InstalledApp tmpApp = new InstalledApp();
				return tmpApp.getInstalledApps(getActivity());
			}

			/**
			 * Called from onPostExecute on the main thread. It closes the progress dialog before
			 * showing the picker.
			 */
			protected void showResults(ArrayList<InstalledApp> fetchedapps) {
				super.onPostExecute(fetchedapps);
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				showAppDialog(fetchedapps);
			}

		}
		/**
		 * A null list shows nothing. Otherwise each row comes from ReaderItemAdapter, and tapping
		 * a row copies that app's package name into packageEdit and closes the dialog.
		 */
		private void showAppDialog(final ArrayList<InstalledApp> apps) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_layout_sdm, null, false);
			ListView packageListView = (ListView)view.findViewById(R.id.list_p);
			if (apps != null) {
				ReaderItemAdapter adapter = new ReaderItemAdapter(context, apps);
				packageListView.setAdapter(adapter);
				builder.setView(view);
				builder.create();
				// The item listener below captures this dialog, so the tap handler can close it.
				final AlertDialog dialog = builder.show();
				packageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						packageEdit.setText(apps.get(position).getPackageName());
						dialog.cancel();
					}
				});
			}
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String urlText = prefs.getString("ndef_app_package", "");
			packageEdit.setText(urlText);
		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_app_package", packageEdit.getText().toString());
			editor.commit();
		}

		/**
		 * The typed package name is not checked against installed apps. Its Latin-1 bytes become
		 * an ApplicationRecord, and an empty field gives a toast and null.
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			if (packageEdit != null && packageEdit.getText().toString().length() > 0) {
				try {
					ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
							NDEFRecordCreator.createNDEFRecord(context,
															   NDEFRecordCreator.NDEFMRecordType.ApplicationRecord,
															   packageEdit.getText().toString().getBytes("ISO-8859-1"),
															   null).toByteArray());
				} catch (UnsupportedEncodingException e) {
					SdmHandler.gLogger.putt("LaunchApplicationFragment prepareNdefByteArray Unsupported character set %s\n", e.toString());
				} catch (Exception e) {
					SdmHandler.gLogger.putt("LaunchApplicationFragment prepareNdefByteArray Exception %s\n", e.toString());
				}
			} else {
				Toast.makeText(context, "Field is empty!", Toast.LENGTH_LONG).show();
			}
			return ndef;
		}
	}

	/**
	 * Form for a contact card stored as a text/vcard MIME record. Its four fields are kept under
	 * the "ndef_vcard_" keys.
	 */
	public static class VCardFragment extends Fragment {
		static Context context;
		static EditText nameEdit;
		static EditText emailEdit;
		static EditText addressEdit;
		static EditText phoneEdit;

		public void setContext(Context ctx) {
			context = ctx;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout linear = new LinearLayout(context);
			linear.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			linear.setOrientation(LinearLayout.VERTICAL);
			nameEdit = new EditText(context);
			nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			nameEdit.setHint("Type name");
			nameEdit.requestFocus();
			emailEdit = new EditText(context);
			emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			emailEdit.setHint("Type email");
			addressEdit = new EditText(context);
			addressEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			addressEdit.setHint("Type address");
			phoneEdit = new EditText(context);
			phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			phoneEdit.setHint("Type phone");
			linear.addView(nameEdit);
			linear.addView(emailEdit);
			linear.addView(addressEdit);
			linear.addView(phoneEdit);
			loadPreferences();
			return linear;
		}

		@Override
		public void onStop() {
			savePreferences();
			super.onStop();
		}

		void loadPreferences() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			String nameText = prefs.getString("ndef_vcard_name", "");
			String emailText = prefs.getString("ndef_vcard_mail", "");
			String addressText = prefs.getString("ndef_vcard_address", "");
			String phoneText = prefs.getString("ndef_vcard_phone", "");
			nameEdit.setText(nameText);
			emailEdit.setText(emailText);
			addressEdit.setText(addressText);
			phoneEdit.setText(phoneText);

		}

		void savePreferences() {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit();
			editor.putString("ndef_vcard_name", nameEdit.getText().toString());
			editor.putString("ndef_vcard_mail", emailEdit.getText().toString());
			editor.putString("ndef_vcard_address", addressEdit.getText().toString());
			editor.putString("ndef_vcard_phone", phoneEdit.getText().toString());
			editor.commit();
		}

		/**
		 * No field is required, and empty fields still produce their property lines. Name "Ann"
		 * with the other fields empty gives
		 * "BEGIN:VCARD\nVERSION:2.1\nN:Ann\nEMAIL:\nADR:\nTEL:\nEND:VCARD". The fields are read
		 * without a null check, so a VCardFragment view must have been created first.
		 */
		public static byte[] createNdefBytes() {
			byte[] ndef = null;
			String vCardString = "BEGIN:VCARD\n" +
					"VERSION:2.1\n" +
					"N:" + nameEdit.getText().toString() + "\n";

			vCardString += "EMAIL:" + emailEdit.getText().toString() + "\n";
			vCardString += "ADR:" + addressEdit.getText().toString() + "\n";
			vCardString += "TEL:" + phoneEdit.getText().toString() + "\n" + "END:VCARD";
			try {
				ndef = NDEFMessageTLVCreator.createNDEFMessageWithTLVStructure(
						NDEFRecordCreator.createNDEFRecord(context,
														   NDEFRecordCreator.NDEFMRecordType.MimeRecord,
														   vCardString.getBytes("ISO-8859-1"),
														   "text/vcard").toByteArray());
			} catch (UnsupportedEncodingException e) {
				SdmHandler.gLogger.putt("prepareNdefByteArray Unsupported character set %s\n", e.toString());
			} catch (Exception e) {
				SdmHandler.gLogger.putt("prepareNdefByteArray Exception %s\n", e.toString());
			}
			return ndef;
		}
	}

	/**
	 * Upper-case hexadecimal digits, indexed by nibble value 0 to 15.
	 */
	protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each call creates a new fragment and sets its class's static context before the transaction.
	 * The tag passed to replace() is what the write button later reads, so these strings must stay
	 * identical to the cases in onClick and onItemSelected.
	 */
	private void showFragment(Context ctx, String tag) {
		FragmentTransaction fragmentTransaction;
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = null;
		switch (tag) {
			case "fragment_url":
				fragment = new UrlFragment();
				((UrlFragment)fragment).setContext(ctx);
				break;
			case "fragment_text":
				fragment = new TextFragment();
				((TextFragment)fragment).setContext(ctx);
				break;
			case "fragment_phone":
				fragment = new PhoneFragment();
				((PhoneFragment)fragment).setContext(ctx);
				break;
			case "fragment_sms":
				fragment = new SmsFragment();
				((SmsFragment)fragment).setContext(ctx);
				break;
			case "fragment_geo":
				fragment = new GeoFragment();
				((GeoFragment)fragment).setContext(ctx);
				break;
			case "fragment_email":
				fragment = new EmailFragment();
				((EmailFragment)fragment).setContext(ctx);
				break;
			case "fragment_launch_app":
				fragment = new LaunchAppFragment();
				((LaunchAppFragment)fragment).setContext(ctx);
				break;
			case "fragment_vcard":
				fragment = new VCardFragment();
				((VCardFragment)fragment).setContext(ctx);
				break;
		}
		fragmentTransaction = fm.beginTransaction();
		// replace() removes the current fragment first, so its onStop saves that form's text
		// before the new form loads its own.
		fragmentTransaction.replace(R.id.ndefFragment, fragment, tag);
		// commit() is asynchronous. The new fragment's view, and with it the static fields its
		// builder reads, exist only after the transaction runs.
		fragmentTransaction.commit();
	}
}
