/*
 * POSTs a whole file as the request body. Callers first put the upload's metadata with
 * putHttpHeader into one static map shared by every instance, and Volley reads that map when it
 * asks for headers. The Content-Type entry is moved out of the headers and into the body type. The
 * reply is decoded as UTF-8 text.
 */
package com.garrobex.nfcleadcapture.cih;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

// Upload: the file is the POST body and the upload's details travel in the headers that the
// request classes put with putHttpHeader. The reply is handed on as text.
public class CustomBodyMultipartRequest<T> extends Request<T> {
	/**
	 * Static, so a value put for one upload stays in place for later ones until it is overwritten.
	 */
	private static final Map<String, String> m_Headers = new HashMap<String, String>();
	private final Response.Listener<T> m_Listener;
	private final File m_File;

	public CustomBodyMultipartRequest(String url, Response.Listener<T> listener,
			Response.ErrorListener errorListener, File file) {
		super(Method.POST, CihBasicRequest.cihUrl(url), errorListener);
		m_Listener = listener;
		m_File = file;
	}

	public static void putHttpHeader(String strName, String strValue) {
		m_Headers.put(strName, strValue);
	}

	@Override
	public Map<String, String> getHeaders() {
		// A copy is taken so that removing Content-Type leaves the shared map intact for
		// getBodyContentType.
		Map<String, String> headers = new HashMap<String, String>(m_Headers);
		headers.remove("Content-Type"); // sent as the body's content type
		return headers;
	}

	@Override
	public String getBodyContentType() {
		String type = m_Headers.get("Content-Type");
		// Without a Content-Type header the body is labelled application/zip.
		return type != null ? type : "application/zip";
	}

	@Override
	public byte[] getBody() {
		try {
			// The whole file is read into memory. A read failure becomes an unchecked exception
			// because getBody cannot declare IOException.
			return Files.readAllBytes(m_File.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		// The reply is always a String, so T must be String for the listener's cast to hold.
		return Response.success((T) new String(response.data, StandardCharsets.UTF_8),
				HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(T response) {
		m_Listener.onResponse(response);
	}
}
