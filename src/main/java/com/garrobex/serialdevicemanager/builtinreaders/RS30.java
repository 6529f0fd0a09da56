/*
 * Adapts the EltaLia barcode ReaderManager to the BuiltInReader hooks, working mainly through
 * broadcast intents. initReader registers a receiver for the reader service's actions and then
 * obtains the ReaderManager instance; a non-null instance is what marks the reader present. When
 * the service reports it is connected, the receiver runs configRS30 to activate the reader, log
 * its type and turn off keyboard emulation. Decoded barcodes arrive by broadcast and go to
 * postScanData. The scan, power, region and tag hooks only log or return fixed values, and
 * releaseReaderResource drops the instance and unregisters the receiver.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.eltalia.barcode.ReaderManager;
import com.eltalia.barcode.decoder.BcReaderType;
import com.eltalia.barcode.decoder.ClResult;
import com.eltalia.barcode.decoder.KeyboardEmulationType;
import com.eltalia.barcode.decoderparams.ReaderOutputConfiguration;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class RS30 extends BuiltInReader{


    /**
     * Created by BuiltInReaderManager only when Build.MODEL contains BUILTIN_RS30_NAME.
     */
    RS30(Context context){
        super(context);
    }


    /**
     * Null before initReader, after a failed InitInstance and after releaseReaderResource;
     * isReaderPresent and every step of configRS30 test it.
     */
    private ReaderManager readerManager = null;

    @Override
    protected void initReader() {

        // The receiver is registered before InitInstance. If that call returns null the receiver
        // is unregistered again, so a failed init leaves no receiver behind and the manager then
        // treats this reader as absent.
        context.registerReceiver(m_bcastReceiver, createIntentFilter());

        readerManager = ReaderManager.InitInstance(context);


        if (readerManager != null){
            SdmHandler.gLogger.putt("++++++ RS_30 reader manager NOT NULL ++++++\n");
            // Only this success path marks the reader ready.
            bBuiltItReady = true;
        }
        else{
            SdmHandler.gLogger.putt("++++++ RS_30 reader manager NULL ++++++\n");
            context.unregisterReceiver(m_bcastReceiver);
        }

    }

    @Override
    protected void startTriggerScan() {
        SdmHandler.gLogger.putt (" RS_30  startTriggerScan NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void startConstantTriggerScan() {
        SdmHandler.gLogger.putt (" RS_30  startConstantTriggerScan NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void stopTriggerScan() {
        SdmHandler.gLogger.putt (" RS_30  stopTriggerScan NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    /**
     * Returns the last value given to setPower, or 0 if setPower was never called, since the base
     * constructor leaves power unset.
     */
    @Override
    protected int getPower() {
        SdmHandler.gLogger.putt (" RS_30  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        return power;
    }

    @Override
    protected void setPower(int power) {
        this.power = power;
        SdmHandler.gLogger.putt (" RS_30  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected boolean isReaderPresent() {
        return readerManager != null;
    }

    @Override
    protected int getType() {
        return BuiltInReader.BUILTIN_RS30;
    }

    /**
     * Always false; the getters below return null, which the manager passes on unchanged instead
     * of its empty-string default.
     */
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

    /**
     * The key code is only stored and returned; nothing in this class acts on it.
     */
    @Override
    protected int getTriggerScanKeyCode() {
        return triggerScanKeyCode;
    }

    @Override
    protected void setTriggerScanKeyCode(int triggerScanKeyCode) {
        this.triggerScanKeyCode = triggerScanKeyCode;
    }

    /**
     * Does nothing; the manager still records the flag in bConstantRead before calling this.
     */
    @Override
    protected void setConstantRead(boolean bConstantRead) {
    }

    @Override
    protected void CModeCommand(boolean bEnable) {
        SdmHandler.gLogger.putt ("RS_30. CModeCommand NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void setWakeUp(boolean bEnable) {
        SdmHandler.gLogger.putt ("RS_30. setWakeUp NOT IMPLEMENTED FOR THIS SCANNER\n");
    }

    @Override
    protected void writeEPCTagData(byte[] sEPC, byte[] sData) {
    	SdmHandler.gLogger.putt ("RS_30. writeEPCTagData NOT IMPLEMENTED FOR THIS SCANNER\n");
    	
    }

    /**
     * After this, isReaderPresent is false, so BuiltInReaderManager.releaseResource skips this
     * reader on a later call. That keeps the receiver from being unregistered twice, which Android
     * rejects with IllegalArgumentException.
     */
    @Override
    protected void releaseReaderResource() {
        readerManager = null;
        context.unregisterReceiver(m_bcastReceiver);
    }

    /**
     * Dispatches on the intent action. Only PASS_DATA_2_APP and SERVICE_CONNECTED do more than
     * log, and each of the seven branches matches an action added in createIntentFilter.
     */
    BroadcastReceiver m_bcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SdmHandler.gLogger.putt ("Broadcast message: %s\n", action);
            if (action.equals("com.eltalia.barcodebaseapi.enable_2D_Reader"))
            {
            	SdmHandler.gLogger.putt ("######## GeneralString.Intent_ENABLE_2D_READER #####\n");
            }
            else if (action.equals("android.intent.action.FUNC_BUTTON")){
                SdmHandler.gLogger.putt ("######## GeneralString.Intent_FUNC_BUTTON #####\n");
            }
            else if (action.equals("android.intent.action.FUNC_RELEASE_BUTTON")){

                SdmHandler.gLogger.putt ("######## GeneralString.Intent_FUNC_RELEASE_BUTTON #####\n");
            }
            else if (action.equals("com.eltalia.barcodebaseapi.PASS_DATA_2_APP")){
                SdmHandler.gLogger.putt ("######## GeneralString.Intent_PASS_TO_APP #####\n");
                // The decoded text travels in the Decoder_Data extra; when it is missing, nothing
                // is posted.
                String barcodeStr = intent.getStringExtra("Decoder_Data");
                if(barcodeStr!=null)
                {
                	SdmHandler.gLogger.putt ("######## GeneralString.Intent_PASS_TO_APP DATA : %s\n", barcodeStr);
                    // Barcode text is posted as received, without going through formatEPCData.
                    postScanData(BuiltInReader.BUILTIN_RS30, barcodeStr);
                }
            }
            else if (action.equals("com.eltalia.barcodebaseapi.SERVICE_CONNECTED")){
                SdmHandler.gLogger.putt ("######## GeneralString.Intent_READERSERVICE_CONNECTED #####\n");
                // Runs on each SERVICE_CONNECTED broadcast. configRS30 calls SetActive or
                // Set_ReaderOutputConfiguration only when the current state differs, so a repeated
                // connection mostly re-reads and logs.
                configRS30();
            }
            else if(action.equals("com.eltalia.barcodebaseapi.GET_DATA"))
    		   {
                SdmHandler.gLogger.putt("######## GeneralString.Intent_RECEIVE_DATA #####\n");
    		   }
    		else if(action.equals("com.eltalia.barcodebaseapi.SOFTTRIGGER_DATA"))
		    {
		    	
                SdmHandler.gLogger.putt("######## GeneralString.Intent_SOFTTRIGGER_DATA #####\n");
		    }
        }
    };

    /**
     * Lists the seven actions the receiver branches on; an action left out here never reaches
     * onReceive.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.eltalia.barcodebaseapi.SERVICE_CONNECTED");
        intentFilter.addAction("android.intent.action.FUNC_BUTTON");
        intentFilter.addAction("android.intent.action.FUNC_RELEASE_BUTTON");
        intentFilter.addAction("com.eltalia.barcodebaseapi.PASS_DATA_2_APP");
        intentFilter.addAction("com.eltalia.barcodebaseapi.GET_DATA");
        intentFilter.addAction("com.eltalia.barcodebaseapi.SOFTTRIGGER_DATA");
        intentFilter.addAction("com.eltalia.barcodebaseapi.enable_2D_Reader");


        return intentFilter;
    }

    /**
     * Three steps sit in separate try blocks, so an exception in one is logged and the later steps
     * still run.
     */
    private void configRS30(){

        // Stays false if GetActive throws or readerManager is null, which leads to the SetActive
        // attempt below.
        boolean isActive=false;

        try
        {
            if(readerManager!=null)
            {
                isActive= readerManager.GetActive();
                SdmHandler.gLogger.putt("++++++ RS_30 reader get active ++++++\n");
            }
        }
        catch (Exception e) {
            SdmHandler.gLogger.putt("++++++ RS_30 Exception GetActive++++++\n");
            e.printStackTrace();
        }

        if (!isActive) {
            SdmHandler.gLogger.putt("++++++ RS_30 reader doesnot active ++++++\n");
            try {
                if (readerManager != null) {
                    // Results other than S_ERR and S_OK go unlogged, and nothing retries a failed
                    // activation.
                    ClResult result = readerManager.SetActive(true);
                    if (result == ClResult.S_ERR) {
                        SdmHandler.gLogger.putt("++++++ RS_30 reader set active S_ERR ++++++\n");
                    } else if (result == ClResult.S_OK) {
                        SdmHandler.gLogger.putt("++++++ RS_30 reader set active S_OK ++++++\n");
                    }
                }
            } catch (Exception e) {
                SdmHandler.gLogger.putt("++++++ RS_30 Exception SetActive++++++\n");
                e.printStackTrace();
            }
        }
        else
        {
            SdmHandler.gLogger.putt("++++++ RS_30 reader is active ++++++\n");
        }

        try
        {
            if(readerManager!=null)
            {
                // The reader type is only logged; a type outside the four checked logs nothing.
                BcReaderType readerType = readerManager.GetReaderType();
                if(readerType == BcReaderType.CL_1D_SM1)
                {
                    SdmHandler.gLogger.putt("++++++ RS_30 reader readerType CL_1D_SM1++++++\n");
                }
                else if(readerType == BcReaderType.Moto_1D_SE955)
                {
                    SdmHandler.gLogger.putt("++++++ RS_30 reader readerType Moto_1D_SE955++++++\n");
                }
                else if(readerType == BcReaderType.Moto_1D_SE965)
                {
                    SdmHandler.gLogger.putt("++++++ RS_30 reader readerType Moto_1D_SE965++++++\n");
                }
                else if(readerType == BcReaderType.Moto_2D_4500)
                {
                    SdmHandler.gLogger.putt("++++++ RS_30 reader readerType Moto_2D_4500++++++\n");
                }
            }
        }
        catch (Exception e) {
            SdmHandler.gLogger.putt("++++++ RS_30 Exception GetReaderType++++++\n");
            e.printStackTrace();
        }

        try{
            SdmHandler.gLogger.putt("++++++ RS_30 ReaderConfiguration ++++++\n");
            if(readerManager!=null)
            {
                // Filled by Get_ReaderOutputConfiguration and, when needed, written back with only
                // enableKeyboardEmulation changed, so the other values read are sent back as they
                // were.
                ReaderOutputConfiguration settings = new ReaderOutputConfiguration();
                ClResult result = readerManager.Get_ReaderOutputConfiguration(settings);
                if(result == ClResult.S_ERR){
                    SdmHandler.gLogger.putt("++++++ RS_30 reader getOutputConfigResult S_ERR ++++++\n");
                }else if(result == ClResult.S_OK){
                    SdmHandler.gLogger.putt("++++++ RS_30 readergetOutputConfigResult S_OK ++++++\n");

                    // Keyboard emulation would type scans into the focused view, so turn it off
                    if(KeyboardEmulationType.None != settings.enableKeyboardEmulation){

                        // onReceive runs on the main thread for a receiver registered without a
                        // handler, so the Toast can be shown directly.
                        Toast.makeText(context, "Disabling Keyboard Emulation", Toast.LENGTH_SHORT).show();
                        
                        SdmHandler.gLogger.putt("++++++ RS_30 reader Enable_State.TRUE == settings.enableKeyboardEmulation ++++++\n");
                        settings.enableKeyboardEmulation = KeyboardEmulationType.None;

                        // Written back only when emulation was on; once it is None, later
                        // connections skip this Set call.
                        result = readerManager.Set_ReaderOutputConfiguration(settings);

                        if(result == ClResult.S_ERR)
                        {
                            SdmHandler.gLogger.putt("++++++ RS_30 reader outputConfigResult S_ERR ++++++\n");
                        }
                        else if(result == ClResult.S_OK)
                        {
                            SdmHandler.gLogger.putt("++++++ RS_30 reader outputConfigResult S_OK ++++++\n");
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            SdmHandler.gLogger.putt("++++++ Exception settings++++++\n");
            e.printStackTrace();
        }
    }


}
