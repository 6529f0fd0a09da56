/*
 * Builds the shared LIBHandler on the first getInstance call, under the class lock so that only
 * one is ever made.
 */
package com.garrobex.blelib;

/**
 * The one LIBHandler of the process.
 */
public class BLEHandlerSingleton {
	private static LIBHandler ourInstance;

	public synchronized static LIBHandler getInstance() {
		if(ourInstance == null){
			ourInstance = new LIBHandler(new BLEDeviceList(new SearchableList<>()));
		}
		return ourInstance;
	}
}
