/*
 * A dialog preference that stores an integer picked on a seek bar and shows it as that value times
 * 5 seconds, or "disabled" when it is zero or less. Bounds come from minValue and maxValue
 * attributes in the app namespace, 0 and 36 when absent, and the default comes from
 * android:defaultValue, 0 when absent. Opening the dialog reads the persisted value and dragging
 * updates currentValue and the label. OK persists the value, and cancel restores the value read on
 * opening.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class StreamMonitorSeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView valueText;
	
	private int savedValue;
	private int currentValue;
	
	private int minValue = 0;
	private int maxValue = 36;
	private final int defaultValue;
	
	public StreamMonitorSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", 
				"minValue", 
				minValue);
		
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", 
				"maxValue", 
				maxValue);
		
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android",
				"defaultValue", 0);

	}

	@Override
	protected View onCreateDialogView() {
		
		currentValue = this.getPersistedInt(defaultValue);
		savedValue = currentValue;
				
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.seekbar_dialog_sdm, null);

		seekBar = (SeekBar) layout.findViewById(R.id.seek_bar);
		/*
		 * progress is current - min always
		 */
		seekBar.setMax(maxValue - minValue);
		// Progress is offset by minValue; e.g. min 0, max 36 and a stored 6 give a bar of 0..36
		// positioned at 6 and labelled "30 sec".
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		valueText = (TextView) layout.findViewById(R.id.current_value);
		String units = "";
		if (currentValue > 0) {
			units = Integer.toString(currentValue * 5) + " sec";
		} else {
			units = "disabled";
		}
		valueText.setText(units);

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (!positiveResult) {
			//restore saved value
			currentValue = savedValue;
		} else {
			// save value
			if (shouldPersist()) {
				// Persisted only on OK; notifyChanged then lets the summary be recomputed from the
				// stored value.
				persistInt(currentValue);
			}
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		String baseSummary = super.getSummary().toString();
		int persistent = getPersistedInt(defaultValue);
		String units = "";
		if (persistent > 0) {
			// The base summary is used as a format string, e.g. "Every %d" with a stored 6 gives
			// "Every 30 sec"; zero or less ignores it and shows "disabled".
			units = String.format(baseSummary, persistent * 5) + " sec";
		} else {
			units = "disabled";
		}
		return units;
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		currentValue = minValue + value;
		String units = "";
		if (currentValue > 0) {
			units = Integer.toString(currentValue * 5) + " sec";
		} else {
			units = "disabled";
		}
		valueText.setText(units);
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	public void setProgressValue(int value)
	{
		// Changes only the in-memory value; nothing is stored until the dialog closes with OK.
		currentValue = value;
	}
	
	public int getProgressValue()
	{
		return currentValue;
	}

}
