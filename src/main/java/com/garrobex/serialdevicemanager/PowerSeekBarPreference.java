/*
 * A seek-bar preference whose range is 0 to 30 with default 15, unless the XML attributes set
 * others, and whose value reads with a " dB" suffix.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The reader's RF power in dB.
 */
public class PowerSeekBarPreference extends SeekBarDialogPreference {

	public PowerSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 30, 15);
	}

	@Override
	protected String formatValue(int value) {
		return value + " dB";
	}
}
