/*
 * Holds nine on/off options for a contactless reader as a serializable bean. Each getter and
 * setter only reads or writes its own field, with no checks between fields. Every flag starts
 * false, the Java default for boolean fields.
 */
package com.garrobex.contactless;

import android.util.Log;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape. Adding or removing
 * fields makes instances serialized earlier fail to deserialize.
 */
public class RS4ContactlessConfig implements Serializable{
	private boolean mifareEnabled;
	private boolean felicaEnabled;
	private boolean typeAEnabled;
	private boolean typeBEnabled;
	private boolean iso15693Enabled;
	private boolean emvEnabled;
	private boolean pollingEnabled;
	private boolean autoDetectEnabled;
	private boolean beepEnabled;
	
	/**
	 * As a non-static, non-transient field, TAG is serialized along with the flags.
	 */
	String TAG = "RS4";
	
	/**
	 * Only logs under TAG; it sets no flag.
	 */
	public RS4ContactlessConfig(){
		Log.d(TAG, "RS4ContactlessConfig");
	}

	public boolean getMifareEnabled() {
		return mifareEnabled;
	}

	public void setMifareEnabled(boolean mifareEnabled) {
		this.mifareEnabled = mifareEnabled;
	}

	public boolean getFelicaEnabled() {
		return felicaEnabled;
	}

	public void setFelicaEnabled(boolean felicaEnabled) {
		this.felicaEnabled = felicaEnabled;
	}

	public boolean getTypeAEnabled() {
		return typeAEnabled;
	}

	public void setTypeAEnabled(boolean typeAEnabled) {
		this.typeAEnabled = typeAEnabled;
	}

	public boolean getTypeBEnabled() {
		return typeBEnabled;
	}

	public void setTypeBEnabled(boolean typeBEnabled) {
		this.typeBEnabled = typeBEnabled;
	}

	public boolean getIso15693Enabled() {
		return iso15693Enabled;
	}

	public void setIso15693Enabled(boolean iso15693Enabled) {
		this.iso15693Enabled = iso15693Enabled;
	}

	public boolean getEmvEnabled() {
		return emvEnabled;
	}

	public void setEmvEnabled(boolean emvEnabled) {
		this.emvEnabled = emvEnabled;
	}

	public boolean getPollingEnabled() {
		return pollingEnabled;
	}

	public void setPollingEnabled(boolean pollingEnabled) {
		this.pollingEnabled = pollingEnabled;
	}

	public boolean getAutoDetectEnabled() {
		return autoDetectEnabled;
	}

	public void setAutoDetectEnabled(boolean autoDetectEnabled) {
		this.autoDetectEnabled = autoDetectEnabled;
	}

	public boolean getBeepEnabled() {
		return beepEnabled;
	}

	public void setBeepEnabled(boolean beepEnabled) {
		this.beepEnabled = beepEnabled;
	}
	
}
