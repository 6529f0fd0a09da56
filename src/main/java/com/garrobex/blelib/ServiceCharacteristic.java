package com.garrobex.blelib;

import java.io.Serializable;

/**
 * One GATT characteristic with the service it belongs to, both as UUID strings.
 */
public class ServiceCharacteristic implements Serializable {
	private final String service;
	private final String characteristic;

	public ServiceCharacteristic(String service, String characteristic) {
		this.service = service;
		this.characteristic = characteristic;
	}

	public String getService() {
		return service;
	}

	public String getCharacteristic() {
		return characteristic;
	}
}
