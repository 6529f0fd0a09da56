package com.garrobex.nfcleadcapture.cih;

// Acknowledges a downloaded file; the server answers "OK"
public class CihSendAckRequest extends CihGetFileRequest {

	public CihSendAckRequest(String strLogin, String strPassword, ISLFile islFile, CihResponseListener listener) {
		m_Listener = listener;
		m_StringRequest = xmlRpcRequest(4, CihTemplates.sendAckRequest(strLogin, strPassword, islFile));
	}
}
