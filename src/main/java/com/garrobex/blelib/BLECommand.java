/*
 * Holds one request for the BLE service: the target device address, the command type, and optional
 * parts set by whichever constructor is used. These parts are an info string, either a ByteBuffer
 * payload or an extra string, and a flag to disable notifications. Every constructor leaves the
 * parts it does not take as null or false. The tag is always the empty string. Only the state
 * field can change after construction, through setState. The class is Serializable, so a command
 * can be passed wherever Java serialization is used.
 */
package com.garrobex.blelib;

import java.io.Serializable;
import java.nio.ByteBuffer;

//Commands to BLE Service 
class BLECommand implements Serializable {
	private BLEcmdType cmdType;
	private String tag = "";
	/**
	 * Starts at 0 and changes only through setState; no shown code gives meaning to its values.
	 */
	private int state = 0;
	
	String info;
	String address;
	private String extra;
	private ByteBuffer data;
	private boolean disableNotification;

	/**
	 * Payload form: data is set and extra is null, so no constructor ever sets both data and
	 * extra.
	 */
	BLECommand(String Address, BLEcmdType CmdType, String Info, ByteBuffer Data) {
		this.address = Address;
		this.cmdType = CmdType;
		this.data = Data;
		this.info = Info;
		this.extra = null;
		this.disableNotification = false;
	}	
	
	/**
	 * Text form: extra carries a second string instead of a byte payload, and data stays null.
	 */
	BLECommand(String Address, BLEcmdType CmdType, String Info, String Extra) {
		this.address = Address;
		this.cmdType = CmdType;
		this.info = Info;
		this.extra = Extra;
		this.data = null;
		this.disableNotification = false;
	}
	
	BLECommand(String Address, BLEcmdType CmdType, String Info) {
		this.address = Address;
		this.cmdType = CmdType;
		this.info = Info;
		this.extra = null;
		this.data = null;
		this.disableNotification = false;
	}

	BLECommand(String Address, BLEcmdType CmdType) {
		this.address = Address;
		this.cmdType = CmdType;
		this.info = null;
		this.extra = null;
		this.data = null;
		this.disableNotification = false;
	}

	/**
	 * Only this constructor and the next one can set disableNotification to true; all the others
	 * fix it at false.
	 */
	BLECommand(String Address, BLEcmdType CmdType, String Info, boolean disableNotif) {
		this.address = Address;
		this.cmdType = CmdType;
		this.info = Info;
		this.data = null;
		this.extra = null;
		this.disableNotification = disableNotif;
	}
	
	BLECommand(String Address, BLEcmdType CmdType, boolean disableNotif) {
		this.address = Address;
		this.cmdType = CmdType;
		this.info = null;
		this.extra = null;
		this.data = null;
		this.disableNotification = disableNotif;
	}
	
	
	String getAddress() {
		return address;
	}
	
	BLEcmdType getCmdType() {
		return cmdType;
	}
	
	String getInfo() {
		return info;
	}
	
	boolean isDisableNotification() {
		return disableNotification;
	}
	
	String getExtra() {
		return extra;
	}
	
	/**
	 * Returns the stored buffer itself, so reading through it moves its position for anyone who
	 * reads it later.
	 */
	ByteBuffer getData() {
		return data;
	}

	String getTag() {
		return tag;
	}

	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}
}
