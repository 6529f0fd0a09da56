/*
 * Holds one tag filter; toString returns only its name.
 */
package com.garrobex.serialdevicemanager.settings;

public class TagFilterEntry {
	public String name;
	public String pattern;
	boolean enabled;

	@Override
	public String toString() {
		String s = name;
		return s;
	}
}
