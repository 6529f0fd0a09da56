package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * How many pages of user data to read.
 */
public class PagesSeekBarPreference extends SeekBarDialogPreference {

	public PagesSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs, 1, 17, 1);
	}

	@Override
	protected String formatValue(int value) {
		return value + " pages";
	}
}
