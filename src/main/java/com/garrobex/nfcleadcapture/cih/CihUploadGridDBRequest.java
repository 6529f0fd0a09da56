/*
 * Uploads the grid database as a zip to the same CIH endpoint, reusing the parent's request and
 * listener wiring with code 7. The parent constructor calls the overridden setHttpHeaders to set
 * the method name, Base64 credentials, file size and device headers. This constructor then adds
 * the Base64 roster name, the sequence number and the version. The reply is parsed differently
 * from the parent: the server's "Success" is mapped to "OK", so the parent's callback reports
 * success.
 */
package com.garrobex.nfcleadcapture.cih;

import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.Base64Coder;
import com.garrobex.nfcleadcapture.utils.XMLRPCParser;

//For uploading the grid database
public class CihUploadGridDBRequest extends CihUploadFileRequest {
    private String m_strRoster = new String("");
    protected int cihSequenceNumber;
    private String version;
    public CihUploadGridDBRequest(String strLogin,String strPassword,String strFile,String strRoster,CihResponseListener listener,int cihSequenceNumber, String version) {
        super(strLogin,strPassword,strFile,listener);
        MainActivity.gLogger.putt("CihUploadGridDBRequest: %s\n", strFile);
        this.cihSequenceNumber = cihSequenceNumber;
        m_strRoster = strRoster;
        this.version = version;
        // These headers depend on constructor arguments that are not yet stored when the parent
        // calls setHttpHeaders, so they are set only after super returns.
        CustomBodyMultipartRequest.putHttpHeader("Isl-Filename",Base64Coder.encodeString(m_strRoster));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Sequence-Number", String.valueOf(cihSequenceNumber));
        CustomBodyMultipartRequest.putHttpHeader("Isl-Version", version);
    }

    /**
     * Runs from the parent constructor, where only m_File, m_strLogin and m_strPassword are
     * already set. Isl-Filesize is File.length(), which is 0 for a file that does not exist.
     */
    protected void setHttpHeaders() {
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
                if( xmlParser.getParamType(0).equalsIgnoreCase("array")) {
                    int iArraySize = xmlParser.getParamArraySize(0);
                    MainActivity.gLogger.putt("array size %d\n",iArraySize);
                    // Here the status is element 1 of the array, not element 0 as in the parent;
                    // for example, an array ["x", "Success"] becomes "OK".
                    strCihMessage = xmlParser.getParamArrayValue(0, 1);
                    MainActivity.gLogger.putt("param 1: %s\n", strCihMessage);
                    if (strCihMessage.contentEquals("Success")) {
                        strCihMessage = "OK";
                    }
                } else {
                    // Non-array replies use the same param choice as the parent, then also map
                    // "Success" to "OK". Any other text, such as an error message, is passed
                    // through unchanged and reported as failure.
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
