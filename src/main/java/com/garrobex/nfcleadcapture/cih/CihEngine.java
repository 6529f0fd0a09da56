/*
 * Single shared engine that owns one Volley RequestQueue and sends CIH requests. Each doCih method
 * prepares the queue, builds a request object, keeps it as the current request and enqueues its
 * string, stream or multipart form. After a file-list request answers, getIslFiles copies the list
 * out of that request. getNextIslFile and getFirstIslFile then drop files already on the device
 * and return the head, and removeIslFile drops the head once it has been handled. The current
 * request and file list are plain fields shared by every call.
 */
package com.garrobex.nfcleadcapture.cih;

import android.app.Activity;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.garrobex.nfcleadcapture.MainActivity;
import com.garrobex.nfcleadcapture.RosterEngine;

import java.util.List;

// This engine keeps and configures the connection to the cloud server
public class CihEngine {

	// singleton instance
	private static CihEngine instance;

	/**
	 * Created on the first prepareRequestQueue call and reused by every later request.
	 */
	private RequestQueue mRequestQueue = null;

	// current request
	private CihBasicRequest m_cihRequest = null;

	// list of available files
	private List<ISLFile> m_islFiles = null;

	/**
	 * The instance is built on first use and returned on every later call.
	 */
	public static final CihEngine getInstance() {
		if (instance == null) {
			instance = new CihEngine();
		}
		return instance;
	}

	// ****************************************************************************
	// Create and start the RequestQueue (without caching).
	// ****************************************************************************
	protected RequestQueue prepareRequestQueue(Activity activity) {

		// Instantiate the cache (1MB cap); it is not used by the queue
		new DiskBasedCache(activity.getCacheDir(), 1024 * 1024);
		
		// Set up the network to use HttpURLConnection as the HTTP client.
		Network network = new BasicNetwork(new HurlStack());
		// Create the request queue
		if(mRequestQueue == null) {
			// Only the first call builds the queue. It uses NoCache, so responses are never
			// cached.
			mRequestQueue = new RequestQueue(new NoCache(), network);
		}

		// Start the queue
		mRequestQueue.start();

		// Each doCih call passes through here, so the same queue receives every request.
		return mRequestQueue;
	}

	// ****************************************************************************
	// get names of available updates
	// ****************************************************************************
	public void doCihGetFilesList(Activity activity,
			CihResponseListener listener, String strLogin, String strPassword, String version) {

		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		// Replaces the current request; getRequest and getIslFiles then refer to this one.
		m_cihRequest = new CihGetFilesListRequest(strLogin, strPassword,
				listener, version);

		// Add the request to the RequestQueue.
		requestQueue.add(m_cihRequest.getRequest());
	}

	// ****************************************************************************
	// get settings
	// ****************************************************************************
	public void doCihGetSettings(Activity activity,
			CihResponseListener listener, String strLogin, String strPassword) {

		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		m_cihRequest = new CihGetSettingsRequest(strLogin, strPassword, listener);

		// Add the request to the RequestQueue.
		requestQueue.add(m_cihRequest.getRequest());
	}
	
	// ****************************************************************************
	// get file
	// ****************************************************************************
	public void doCihGetFile(Activity activity, CihResponseListener listener,
			String strLogin, String strPassword, ISLFile islFile) {
		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		m_cihRequest = new CihGetFileRequest(strLogin, strPassword, islFile,
				listener);

		// The file comes back as raw bytes, so the stream form of the request is queued.
		requestQueue.add(m_cihRequest.getStreamRequest());

	}

	// ****************************************************************************
	// send acknowledgement for a file
	// ****************************************************************************
	public void doCihSendAck(Activity activity, CihResponseListener listener,
			String strLogin, String strPassword, ISLFile islFile) {
		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		m_cihRequest = new CihSendAckRequest(strLogin, strPassword, islFile,
				listener);

		// Add the request to the RequestQueue.
		requestQueue.add(m_cihRequest.getRequest());
	}

	
	public void doCihGetImage(Activity activity, CihResponseListener listener,
			String strUrl) {
		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		// Needs only the image URL; no login or password is passed.
		m_cihRequest = new CihGetImageRequest(strUrl, listener);
		requestQueue.add(m_cihRequest.getStreamRequest());
	}
	
	public void doCihUploadSession(Activity activity, CihResponseListener listener,
			String strLogin, String strPassword, String strFile, String fileName, String sessionName, String version) {
		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		m_cihRequest = new CihUploadSessionRequest(strLogin, strPassword, strFile, fileName, sessionName, 
				listener, version);
		// Session uploads are sent as multipart requests; the DB, grid, ticket-grid and log
		// uploads below follow the same pattern.
		requestQueue.add(m_cihRequest.getMultipartRequest());
	}
	
	public void doCihUploadDB(Activity activity, CihResponseListener listener,
			String strLogin, String strPassword, String strFile, String strRoster, int cihSequenceNumber, String version) {
		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		m_cihRequest = new CihUploadDBRequest(strLogin, strPassword, strFile, strRoster,
				listener, cihSequenceNumber, version);
		requestQueue.add(m_cihRequest.getMultipartRequest());
	}
	
    public void doCihUploadGrid(Activity activity, CihResponseListener listener,
            String strLogin, String strPassword, String strFile, String strRoster, int cihSequenceNumber, String version) {
        // Instantiate the RequestQueue.
        RequestQueue requestQueue = prepareRequestQueue(activity);

        m_cihRequest = new CihUploadGridDBRequest(strLogin, strPassword, strFile, strRoster,
                listener, cihSequenceNumber, version);
        requestQueue.add(m_cihRequest.getMultipartRequest());
    }
	
    /**
     * Unlike the other uploads, this one takes no version argument.
     */
    public void doCihUploadTicketGrid(Activity activity, CihResponseListener listener,
            String strLogin, String strPassword, String strFile, String strRoster, int cihSequenceNumber) {
        // Instantiate the RequestQueue.
        RequestQueue requestQueue = prepareRequestQueue(activity);

        m_cihRequest = new CihUploadTicketGridDBRequest(strLogin, strPassword, strFile, strRoster,
                listener, cihSequenceNumber);
        requestQueue.add(m_cihRequest.getMultipartRequest());
    }
	
	public void doCihUploadLog(Activity activity, CihResponseListener listener,
			String strLogin, String strPassword, String strFile) {
		// Instantiate the RequestQueue.
		RequestQueue requestQueue = prepareRequestQueue(activity);

		m_cihRequest = new CihUploadLogRequest(strLogin, strPassword, strFile, 
				listener);
		requestQueue.add(m_cihRequest.getMultipartRequest());
	}	


	// return actual request
	public CihBasicRequest getRequest() {
		return m_cihRequest;
	}
	
	public void getIslFiles() {
		// Throws ClassCastException unless the current request is a file-list request, so call it
		// after doCihGetFilesList answers and before any other doCih call replaces the current
		// request.
		m_islFiles = ((CihGetFilesListRequest)m_cihRequest).getIslFiles();
	}

	/**
	 * Checks the head with RosterEngine.isFileNew and returns it without removing it; a file
	 * already on the device is removed and the next one checked. For example, [A (present), B
	 * (new)] removes A and returns B, leaving [B]. Repeated calls return B until removeIslFile
	 * drops it. A null or empty list gives null.
	 */
	public ISLFile getNextIslFile() {
		// return first new file from list, dropping files already present on device
		
		boolean bDone = false;
		MainActivity.gLogger.putt("getNextIslFile\n");
		ISLFile islFile;
		do {
			if (m_islFiles != null && m_islFiles.size() > 0) {
				islFile = m_islFiles.get(0);
				if(RosterEngine.isFileNew(islFile)) {
					return islFile;
				} else {
					MainActivity.gLogger.putt("file is present on device. remove it from list\n");
					m_islFiles.remove(0);
				}									
			} else {
				bDone = true;
			}
		} while (!bDone);
		
		MainActivity.gLogger.putt("no new files\n");
		return null;
	}

	/**
	 * Returns the engine's own list, so changes made through it affect the getters below.
	 */
	public List<ISLFile> returnIslFiles() {
		return m_islFiles;
	}

	/**
	 * Same walk as getNextIslFile, but it does not log each removed file.
	 */
	public ISLFile getFirstIslFile() {
		boolean bDone = false;
		MainActivity.gLogger.putt("getFirstIslFile\n");
		ISLFile islFile;
		do {
			if (m_islFiles != null && m_islFiles.size() > 0) {
				islFile = m_islFiles.get(0);
				if(RosterEngine.isFileNew(islFile)) {
					return islFile;
				} else {
					m_islFiles.remove(0);
				}									
			} else {
				bDone = true;
			}
		} while (!bDone);
		
		MainActivity.gLogger.putt("no new files\n");
		return null;
	}

	// remove apleady downloaded file from list
	public void removeIslFile() {
		// Drops the head of the list; does nothing when the list is null or empty.
		if(m_islFiles != null && m_islFiles.size() > 0) {
            MainActivity.gLogger.putt("remove Isl File\n");
			m_islFiles.remove(0);
		}
	}
}
