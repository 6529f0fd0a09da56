package com.garrobex.nfcleadcapture.cih;

// Results of CIH requests; iCmd is the request code (1 settings, 2 files list, 3 file, 4 ACK, 5 image, 7 upload, 8 log)
public interface CihResponseListener {
	void onResponse(int iCmd, boolean bResult, String strCihMessage);
	void onErrorResponse(int iCmd, String strErrorMessage);
}
