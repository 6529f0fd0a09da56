package com.garrobex.nfcleadcapture.cih;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

// XML-RPC call: the XML body is POSTed and the reply comes back as text
public class CustomBodyStringRequest extends StringRequest {
	private final String m_strBody;

	public CustomBodyStringRequest(String url, String strBody, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, CihBasicRequest.cihUrl(url), listener, errorListener);
		m_strBody = strBody;
	}

	@Override
	public String getBodyContentType() {
		return "text/xml; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		return m_strBody.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}
}
