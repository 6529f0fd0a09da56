/*
 * Wraps a searchable list of Bluetooth devices: add skips null devices and any address the list
 * already finds, and the getters return null for a negative index, an empty list or an empty
 * address instead of reading.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;

public class BLEDeviceList {
	
	private SearchableList<BluetoothDevice> mList;

	BLEDeviceList(SearchableList<BluetoothDevice> arrayList) {
		mList = arrayList;
	}

	boolean add(BluetoothDevice dev) {

		boolean exist = false;
		
		if (dev != null) {

			if (mList.get(dev.getAddress()) == null) 
				exist = mList.add(dev);
		}

		return exist;

	}

	public BluetoothDevice get(int index) {
		
		if(index < 0 || mList.size() <= 0)
			return null;
		
		return (BluetoothDevice) mList.get(index);
	} 	
	
	public BluetoothDevice get(String strAddress) {
		
		if(strAddress.contentEquals(""))
			return null;
		
		return (BluetoothDevice) mList.get(strAddress);
	} 
	
	void clear() {
		mList.clear();
	}

	public int size() {
		return mList.size();
	}

}
