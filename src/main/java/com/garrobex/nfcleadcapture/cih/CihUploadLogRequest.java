/*
 * Uploads a log file to CIH and reports results with code 8 instead of the parent's 7. The parent
 * constructor already builds a code-7 request and calls the overridden setHttpHeaders below. This
 * constructor then replaces m_MultipartRequest with a request whose callbacks report code 8.
 * Replies are parsed by the parent's parseCihResponse, so success needs the status picked there to
 * equal "OK" ignoring case.
 */
package com.garrobex.nfcleadcapture.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.Base64Coder;

public class CihUploadLogRequest extends CihUploadFileRequest {

    public CihUploadLogRequest(String strLogin,String strPassword,String strFile,CihResponseListener listener) 
    {
        super(strLogin,strPassword,strFile,listener);
        // Replaces the request made by super so the listener sees code 8; the URL, the file and
        // the callback logic are otherwise the same.
        m_MultipartRequest = new CustomBodyMultipartRequest<String>("https://uploads.example/upload_scanlist.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String strCihResponse = parseCihResponse(response);
                        m_Listener.onResponse(8,strCihResponse.equalsIgnoreCase("OK"),strCihResponse);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MainActivity.gLogger.putt("error from CIH: %s\n",error.getLocalizedMessage());
                        m_Listener.onErrorResponse(8,error.getLocalizedMessage());
                    }
                },m_File);
    }

    /**
     * Called from the parent constructor. The login header carries the fixed text "Log", while the
     * real login goes in Isl-Username. The file name sent is File.getName(), the last path element
     * without directories.
     */
    protected void setHttpHeaders() {
        CustomBodyMultipartRequest.putHttpHeader("Isl-Methodname", "iscanlist.uploadLog");
        CustomBodyMultipartRequest.putHttpHeader("Isl-Login",Base64Coder.encodeString("Log"));//only send Log for login
        CustomBodyMultipartRequest.putHttpHeader("Isl-Password",Base64Coder.encodeString(m_strPassword));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filename",Base64Coder.encodeString(m_File.getName()));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filesize",String.valueOf(m_File.length()));
        CustomBodyMultipartRequest.putHttpHeader("Isl-MD5",Base64Coder.encodeString(""));//empty
        CustomBodyMultipartRequest.putHttpHeader("Isl-Device",Base64Coder.encodeString("Android"));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Username",Base64Coder.encodeString(m_strLogin));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Application-Name",Base64Coder.encodeString(Constants.VER_INFO));
    }

}
