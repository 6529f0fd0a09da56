package com.garrobex.nfcleadcapture.cih;

import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.XMLFileListParser;

import java.util.ArrayList;
import java.util.List;

// List of the roster files the server holds for the user
public class CihGetFilesListRequest extends CihBasicRequest {
	private List<ISLFile> m_islFiles = new ArrayList<ISLFile>();

	public CihGetFilesListRequest(String strLogin, String strPassword, CihResponseListener listener, String version) {
		m_Listener = listener;
		m_StringRequest = xmlRpcRequest(2, CihTemplates.getFilesListRequest(strLogin, strPassword, version));
	}

	// "No files." is a list, an empty one
	@Override
	protected boolean isResponseOk(String strCihResponse) {
		return strCihResponse.length() == 0 || strCihResponse.equals("No files.");
	}

	public List<ISLFile> getIslFiles() {
		return m_islFiles;
	}

	// files go to getIslFiles; returns the server's error or "No files.", else ""
	@Override
	protected String parseCihResponse(String strMessage) {
		MainActivity.gLogger.putt("XML response from CIH:\n%s\n", strMessage);
		XMLFileListParser parser = new XMLFileListParser();
		m_islFiles = parser.parse(new StringBuffer(strMessage));
		return parser.getLastCodeString() == null ? "" : parser.getLastCodeString();
	}

	@Override
	protected String parseCihResponse(byte[] baData) {
		return null;
	}
}
