/*
 * Downloads an image as raw bytes and reports the outcome under request code 5.
 */
package com.garrobex.nfcleadcapture.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;

// Fetches an image (the CIH logo); the listener learns whether bytes came
public class CihGetImageRequest extends CihGetFileRequest {

	public CihGetImageRequest(String strUrl, CihResponseListener listener) {
		m_Listener = listener;
		// A null body makes CustomBodyByteArrayRequest send a GET, and null headers let Volley use
		// its defaults.
		m_StreamRequest = new CustomBodyByteArrayRequest(strUrl, null, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				// An empty or null reply counts as a failed fetch; the message is always "".
				m_Listener.onResponse(5, response != null && response.length > 0, "");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				m_Listener.onErrorResponse(5, error.getLocalizedMessage());
			}
		}, null);
	}
}
