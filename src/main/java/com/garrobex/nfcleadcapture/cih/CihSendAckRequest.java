package com.garrobex.nfcleadcapture.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;

// Acknowledges a downloaded file; the server answers "OK"
public class CihSendAckRequest extends CihGetFileRequest {

	public CihSendAckRequest(String strLogin, String strPassword, ISLFile islFile, CihResponseListener listener) {
		m_Listener = listener;
		m_StringRequest = new CustomBodyStringRequest(Constants.CIH_XML_RPC, CihTemplates.sendAckRequest(strLogin, strPassword, islFile),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strCihResponse = parseCihResponse(response);
						m_Listener.onResponse(4, strCihResponse.equalsIgnoreCase("OK"), strCihResponse);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MainActivity.gLogger.putt("error from CIH: %s\n", error.getLocalizedMessage());
						m_Listener.onErrorResponse(4, error.getLocalizedMessage());
					}
				});
	}
}
