/*
 * Uploads a session database file to CIH, using the parent's code-7 callbacks and its "OK"
 * parsing. setHttpHeaders, run from the parent constructor, sends the method name, Base64
 * credentials, size and application name. The constructor then adds the roster and session name
 * and, when a version is given, the version headers.
 */
package com.garrobex.nfcleadcapture.cih;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.utils.Base64Coder;

public class CihUploadSessionRequest extends CihUploadFileRequest {
    private String m_strRoster = new String("");
    private String m_strSessionName = new String("");

    public CihUploadSessionRequest(String strLogin, String strPassword, String strFile, String roster, String sessionName,
                                   CihResponseListener listener, String cihVersion) {

        super(strLogin, strPassword, strFile, listener);
        m_strLogin = strLogin;
        m_strPassword = strPassword;
        m_strRoster = roster;
        m_strSessionName = sessionName;
        // The roster is Base64-encoded, but the session name is sent as given.
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filename", Base64Coder.encodeString(m_strRoster));
        CustomBodyMultipartRequest.putHttpHeader("Cih-Attendee-Session-Name", m_strSessionName);
        // With a null cihVersion no version headers are sent; "2.1" in any letter case also adds
        // Cih-Database-Type.
        if(cihVersion != null) {
            CustomBodyMultipartRequest.putHttpHeader("Cih-Version", cihVersion);
            if (cihVersion.equalsIgnoreCase("2.1")) {
                CustomBodyMultipartRequest.putHttpHeader("Cih-Database-Type", Base64Coder.encodeString("custom")); //only send this for 2.1
            }
        }
    }

    protected void setHttpHeaders() {
        CustomBodyMultipartRequest.putHttpHeader("Isl-Methodname", "iscanlist.uploadDatabase");
        CustomBodyMultipartRequest.putHttpHeader("Isl-Login",Base64Coder.encodeString(m_strLogin));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Password",Base64Coder.encodeString(m_strPassword));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filesize",String.valueOf(m_File.length()));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Application-Name",Base64Coder.encodeString(Constants.VER_INFO));
    }

}
