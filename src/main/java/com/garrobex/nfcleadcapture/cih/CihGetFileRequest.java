/*
 * Downloads one file from the CIH server as raw bytes and writes it to the roster folder. The name
 * comes from the Content-Disposition header, or is a ".tmp" name when a changes database is
 * fetched. A downloaded changes database is then merged into the existing roster file and the
 * temporary copy deleted. The listener receives "OK" or an error text under request code 3. If
 * saving throws anything other than an IOException, the bytes are read as an XML-RPC text reply
 * instead.
 */
package com.garrobex.nfcleadcapture.cih;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garrobex.nfcleadcapture.Constants;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.utils.FileManager;
import com.garrobex.nfcleadcapture.utils.XMLRPCParser;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

// download file
public class CihGetFileRequest extends CihBasicRequest {
    String isl_filename;
    String strDBFilename;
    /**
     * Full download unless the ISL file says it carries changes.
     */
    int isl_changesDB = FULL_DB;
    public static final int FULL_DB = 0;
    public static final int CHANGES_DB = 1;
    
	public CihGetFileRequest() {}
	
	public CihGetFileRequest(String strLogin, String strPassword, ISLFile islFile, CihResponseListener listener) {
		// Only change downloads set the two names. For example, "roster.sql" gives isl_filename
		// "roster.sql" and strDBFilename "roster.sql.tmp". For a full database strDBFilename stays
		// null and the header name is used.
		if(islFile.getChanges() == CHANGES_DB) { // downloading changes database
			isl_changesDB = CHANGES_DB;
        	strDBFilename = isl_filename = islFile.getFilename();
        	strDBFilename += ".tmp";
		}    	
		String strXML = CihTemplates.getFileRequest(strLogin, strPassword, islFile);
		
		m_Listener = listener;
		
		m_StreamRequest = new CustomBodyByteArrayRequest("https://datahub.example/upload_scanlist.php", strXML, new Response.Listener<byte[]>() {

			@Override
			public void onResponse(byte[] response) {
				
				String strCihResponse = parseCihResponse(response);
				
				// Request code 3 tells the listener which request answered; it succeeds only if
				// the result equals "OK", ignoring case.
				m_Listener.onResponse(
										3, 
										strCihResponse.equalsIgnoreCase("OK") ? true : false, 
										strCihResponse);
			}
			
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				MainActivity.gLogger.putt("error from CIH: %s\n", error.getLocalizedMessage());

				m_Listener.onErrorResponse(3, error.getLocalizedMessage());
			}

		}, null);
		
	}
	
	// ****************************************************************************
	// parse CIH response
	// ****************************************************************************
	@Override
	protected String parseCihResponse(String strMessage) {
		// Stays "" when the reply has no parameters.
		String strCihMessage = "";
		
		MainActivity.gLogger.putt("CihGetFileRequest.parseCihResponse\n");
		MainActivity.gLogger.putt("XML response from CIH:\n%s\n", strMessage);
		XMLRPCParser xmlParser = XMLRPCParser.parse(strMessage);
		int iParams = xmlParser.getParamsNum();
		for(int i = 0; i < iParams; ++i) {
			MainActivity.gLogger.putt("param%d: %s\n", i, xmlParser.getParamType(i));
		}
		
		if(iParams > 0) {
			// An array reply yields its first element, and any other reply yields parameter 0.
			// Both are cast to String, which throws if the value is not a string.
			if(xmlParser.getParamType(0).equalsIgnoreCase("array")) {
				int iArraySize = xmlParser.getParamArraySize(0);
				MainActivity.gLogger.putt("array size %d\n", iArraySize);
				strCihMessage = (String)xmlParser.getParamArrayValue(0, 0);
				if(strCihMessage.contentEquals("OK")) {
					
				}
				
			} else {
				strCihMessage = (String)xmlParser.getParamValue(0);
				if(strCihMessage.contentEquals("OK")) {
					
				}				
			}
		}
		
		return strCihMessage;
	}

	// ****************************************************************************
	// parse CIH response
	// ****************************************************************************
	@Override
	protected String parseCihResponse(byte[] baData) {
		MainActivity.gLogger.putt("CihGetFileRequest.parseCihResponse\n");
		String strResult = "";		
		// download the file
		
		InputStream input = null;
		OutputStream output = null;
		File file = null;
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {

			// Null data leaves the result "", so the listener is told the request failed.
			if(baData != null) {
				try {
					// getFile throws a non-IO exception if the header is missing or has no '='.
					// That lands in the outer catch, not the IOException handler.
					file = getFile(); 
					MainActivity.gLogger.putt("downloading file: %s\n", file.getName());
					long lenghtOfFile = baData.length;
					MainActivity.gLogger.putt("length: %d\n", lenghtOfFile);

					input = new ByteArrayInputStream(baData);
					map.put("resume_path", file.toString());

					// Output stream to write file
					output = new BufferedOutputStream(new FileOutputStream(file));

					// Copies in 1024-byte chunks.
					byte data[] = new byte[1024];

					long total = 0;

					int count;
					while ((count = input.read(data)) != -1) {
						total += count;

						// writing data to file
						output.write(data, 0, count);
					}
					
					MainActivity.gLogger.putt("downloaded %d\n", total);
					
					output.flush();

					output.close();
					input.close();

					// The output is flushed and closed before merging so the merge reads the
					// complete file.
					strResult = mergeDB(file) ? "OK" : "Can't merge changes database";
				} catch (IOException e) {
					e.printStackTrace();
					if (output != null) {
						try {
							output.close();
						} catch (IOException ignored) {
						}
					}
					// Deletes the partial file so no truncated copy stays in the roster folder.
					if (file != null) {
						file.delete();
					}
					strResult = "Can't save file: " + e.getMessage();
				}
			} else {
				MainActivity.gLogger.putt("no data\n");
			}
		}
		catch (Exception e) {
			// Error Log
			MainActivity.gLogger.putt("Can't download file: %s\n", e.toString());
            MainActivity.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(e));
			
			// The body is decoded with the platform default charset and parsed as an XML-RPC
			// reply. Its text becomes the result.
			String strResponse = new String(baData);
			
			String strCihMessage = parseCihResponse(strResponse);
			if(strCihMessage != null) {
				strResult = strCihMessage;
			} else {
				strResult = "Can't download files from datahub.example";
			}
		}	
		
		return strResult;
	}
	
    /**
     * Returns false only when a downloaded changes database could not be merged.
     */
    protected boolean mergeDB(File file) {
		// if changes DB file is downloaded, merge it with database!!!
		if (isl_changesDB == CHANGES_DB
				&& strDBFilename.toLowerCase().endsWith(".sql.tmp")) {
			// Merges the temporary file into the roster file named isl_filename. Only a changes
			// download whose name ends in ".sql.tmp", ignoring case, is merged. On failure the
			// temporary file is kept and false returned.
			if (!FileManager.mergeChangesDatabases(Constants.ROSTER_PATH + "/"
					+ isl_filename, file.getPath())) {
				// ERROR - NOT MERGED!!!
				return false;
			} else {
				// REMOVE TEMPORARY changes DB file
				file.delete();
			}
		}    	
		// Full downloads and non-".sql" change files are never merged and count as success.
		return true;
    }
	
	// extract filename from response header
	protected File getFile() {
		String filename = null;
		// Reads the headers captured by the stream request. The header is parsed even when the
		// temporary name will replace it.
		String content = (String) m_StreamRequest.responseHeaders
				.get("Content-Disposition");
		// GET FILENAME FROM HEADER
		StringTokenizer st = new StringTokenizer(content, "=");
		String[] arrTag = new String[st.countTokens()];
		int iToken = 0;
		while (st.hasMoreTokens()) {
			arrTag[iToken++] = st.nextToken();
		}
		// Takes the token after the first '='. For example, attachment; filename="roster.sql"
		// splits into "attachment; filename" and "\"roster.sql\"", giving "\"roster.sql\"". A
		// header with no '=' throws ArrayIndexOutOfBoundsException here.
		filename = arrTag[1];
		
		if(strDBFilename != null)  {
			filename = strDBFilename; // downloading changes database
		}

		// Turns ':' into '.' and strips quotes and ';'. For example, "\"roster.sql\";" becomes
		// roster.sql.
		filename = filename.replace(":", ".").replace("\"", "")
				.replace(";", "");
		// keep only the last path component so the file stays inside the roster folder
		File file = new File(Constants.ROSTER_PATH, new File(filename).getName());
		return file;
	}	

}
