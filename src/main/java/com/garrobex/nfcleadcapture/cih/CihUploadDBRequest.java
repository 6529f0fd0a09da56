package com.garrobex.nfcleadcapture.cih;

// Uploads a roster database: the grid upload's headers under the database method
public class CihUploadDBRequest extends CihUploadGridDBRequest {

    public CihUploadDBRequest(String strLogin, String strPassword, String strFile, String strRoster,
            CihResponseListener listener, int cihSequenceNumber, String version) {
        super(strLogin, strPassword, strFile, strRoster, listener, cihSequenceNumber, version);
    }

    @Override
    protected void setHttpHeaders() {
        super.setHttpHeaders();
        CustomBodyMultipartRequest.putHttpHeader("Isl-Methodname", "iscanlist.uploadDatabase");
    }
}
