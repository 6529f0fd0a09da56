/*
 * Uploads a ticket grid database as a zip with the same headers and reply parsing as the grid
 * database upload, but with Isl-Version fixed to "1.0" and no version argument. The parent
 * constructor sets the common headers through the overridden setHttpHeaders and builds the request
 * that reports code 7. This constructor then adds the Base64 roster name and the sequence number.
 * parseCihResponse maps the server's "Success" to "OK", so the parent's callback treats it as
 * success.
 */
package com.garrobex.nfcleadcapture.cih;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.Base64Coder;
import com.garrobex.nfcleadcapture.utils.XMLRPCParser;

public class CihUploadTicketGridDBRequest extends CihUploadFileRequest {
    private String m_strRoster = new String("");
    protected int cihSequenceNumber;
    private String version;
    public CihUploadTicketGridDBRequest(String strLogin, String strPassword, String strFile, String strRoster,
                                         CihResponseListener listener, int cihSequenceNumber) {
        super(strLogin,strPassword,strFile,listener);
        MainActivity.gLogger.putt("CihUploadGridDBRequest: %s\n", strFile);
        this.cihSequenceNumber = cihSequenceNumber;
        m_strRoster = strRoster;
        version = version;
        // Set after super because the roster and sequence arguments are not stored yet when the
        // parent calls setHttpHeaders.
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filename",Base64Coder.encodeString(m_strRoster));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Sequence-Number", String.valueOf(cihSequenceNumber));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Version", "1.0");
    }

    /**
     * Runs during the parent constructor, so it may read only m_File, m_strLogin and
     * m_strPassword; a missing file gives an Isl-Filesize of 0.
     */
    protected void setHttpHeaders() {
        CustomBodyMultipartRequest.putHttpHeader("Content-Type", "application/zip");
        CustomBodyMultipartRequest.putHttpHeader("Content-Type", "application/zip");
        CustomBodyMultipartRequest.putHttpHeader("Isl-Methodname", "iscanlist.uploadGridDatabase");
        CustomBodyMultipartRequest.putHttpHeader("Isl-Login",Base64Coder.encodeString(m_strLogin));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Password",Base64Coder.encodeString(m_strPassword));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filesize",String.valueOf(m_File.length()));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Scanner-SN","");
        CustomBodyMultipartRequest.putHttpHeader("Isl-Device-ID",Constants.DEVICE_ID);
        CustomBodyMultipartRequest.putHttpHeader("Cih-Grid-Row-Id-Column", "N");
    }

    @Override
    protected String parseCihResponse(String strMessage) {
        MainActivity.gLogger.putt("CihUploadGridDBRequest.parseCihResponse\n");
        MainActivity.gLogger.putt("XML response from CIH:\n%s\n",strMessage);
        String strCihMessage = "";
        if( strMessage == null ) {
            strCihMessage = "No data from CIH";
        } else {
            XMLRPCParser xmlParser = XMLRPCParser.parse(strMessage);
            int iParams= xmlParser.getParamsNum();
            for( int i=0;i<iParams;i++ ) {
                MainActivity.gLogger.putt("param%d: %s\n",i,xmlParser.getParamType(i));
            }
            if (iParams > 0) {
                // For an array reply the status is element 1. For example, an array whose second
                // element is "Success" returns "OK", while any other second element is returned
                // unchanged and reported as failure.
                if( xmlParser.getParamType(0).equalsIgnoreCase("array")) {
                    int iArraySize = xmlParser.getParamArraySize(0);
                    MainActivity.gLogger.putt("array size %d\n",iArraySize);
                    strCihMessage = xmlParser.getParamArrayValue(0, 1);
                    MainActivity.gLogger.putt("param 1: %s\n", strCihMessage);
                    if (strCihMessage.contentEquals("Success")) {
                        strCihMessage = "OK";
                    }
                } else {
                    // Non-array replies take the second param when there are at least two, else
                    // the first; a null message instead yields "No data from CIH".
                    if( xmlParser.getParamsNum() > 1 ) {
                        strCihMessage = (String) xmlParser.getParamValue(1);
                    } else {
                        strCihMessage = (String) xmlParser.getParamValue(0);
                    }
                    if (strCihMessage.contentEquals("Success")) {
                        strCihMessage = "OK";
                    }
                }
            }

        }
        return strCihMessage;
    }
}
