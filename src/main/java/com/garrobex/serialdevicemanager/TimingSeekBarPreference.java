/*
 * A dialog preference that stores an integer picked on a seek bar and shows it as that value times
 * 100 milliseconds. Bounds come from minValue and maxValue attributes in the app namespace, 0 and
 * 15 when absent, and android:defaultValue falls back to 4, i.e. 400 ms. The dialog reads the
 * persisted value on opening and tracks the bar in currentValue. It persists the value on OK and
 * restores the opening value on cancel.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class TimingSeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView valueText;
	
	private int savedValue;
	private int currentValue;
	
	private int minValue = 0;
	private int maxValue = 15;
	private final int defaultValue;
	
	public TimingSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", 
				"minValue", 
				minValue);
		
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.garrobex", 
				"maxValue", 
				maxValue);
		
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android",
				"defaultValue", 4);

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
		// Progress is the value minus minValue; e.g. with minValue 2 a stored 4 sits at progress
		// 2, and onProgressChanged adds minValue back.
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		valueText = (TextView) layout.findViewById(R.id.current_value);
		valueText.setText(Integer.toString(currentValue * 100) + " ms");

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancel persists nothing, and currentValue returns to the saved value.
		if (!positiveResult) {
			currentValue = savedValue;
		} else {
			// save value
			if (shouldPersist()) {
				persistInt(currentValue);
			}
			notifyChanged();
		}
	}

	@Override
	public CharSequence getSummary() {
		String baseSummary = super.getSummary().toString();
		int persistent = getPersistedInt(defaultValue);
		// The base summary is a format string that receives the stored value times 100; e.g. "%d
		// ms" with the default 4 gives "400 ms".
		return String.format(baseSummary, persistent * 100);
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		currentValue = minValue + value;
		valueText.setText(Integer.toString(currentValue * 100) + " ms");
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	public void setProgressValue(int value)
	{
		// Only sets the in-memory value; persistence happens solely in onDialogClosed.
		currentValue = value;
	}
	
	public int getProgressValue()
	{
		return currentValue;
	}

}
