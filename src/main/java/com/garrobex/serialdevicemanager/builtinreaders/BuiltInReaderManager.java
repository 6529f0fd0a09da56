/*
 * Picks which built-in readers to create by matching Build.MODEL against each reader's model-name
 * substring, keeping them in a fixed seven-slot list with null for absent ones. It runs initReader
 * on the matched readers and then records which slots report a present reader. Each public method
 * takes an index into that compact table of present readers, resolves it to a list slot and
 * forwards to the reader, doing nothing or returning a default when the slot is null. The
 * no-argument scan methods loop over every present reader, while the other no-argument variants
 * act only on the first. Presence is checked after init because RS30 only reports itself present
 * once initReader has succeeded.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.ArrayList;

//This class handles the built in readers.
//Its functions check which readers are present and dispatch to the appropriate function of that reader.

public class BuiltInReaderManager {
	/**
	 * Fixed slots 0 to 6 hold RS30, T41, XC1003, Alien, SEUIC, A9UHF and TC75; a slot holds null
	 * when the model does not match.
	 */
	ArrayList<BuiltInReader> list;
	/**
	 * Number of valid entries at the front of IndexActiveReader, set once at construction.
	 */
	int CountReaders = 0;
	/**
	 * Maps a present-reader index to a list slot; entries at or past CountReaders stay 0 and so
	 * resolve to slot 0.
	 */
	int [] IndexActiveReader;
	
	public BuiltInReaderManager(Context context) {
		list = new ArrayList<BuiltInReader>();
        
        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_RS30_NAME)) {
            list.add(0, new RS30(context));
        } else {
            list.add(0, null);
        }

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_T41_NAME)) {
            list.add(1, new T41Reader(context));
        } else {
            list.add(1, null);
        }

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_XC1003_NAME)) {
            list.add(2, new XC1003Reader(context));
        } else {
            list.add(2, null);
        }

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_ALIEN_NAME)) {
            list.add(3, new AlienALRH450(context));
        } else {
            list.add(3, null);
        }

        // One model check fills both slots 4 and 5 because both readers share the same model
        // string.
        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_SEUIC_NAME)) {
            list.add(4, new SEUICScanner(context));
            list.add(5, new A9UHFReader(context));
        } else {
            list.add(4, null);
            list.add(5, null);
        }

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_TC75_NAME)) {
            list.add(6, new TC75Reader(context));
        }
        else {
            list.add(6, null);
        }

        // Sized to the list, seven entries, enough for every slot to be present.
        IndexActiveReader = new int[list.size()];
        
        // Init runs only after all seven slots exist and repeats the same model checks, so
        // list.get never returns null here.
        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_RS30_NAME))
            list.get(0).initReader();

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_T41_NAME))
            list.get(1).initReader();

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_XC1003_NAME))
            list.get(2).initReader();

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_ALIEN_NAME))
            list.get(3).initReader();

        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_SEUIC_NAME)){
            list.get(4).initReader();
            list.get(5).initReader();
        }
        if (android.os.Build.MODEL.contains(BuiltInReader.BUILTIN_TC75_NAME)){
            list.get(6).initReader();
        }

         // Builds the compact table in slot order. Example: if only slots 4 and 5 report present,
         // IndexActiveReader starts {4, 5} and CountReaders is 2, so index 1 reaches the A9UHF
         // reader.
         CountReaders = 0;
        for (int iCountReader = 0; iCountReader < list.size(); iCountReader++) {
            BuiltInReader reader = list.get(iCountReader);
            if (reader != null && reader.isReaderPresent()) {
                SdmHandler.gLogger.putt("BuiltInReaderManager.IndexActiveReader[%d]=%d\n", CountReaders, iCountReader);
                IndexActiveReader[CountReaders] = iCountReader;
                CountReaders++;
            }
        }
	}

    /**
     * An idxReader at or past CountReaders resolves to slot 0, so with no present reader this
     * returns BUILTIN_NONE when slot 0 is null; an index of seven or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getBuiltInReaderType(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		int readerType = BuiltInReader.BUILTIN_NONE;
		if(reader != null) readerType = reader.getType();
		return readerType;
	}
	public int getBuiltInReaderType(){
		return getBuiltInReaderType(0);
	}
	
	/**
	 * Unlike CountReaders, this recounts on each call and so reflects presence now; an RS30 after
	 * releaseReaderResource no longer counts.
	 */
	public int CountBuildInReaderPresent()
	{
		int iCountBuiltIn = 0;
		for (int iCountReader = 0;  iCountReader < list.size(); iCountReader ++)
		{
			BuiltInReader reader = list.get(iCountReader);
			if (reader != null && reader.isReaderPresent()) iCountBuiltIn++;
		}
		return iCountBuiltIn;
	}
	
	/**
	 * Only this forwarder logs a null slot; the other forwarders skip it silently.
	 */
	public void startTriggerScan(int idxReader){
		
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		if(reader != null) 
			reader.startTriggerScan();
		else
			SdmHandler.gLogger.putt("BuiltInReaderManager.startTriggerScan[%d (%d)]. reader = null\n", idxReader, IndexActiveReader[idxReader]);
	}
    /**
     * Starts every present reader in table order and does nothing when CountReaders is 0.
     */
    public void startTriggerScan(){
    	for(int iCountReaderActive = 0; iCountReaderActive < CountReaders; iCountReaderActive++)
    	{
    		startTriggerScan(iCountReaderActive);
    	}
	}

	public void startConstantTriggerScan(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
        if(reader != null) reader.startConstantTriggerScan();
	}
    public void startConstantTriggerScan(){
    	
    	for(int iCountReaderActive = 0; iCountReaderActive < CountReaders; iCountReaderActive++)
    	{
    		startConstantTriggerScan(iCountReaderActive);
    	}
    }

	public void stopTriggerScan(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
	    if(reader != null) reader.stopTriggerScan();
	}
	public void stopTriggerScan(){
		for(int iCountReaderActive = 0; iCountReaderActive < CountReaders; iCountReaderActive++)
    	{
    		stopTriggerScan(iCountReaderActive);
    	}
	}

	/**
	 * Logs both the table index and the slot it maps to before forwarding.
	 */
	public void writeTagData(int idxReader, byte[] sEPC, byte[] sData){
		
		SdmHandler.gLogger.putt("BuiltInReaderManager.writeEPCTagData[%d (%d)]\n", idxReader, IndexActiveReader[idxReader]);
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
	    if(reader != null){
	    	SdmHandler.gLogger.putt("BuiltInReaderManager.reader != null\n");
	    	reader.writeEPCTagData(sEPC, sData);
	    }
	}

	public void setPower(int idxReader, int power){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
	    if(reader != null) reader.setPower(power);
	}
    public void setPower(int power){
		setPower(0, power);
	}

    public int getPower(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
	    // -1 marks that no reader sat in the resolved slot.
	    int power = -1;
	    if(reader != null) power = reader.getPower();
		return power;
	}
    public int getPower(){
		return getPower(0);
	}

	public void setTriggerScanKeyCode(int idxReader, int triggerScanKeyCode){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		if(reader != null) reader.setTriggerScanKeyCode(triggerScanKeyCode);
	}
    public void setTriggerScanKeyCode(int triggerScanKeyCode){
		setTriggerScanKeyCode(0, triggerScanKeyCode);
	}

	public int getTriggerScanKeyCode(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		int code = -1;
		if(reader != null) code = reader.getTriggerScanKeyCode();
		return code;
	}
    public int getTriggerScanKeyCode(){
		return getTriggerScanKeyCode(0);
	}

	/**
	 * Walks all list slots rather than the table and releases only readers that report present
	 * now, so a second call skips an RS30 already released.
	 */
	public void releaseResource(){
		for(BuiltInReader reader : list){
			if(reader != null) {
				if(reader.isReaderPresent()){
					reader.releaseReaderResource();
				}
			}
		}		
	}
	
	/**
	 * Reads the flag field directly; no reader hook is involved, so it only reports what callers
	 * last set.
	 */
	public boolean getProcInvetory(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		boolean ans = false;
		if(reader != null) ans = reader.bProcInvetory;
		return ans;
	}
	public boolean getProcInvetory(){
		return getProcInvetory(0); 
	}

	public void setProcInvetory(int idxReader, boolean bProcInvetory){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		if(reader != null) reader.bProcInvetory = bProcInvetory;
	}
	public void setProcInvetory(boolean bProcInvetory){
		setProcInvetory(0, bProcInvetory);
	}

	public boolean getConstantRead(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		boolean ans = false;
		if(reader != null) ans = reader.bConstantRead;
		return ans;
	}
    public boolean getConstantRead(){
		return getConstantRead(0);
	}

    /**
     * Records the flag in the shared field before calling the reader's hook, so getConstantRead
     * reflects the request even when the hook does nothing.
     */
    public void setConstantRead(int idxReader, boolean bConstantRead){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		if(reader != null) {
			reader.bConstantRead = bConstantRead;
			reader.setConstantRead(bConstantRead);
		}
	}
    /**
     * Records the same flag as setConstantRead but sends it through the CModeCommand hook instead.
     */
    public void CModeCommand(int idxReader, boolean bConstantRead){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		if(reader != null) {
			reader.bConstantRead = bConstantRead;
			reader.CModeCommand(bConstantRead);
		}
	}
    public void setConstantRead(boolean bConstantRead){
		setConstantRead(0, bConstantRead);
	}

    public boolean setRegion(int idxReader, String region){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		// Stays false when the slot is null; otherwise it is whatever the reader returns.
		boolean bStatus = false;
		if(reader != null) bStatus = reader.setRegion(region);
		return bStatus;
	}
    public boolean setRegion(String region){
		return setRegion(0, region);
	}

    public String getRegion(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		// The empty-string default covers only a null slot; a reader may itself return null, as
		// RS30 does.
		String region = "";
		if(reader != null) region = reader.getRegion();
		return region;
	}
    public String getRegion(){
		return getRegion(0);
	}

    public String getTemperature(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		String temperature = "";
		if(reader != null) temperature = reader.getTemperature();
		return temperature;
	}
    public String getTemperature(){
		return getTemperature(0);
	}
    
    public String getFirmwareVersion(int idxReader){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		String firmwareVersion = "";
		if(reader != null) firmwareVersion = reader.getFirmwareVersion();
		return firmwareVersion;
	}
    public String getFirmwareVersion(){
		return getFirmwareVersion(0);
	}

    public void setWakeUp(int idxReader, boolean bEnable){
		BuiltInReader reader = list.get(IndexActiveReader[idxReader]);
		if(reader != null) reader.setWakeUp(bEnable);
		
	}

}
