package com.garrobex.nfcleadcapture.cih;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.nfcleadcapture.App;
import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;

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
	 * An XML-RPC call to the CIH server whose parsed text reply goes to the listener under request
	 * code iCmd, a success when isResponseOk accepts it.
	 */
	protected CustomBodyStringRequest xmlRpcRequest(final int iCmd, String strXML) {
		return new CustomBodyStringRequest(Constants.CIH_XML_RPC, strXML, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String strCihResponse = parseCihResponse(response);
				m_Listener.onResponse(iCmd, isResponseOk(strCihResponse), strCihResponse);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MainActivity.gLogger.putt("error from CIH: %s\n", error.getLocalizedMessage());
				m_Listener.onErrorResponse(iCmd, error.getLocalizedMessage());
			}
		});
	}

	protected boolean isResponseOk(String strCihResponse) {
		return strCihResponse.equalsIgnoreCase("OK");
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
