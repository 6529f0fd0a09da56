package com.garrobex.nfcleadcapture.cih;

// Settings call: it also checks the login, as the server answers an unknown user or a wrong password with "Error: ..."
public class CihGetSettingsRequest extends CihGetFileRequest {

	public CihGetSettingsRequest(String strLogin, String strPassword, CihResponseListener listener) {
		m_Listener = listener;
		m_StringRequest = xmlRpcRequest(1, CihTemplates.getSettingsRequest(strLogin, strPassword));
	}

	@Override
	protected boolean isResponseOk(String strCihResponse) {
		return !strCihResponse.startsWith("Error");
	}
}
