package com.garrobex.blelib;

import java.io.Serializable;

/**
 * A connected device's address and name, as BLEService sends them to NotifController and LIBHandler.
 */
public class DeviceSerializable implements Serializable {
	private final String address;
	private final String name;

	public DeviceSerializable(String address, String name) {
		this.address = address;
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}
}
