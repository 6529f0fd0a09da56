/*
 * List preference whose summary shows the selected entry's label and refreshes when the value
 * changes.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the entry chosen.
 */
public class ListPreferenceShowValueInSummary extends ListPreference {

	public ListPreferenceShowValueInSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		// Tells the screen to redraw, so the new summary appears right away.
		notifyChanged();
	}

	@Override
	public CharSequence getSummary() {
		CharSequence entry = getEntry();
		// When no entry matches the value, the summary from XML is shown instead.
		return entry != null ? entry : super.getSummary();
	}
}
