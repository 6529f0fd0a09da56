/*
 * Sends a file to the CIH upload endpoint as a multipart request and turns the XML-RPC reply into
 * a status string for a CihResponseListener. The constructor stores the file and credentials,
 * calls the overridable setHttpHeaders hook, then builds the request. Its success callback runs
 * parseCihResponse and reports code 7, with success true only when the parsed text equals "OK"
 * ignoring case; transport errors go to onErrorResponse with the same code. Subclasses change the
 * headers and the parsing to fit each kind of upload.
 */
package com.garrobex.nfcleadcapture.cih;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.XMLRPCParser;

import java.io.File;

//For uploading a file to CIH
public class CihUploadFileRequest extends CihBasicRequest{
    protected final File m_File;
    protected String m_strLogin;
    protected String m_strPassword;

    /**
     * m_File, login and password are assigned before setHttpHeaders runs because subclass
     * overrides read them. A subclass's own fields are not yet initialized at that point, so
     * subclasses put argument-dependent headers after super returns.
     */
    public CihUploadFileRequest(String strLogin,String strPassword,String strFile,CihResponseListener listener) {
        MainActivity.gLogger.putt("CihUploadFileRequest\n");
        m_File = new File(strFile);
        m_strLogin = strLogin;
        m_strPassword = strPassword;
        m_Listener = listener;
        setHttpHeaders();
        MainActivity.gLogger.putt("after setup headers\n");
        m_MultipartRequest = new CustomBodyMultipartRequest<String>("https://uploads.example/upload_scanlist.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String strCihResponse = parseCihResponse(response);
                        // For example, a reply that parses to "ok" reports (7, true, "ok"), while
                        // a null body gives "No data from CIH" and reports (7, false, "No data
                        // from CIH").
                        m_Listener.onResponse(7,strCihResponse.equalsIgnoreCase("OK"),strCihResponse);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MainActivity.gLogger.putt("error from CIH: %s\n",error.getLocalizedMessage());
                        m_Listener.onErrorResponse(7,error.getLocalizedMessage());
                    }
                },m_File);
    }

    /**
     * Does nothing here, so a plain CihUploadFileRequest adds no headers of its own; subclasses
     * override it and it is invoked from this constructor.
     */
    protected void setHttpHeaders() {
        return;
    }

    @Override
    protected String parseCihResponse(byte[] baData) {
        return null;
    }

    @Override
    protected String parseCihResponse(String strMessage) {
        MainActivity.gLogger.putt("CihUploadFileRequest.parseCihResponse\n");
        MainActivity.gLogger.putt("XML response from CIH:\n%s\n",strMessage);
        // Stays empty when the reply has no params, which the callback then reports as failure.
        String strCihMessage = "";
        if( strMessage == null ) {
            strCihMessage = "No data from CIH";
        } else {
            XMLRPCParser xmlParser = XMLRPCParser.parse(strMessage);
            int iParams= xmlParser.getParamsNum();
            for( int i=0;i<iParams;i++ ) {
                MainActivity.gLogger.putt("param%d: %s\n",i,xmlParser.getParamType(i));
            }
            // With an array as the first param, element 0 is the status. Otherwise the second
            // param is used when there are two or more, else the first; for example, params (int,
            // "OK") yield "OK".
            if (iParams > 0) {
                if( xmlParser.getParamType(0).equalsIgnoreCase("array")) {
                    int iArraySize = xmlParser.getParamArraySize(0);
                    MainActivity.gLogger.putt("array size %d\n",iArraySize);
                    strCihMessage = xmlParser.getParamArrayValue(0, 0);

                    if (strCihMessage.contentEquals("OK")) {

                    }
                } else {
                    if( xmlParser.getParamsNum() > 1 ) {
                        strCihMessage = (String) xmlParser.getParamValue(1);
                    } else {
                        strCihMessage = (String) xmlParser.getParamValue(0);
                    }
                    if (strCihMessage.contentEquals("OK")) {
                    }
                }
            }

        }
        return strCihMessage;
    }


}
