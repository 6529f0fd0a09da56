/*
 * Volley request whose reply is kept as raw bytes. The HTTP method is chosen by whether a body is
 * given, the body is sent as UTF-8 XML, and the reply's headers are saved in responseHeaders.
 */
package com.garrobex.nfcleadcapture.cih;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

// Request whose reply is raw bytes (a file); the reply's headers are kept in responseHeaders.
// With an XML body it is POSTed, without one it is a GET.
public class CustomBodyByteArrayRequest extends Request<byte[]> {
	private final String m_strBody;
	private final Response.Listener<byte[]> m_Listener;
	private final Map<String, String> m_Headers;
	public Map<String, String> responseHeaders;

	public CustomBodyByteArrayRequest(String url, String strBody, Response.Listener<byte[]> listener,
			Response.ErrorListener errorListener, Map<String, String> headers) {
		// The URL passes through CihBasicRequest.cihUrl before Volley sees it.
		super(strBody != null ? Method.POST : Method.GET, CihBasicRequest.cihUrl(url), errorListener);
		m_strBody = strBody;
		m_Listener = listener;
		m_Headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Without caller headers, Volley's own default headers are used.
		return m_Headers != null ? m_Headers : super.getHeaders();
	}

	@Override
	public String getBodyContentType() {
		return "text/xml; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		// A GET has no body, so null is returned and nothing is written.
		return m_strBody == null ? null : m_strBody.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// Runs on Volley's worker thread before delivery, so the headers are already set when the
		// listener's onResponse runs.
		responseHeaders = response.headers;
		// The bytes are passed through unchanged, with cache metadata from the reply headers.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		m_Listener.onResponse(response);
	}
}
