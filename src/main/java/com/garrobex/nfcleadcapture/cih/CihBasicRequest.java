package com.garrobex.nfcleadcapture.cih;

import android.content.SharedPreferences;

// Base class vor all CIH requests
public abstract class CihBasicRequest {
	
	/**
	 * Each subclass sets the listener and builds one of the three request objects. The getters for
	 * the others return null.
	 */
	protected CihResponseListener m_Listener = null;
	
	// string-based message to server
	protected CustomBodyStringRequest m_StringRequest = null;
	
	// binary-based message to server
	protected CustomBodyByteArrayRequest m_StreamRequest = null;
	
	// multipart message to server
	protected CustomBodyMultipartRequest m_MultipartRequest = null;
	
	// ****************************************************************************
	// return actual request object
	// ****************************************************************************
	public CustomBodyStringRequest getRequest() {
		return m_StringRequest;
	}
	
	public CustomBodyByteArrayRequest getStreamRequest() {
		return m_StreamRequest;
	}
	
	public CustomBodyMultipartRequest getMultipartRequest() {
		return m_MultipartRequest;
	}
	
	/**
	 * No-op here; subclasses may override it.
	 */
	public void saveSettings(SharedPreferences settings) {
	}
	
	/**
	 * Two parsers: one for text replies, one for binary bodies.
	 */
	protected abstract String parseCihResponse(String strMessage);
	protected abstract String parseCihResponse(byte[] baData);

}
