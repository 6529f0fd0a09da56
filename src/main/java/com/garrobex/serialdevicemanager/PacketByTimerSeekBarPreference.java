package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * How long data may gather before it is posted as one packet, in 5 ms steps; 0 is off.
 */
public class PacketByTimerSeekBarPreference extends SeekBarDialogPreference {

	public PacketByTimerSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs, 0, 200, 0);
	}

	@Override
	protected String formatValue(int value) {
		return value > 0 ? (value * 5) + " ms" : "disabled";
	}
}
