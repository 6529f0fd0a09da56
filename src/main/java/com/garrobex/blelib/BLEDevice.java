/*
 * Holds one discovered device: the address and name fixed at construction, a service list, the
 * last RSSI, and status, mode and name values that callers set and read back through plain
 * accessors. A parser object is created for each device, and the service list stays null until
 * setServiceCharacteristic is called.
 */
package com.garrobex.blelib;

import com.garrobex.blelib.truconnect.TruconnectParser;

import java.util.ArrayList;

public class BLEDevice {
	
	String strBLEname;

	private String mName;
	private String mAddress;
	int    	   rssi;
	ArrayList<ServiceCharacteristic> mCharServ;

    int ConnectionStatus = 0;
    boolean bNeedBleName;
    /**
     * Starts at -1 until setTruStatus stores a value, while mode and connection status start at 0.
     */
    int truStatus = -1;
    int truMode = 0;
    TruconnectParser truParcer;
	
	
	public BLEDevice(String strAddress,String strName) {
		super();
		this.mName    = strName;
		this.mAddress = strAddress;
		truParcer = new TruconnectParser();
	}
	
	/**
	 * Returns the address, so lists or logs that print the object show the address rather than the
	 * name.
	 */
	@Override
	public String toString() {
		return getAddress();
	}

	
	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setServiceCharacteristic(ArrayList<ServiceCharacteristic> servicesCharacteristic) {
		this.mCharServ = servicesCharacteristic;
	}
	
	public ArrayList<ServiceCharacteristic> getServiceCharacteristic() {
		return mCharServ;
	}

	public int getRSSI() {
		return rssi;
	}

	public void setRSSI(int rssidBm) {
		this.rssi = rssidBm;
	}
	
	/**
	 * Returns false when no service list has been set or it is empty; otherwise it returns true at
	 * the first entry whose service string equals the UUID below exactly, case included.
	 */
	public boolean isTruConnectDevice() {
		boolean bfound = false;
		int nlen = 0;
		
		if(mCharServ == null)
			return false;
		
		nlen = mCharServ.size();
		
		if(nlen > 0) {
			for(ServiceCharacteristic serv : mCharServ){
				// TruConnect service UUID
				if(serv.getService().equals("175f8f23-a570-49bd-9627-815a6a27de2a")){
					bfound = true;
					break;
				}
			}
		}
		return bfound;

	}

	public int getTruStatus() {
		return truStatus;
	}

	public int getTruMode() {
		return truMode;
	}

	public String getTruName() {
		return strBLEname;
	}

	public void setTruStatus(int status) {
		this.truStatus = status;		
	}

	public void setTruMode(int mode) {
		this.truMode = mode;		
	}

	public void setTruName(String name) {
		this.strBLEname = name;		
	}

	public int getConnectionStatus() {
		return ConnectionStatus;
	}
	
	public void setConnectionStatus(int nstatus) {
		ConnectionStatus = nstatus;
	}
}
