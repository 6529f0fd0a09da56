package com.garrobex.nfcleadcapture.cih;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrobex.nfcleadcapture.App;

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
	 * The CIH server's address: the "cih_server" setting (e.g. http://127.0.0.1:8080) replaces the
	 * scheme and host of the address a request gives; with no setting the given address is used.
	 */
	static String cihUrl(String url) {
		String server = PreferenceManager.getDefaultSharedPreferences(App.MainContext).getString("cih_server", "");
		return server.length() == 0 ? url : url.replaceFirst("^https?://[^/]+", server.replaceFirst("/+$", ""));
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
