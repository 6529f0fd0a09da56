/*
 * Builds the XML-RPC methodCall documents for the CIH calls. Each public method passes its
 * arguments in a fixed order (login, password, then call-specific values) to methodCall, which
 * wraps each one as a string param.
 */
package com.garrobex.nfcleadcapture.cih;

import android.text.TextUtils;

// XML-RPC bodies of the CIH calls
public class CihTemplates {

	private static String methodCall(String strMethod, String... params) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<methodCall><methodName>")
				.append(strMethod).append("</methodName><params>");
		for (String param : params) {
			// htmlEncode escapes the markup characters, so a password such as a<b is sent as
			// a&lt;b and cannot break the XML.
			sb.append("<param><value><string>").append(TextUtils.htmlEncode(param)).append("</string></value></param>");
		}
		return sb.append("</params></methodCall>\n").toString();
	}

	public static String getSettingsRequest(String strLogin, String strPassword) {
		return methodCall("iscanlist.getSettings", strLogin, strPassword);
	}

	public static String getFilesListRequest(String strLogin, String strPassword, String version) {
		return methodCall("iscanlist.getFilesList", strLogin, strPassword, version);
	}

	public static String getFileRequest(String strLogin, String strPassword, ISLFile islFile) {
		return methodCall("iscanlist.getFile", strLogin, strPassword, islFile.getFilename());
	}

	public static String sendAckRequest(String strLogin, String strPassword, ISLFile islFile) {
		// The acknowledgement carries both the file name and its MD5, in that order.
		return methodCall("iscanlist.sendAck", strLogin, strPassword, islFile.getFilename(), islFile.getMD5());
	}
}
