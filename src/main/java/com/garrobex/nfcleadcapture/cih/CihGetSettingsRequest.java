package com.garrobex.nfcleadcapture.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;

// Settings call: it also checks the login, as the server answers an unknown user or a wrong password with "Error: ..."
public class CihGetSettingsRequest extends CihGetFileRequest {

	public CihGetSettingsRequest(String strLogin, String strPassword, CihResponseListener listener) {
		m_Listener = listener;
		m_StringRequest = new CustomBodyStringRequest(Constants.CIH_XML_RPC, CihTemplates.getSettingsRequest(strLogin, strPassword),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String strCihResponse = parseCihResponse(response);
						m_Listener.onResponse(1, !strCihResponse.startsWith("Error"), strCihResponse);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MainActivity.gLogger.putt("error from CIH: %s\n", error.getLocalizedMessage());
						m_Listener.onErrorResponse(1, error.getLocalizedMessage());
					}
				});
	}
}
