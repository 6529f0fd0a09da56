/*
 * Decides whether a data string is accepted and keeps, per string, the time it was last accepted.
 * A string seen for the first time is accepted and recorded. A repeat is rejected unless
 * filterMode is 2, timeoutSeconds is not -1 and at least the timeout has elapsed; in that case it
 * is accepted and its time refreshed. Rejections never change the stored time. reset and
 * clearEntries forget every string, and removeKey forgets one.
 */
package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DuplicateScanFilter {

	/**
	 * Only mode 2 changes behaviour here. A timeout of -1 rejects repeats even in mode 2.
	 */
	int filterMode = 0;
	int timeoutSeconds = 60;

	private HashMap<String, Long> lastSeenTimes = new HashMap<String, Long>();

	public void setFilterMode(int filterMode) {
		this.filterMode = filterMode;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public boolean isDataAccepted(String data) {
		boolean bResult = false;
		long secondsPassed = 0;
        boolean duplicateFlag = false;

		long now = Calendar.getInstance().getTimeInMillis();
		Long lastTime = getLastSeenTime(data);
		if (lastTime != null) {
            duplicateFlag = true;
        }

		if (duplicateFlag) {
			// Only mode 2 with a timeout lets a duplicate through once the timeout has passed
			if ((filterMode != 2) || (timeoutSeconds == -1))
				duplicateFlag = true;
			else {
				// This holds a millisecond cutoff, now minus the timeout. For example, with a 60 s
				// timeout and last time T: now=T+30000 gives cutoff T-30000 < T and is rejected,
				// while now=T+60000 gives cutoff T and is accepted.
				secondsPassed = now - timeoutSeconds * 1000;
				if (secondsPassed < lastTime)
					duplicateFlag = true;
				else {
					SdmHandler.gLogger.putt("old data received long time ago\n");
					bResult = true;
					updateKeyTime(data, now);
				}
			}
		}

		if (!duplicateFlag) {
			bResult = true;
			insertKey(data, now);
		}

		return bResult;
	}

	public void reset() {
		clearEntries();
	}

	public void clearEntries() {
		lastSeenTimes.clear();
	}

	/**
	 * The entry scan with contentEquals finds the same key that a map lookup would. A null data
	 * string throws NullPointerException.
	 */
	protected Long getLastSeenTime(String data) {

		SdmHandler.gLogger.putt("getFilterTime\n");

		Long lastSeen = null;

		for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet()) {
			if (data.contentEquals(entry.getKey())) {
				Date gmtDate = new Date(entry.getValue().longValue());
				SdmHandler.gLogger.putt("this key is detected in map at: %s\n", gmtDate.toString());
				lastSeen = entry.getValue();
				break;
			}
		}

		return lastSeen;
	}

	protected void insertKey(String data, long now) {
		SdmHandler.gLogger.putt("insertData\n");
		lastSeenTimes.put(data, Long.valueOf(now));
		SdmHandler.gLogger.putt("key is inserted\n");
	}

	protected void updateKeyTime(String data, long now)
	{
		SdmHandler.gLogger.putt("updateFilterTime\n");
		for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet())
			if (data.contentEquals(entry.getKey()))
			{
				SdmHandler.gLogger.putt("this key is detected. need to remove it\n");
				// The break right after remove ends the iteration before the modified map could
				// raise ConcurrentModificationException.
				lastSeenTimes.remove(entry.getKey());
				SdmHandler.gLogger.putt("key removed\n");
				break;
			}
		lastSeenTimes.put(data, Long.valueOf(now));
		SdmHandler.gLogger.putt("key is updated\n");
	}

	public void removeKey(String data) {

		SdmHandler.gLogger.putt("remove key: %s\n", data);
		for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet())
			if (data.contentEquals(entry.getKey())) {
				SdmHandler.gLogger.putt("this key is detected. need to remove it\n");
				lastSeenTimes.remove(entry.getKey());
				SdmHandler.gLogger.putt("key removed\n");
				break;
			}
	}
}
