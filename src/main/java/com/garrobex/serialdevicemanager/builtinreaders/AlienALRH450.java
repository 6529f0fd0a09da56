/*
 * Wraps an Alien RFID reader opened through RFID.open and posts every EPC it reads under type code
 * 4. A trigger scan first stops any running inventory and then does one blocking read. Continuous
 * mode starts an inventory whose callback hands each tag to addTag. Power only keeps a stored
 * value, while region, temperature, firmware, writing and wake-up are stubs that return fixed
 * values or just log.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;

import com.alien.rfid.RFID;
import com.alien.rfid.RFIDCallback;
import com.alien.rfid.RFIDInfo;
import com.alien.rfid.RFIDReader;
import com.alien.rfid.RFIDResult;
import com.alien.rfid.ReaderException;
import com.alien.rfid.Tag;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class AlienALRH450 extends BuiltInReader {

	private RFIDReader reader = null;


	AlienALRH450(Context context) {
		super(context);
	}

	@Override
	protected void initReader() {

		try {
			reader = RFID.open();
			// The hardware, firmware and module ID reads serve as a presence check, and each value
			// is logged.
			String hv = reader.getInfo(RFIDInfo.HARDWARE_VER);
			 SdmHandler.gLogger.putt(
					 "++++++ AlienALRH450 rfidHardwareVersion %s ++++++\n", hv);
			 
			 String fv = reader.getInfo(RFIDInfo.FIRMWARE_VER);
			 SdmHandler.gLogger.putt(
					 "++++++ AlienALRH450 rfidFirmwareVersion %s ++++++\n", fv);
			 
			 String moduleId = reader.getInfo(RFIDInfo.MODULE_ID);
			 SdmHandler.gLogger.putt(
					 "++++++ AlienALRH450 rfidModuleId %s ++++++\n", moduleId);
			 
			// If any of the three info strings is null, the reader is closed and cleared, so
			// isReaderPresent reports false.
			if (hv == null || fv == null || moduleId == null) {
				reader.close();
				reader = null;

			 SdmHandler.gLogger.putt(
					 "++++++ AlienALRH450 reader manager set NULL ++++++\n");
			
			}
			 SdmHandler.gLogger.putt(
					 "++++++ AlienALRH450 reader manager NOT NULL ++++++\n");
			 
			 bBuiltItReady = true;
		} catch (ReaderException e) {

			 SdmHandler.gLogger.putt(
					 "++++++ AlienALRH450 reader manager NULL ++++++\n");
			
		}

	}

	@Override
	protected void startTriggerScan() {
		SdmHandler.gLogger.putt(" AlienALRH450  startTriggerScan\n");
		triggerScan();
	}

	@Override
	protected void startConstantTriggerScan() {
		SdmHandler.gLogger.putt(" AlienALRH450  startConstantTriggerScan\n");
		startConstantScan();
	}

	@Override
	protected void stopTriggerScan() {
		SdmHandler.gLogger.putt(" AlienALRH450  stopTriggerScan\n");
		stopConstantScan();

	}

	@Override
	protected int getPower() {
		// Returns the last value stored by setPower; the reader itself is not queried.
		SdmHandler.gLogger.putt(" AlienALRH450  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
		return power;
	}

	@Override
	protected void setPower(int p) {
		power = p;
		SdmHandler.gLogger.putt(" AlienALRH450  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");

	}

	@Override
	protected boolean isReaderPresent() {

		return reader != null;
	}

	@Override
	protected int getType() {
		// Same type code 4 that addTag passes to postScanData.
		return 4;
	}

	@Override
	protected boolean setRegion(String region) {
		return false;
	}

	@Override
	protected String getRegion() {
		return null;
	}

	@Override
	protected String getTemperature() {
		return null;
	}

	@Override
	protected String getFirmwareVersion() {
		return null;
	}

	@Override
	protected int getTriggerScanKeyCode() {
		int resultCode = triggerScanKeyCode;

		return resultCode;
	}

	@Override
	protected void setTriggerScanKeyCode(int triggerScanKeyCode) {
		this.triggerScanKeyCode = triggerScanKeyCode;

	}

	@Override
	protected void setConstantRead(boolean key) {

	}

	@Override
	protected void CModeCommand(boolean key) {
		SdmHandler.gLogger.putt(
				"AlienALRH450 [bBuiltItReady:%B] CModeCommand: %B\n",bBuiltItReady, key);
		if (key) {
			startConstantScan();
		} else {
			stopConstantScan();
		}
	}

	@Override
	protected void setWakeUp(boolean key) {
		SdmHandler.gLogger.putt(
				"AlienALRH450. setWakeUp not implemented\n");
	}

	@Override
	protected void writeEPCTagData(byte[] tagIDData, byte[] data) {
		SdmHandler.gLogger.putt(
				"AlienALRH450. writeEPCTagData not implemented\n");
	}
	
	@Override
	protected void releaseReaderResource() {
		if (reader != null) 
			reader.close();
		 // Cleared even when it was already null, so isReaderPresent is false after release.
		 reader = null;

	}

	private void triggerScan() {
		SdmHandler.gLogger.putt(" AlienALRH450  triggerScan\n");
		
		// Any running inventory is stopped before the single read.
		stopConstantScan();
		try {
			SdmHandler.gLogger.putt(" AlienALRH450  triggerScan2\n");

			// Only a successful result is posted, its data cast to Tag; a ReaderException is
			// logged and nothing is posted.
			RFIDResult result = reader.read();
			if (result.isSuccess()) {
				 
				addTag((Tag) result.getData());
			}

		} catch (ReaderException e) {
			SdmHandler.gLogger.putt(
					" AlienALRH450  triggerScan read exception %s\n", e.getMessage());
		}

	}

	private void startConstantScan() {
		SdmHandler.gLogger.putt(" AlienALRH450  startConstantScan\n");
		// The isRunning check stops a second inventory from starting; afterwards each tag the
		// callback reports goes to addTag.
		if (reader != null && !reader.isRunning()) {
			try {
				SdmHandler.gLogger.putt(" AlienALRH450  startConstantScan2\n");
				reader.inventory(new RFIDCallback() {
					@Override
					public void onTagRead(Tag tag) {

						addTag(tag);
					}
				});
			} catch (ReaderException e) {
				SdmHandler.gLogger.putt(
						" AlienALRH450  startConstantScan invetory exception %s\n", e.getMessage());
			}
		}

	}

	private void stopConstantScan() {
		SdmHandler.gLogger.putt(" AlienALRH450  stopConstantScan\n");
		
		// stop is called only while an inventory is running, so calling this when idle is
		// harmless.
		if (reader != null && reader.isRunning()) {
			try {
				SdmHandler.gLogger.putt(" AlienALRH450  stopConstantScan2\n");
				reader.stop();
			} catch (ReaderException e) {
				SdmHandler.gLogger.putt(
						" AlienALRH450  stopConstantScan stop exception %s\n", e.getMessage());

			}
		}

	}

	/**
	 * Synchronized on this reader, so tags from the inventory callback and from trigger reads are
	 * posted one at a time. Tags with a null or empty EPC are ignored.
	 */
	public synchronized void addTag(Tag tag) {
		SdmHandler.gLogger.putt(
				" AlienALRH450  addTag\n");
		if (tag.getEPC() != null && !tag.getEPC().isEmpty()) {
			String uhfTag = tag.getEPC();

			if (uhfTag != null) {
				postScanData(4, uhfTag);
				
			}

		}

	}

}
