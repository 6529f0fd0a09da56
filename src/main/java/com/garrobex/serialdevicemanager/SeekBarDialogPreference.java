/*
 * Keeps an integer preference that the user edits in a dialog. The constructor reads the range and
 * default from XML attributes and falls back to the numbers the subclass passes. Each time the
 * dialog view is built, the stored value is loaded and mapped onto a seek bar whose progress runs
 * from 0 to max minus min. Every move updates currentValue and the label. OK stores and announces
 * currentValue, and any other close reloads the stored value.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A stored integer chosen on a seek bar in a dialog, as TimingSeekBarPreference does; subclasses
 * tell how a value reads.
 */
public abstract class SeekBarDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final String APP_NS = "http://schemas.android.com/apk/res/com.garrobex";

	private TextView valueText;
	private int currentValue;
	private int minValue;
	private int maxValue;
	private final int defaultValue;

	protected SeekBarDialogPreference(Context context, AttributeSet attrs, int min, int max, int defaultValue) {
		super(context, attrs);
		// The attribute falls back to the subclass's number when the XML doesn't set it.
		minValue = attrs.getAttributeIntValue(APP_NS, "minValue", min);
		maxValue = attrs.getAttributeIntValue(APP_NS, "maxValue", max);
		this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", defaultValue);
		currentValue = this.defaultValue;
	}

	/** How a value reads, e.g. "20 dB". */
	protected abstract String formatValue(int value);

	@Override
	protected View onCreateDialogView() {
		currentValue = getPersistedInt(currentValue);
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.seekbar_dialog_sdm, null);
		SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seek_bar);
		// The bar always starts at 0, so the range is shifted by minValue. For example, min 5, max
		// 30 and value 15 give max 25 and progress 10, and onProgressChanged adds the 5 back.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
		// The listener is set after setProgress, so the initial progress does not fire
		// onProgressChanged.
		seekBar.setOnSeekBarChangeListener(this);
		valueText = (TextView) layout.findViewById(R.id.current_value);
		valueText.setText(formatValue(currentValue));
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			if (shouldPersist()) {
				persistInt(currentValue);
			}
			callChangeListener(currentValue);
			notifyChanged();
		} else {
			// Cancel throws away the moves made in the dialog by reading back the stored value, or
			// the default when nothing is stored.
			currentValue = getPersistedInt(defaultValue);
		}
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		currentValue = minValue + value;
		valueText.setText(formatValue(currentValue));
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}

	/**
	 * The range is read only when onCreateDialogView builds the bar, so a change shows the next
	 * time the dialog opens.
	 */
	public void setMinValue(int value) {
		minValue = value;
	}

	public void setMaxValue(int value) {
		maxValue = value;
	}

	public void setProgressValue(int value) {
		currentValue = value;
	}

	public int getProgressValue() {
		return currentValue;
	}
}
