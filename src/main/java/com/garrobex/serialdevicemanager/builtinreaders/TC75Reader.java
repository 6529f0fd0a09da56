/*
 * Receives barcode data that arrives as a broadcast with a custom action and posts it with type
 * code 7. initReader registers the receiver only when the model name contains TC75, and
 * releaseReaderResource unregisters it. The trigger, power and mode methods do nothing, because
 * scans arrive by broadcast alone.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class TC75Reader extends BuiltInReader {

    boolean isReaderPresent;
    /**
     * The receiver filters on this exact action string; scans broadcast under any other action
     * never reach it.
     */
    public static final String SM_BCAST_TC75_SCAN_API = "TC75-barcode-scan";
    private Context m_Context = null;
    protected void setWakeUp( boolean flag ){
        SdmHandler.gLogger.putt("TC75. setWakeUp not implemented\n");
    }
    protected void writeEPCTagData(byte[] oldEPCTagID, byte[] newEPCTagID){
        SdmHandler.gLogger.putt("TC75. writeEPCTagData not implemented\n");}

    /**
     * Reads the data from the first extra key and falls back to the second; when both are null the
     * broadcast is dropped without posting anything.
     */
    BroadcastReceiver scanReceiver = new BroadcastReceiver(){
        public void onReceive(Context mcontext, Intent intent) {
            String action = intent.getAction();
            if ( action.equals(SM_BCAST_TC75_SCAN_API) ){
                SdmHandler.gLogger.putt("received TC75 braodcast scan\n");
                String data = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                if ( data ==  null ){
                    SdmHandler.gLogger.putt("received TC75 braodcast first scan data is null\n");
                    data = intent.getStringExtra("com.symbol.datawedge.data_string");
                    if ( data ==  null ){
                        SdmHandler.gLogger.putt("received TC75 braodcast second scan data is null\n");
                        return;
                    }
                }
                postScanData( 7, data );
            }
        }
    };

    TC75Reader(Context contx){
        super(contx);
        this.m_Context = contx;
    }
    protected void initReader(){
        // Replaces the constructor's context with the base class context before registering.
        this.m_Context = this.context;
        if ( Build.MODEL.contains("TC75"))
        {
            isReaderPresent = true;
            m_Context.registerReceiver(scanReceiver, new IntentFilter(SM_BCAST_TC75_SCAN_API));
        }
        else{
            isReaderPresent = false;
            SdmHandler.gLogger.putt("TC75Reader  NOT FOUND\n");

        }
    }
    /**
     * Unregisters without checking anything, so it expects initReader to have registered the
     * receiver first.
     */
    protected void releaseReaderResource(){
        m_Context.unregisterReceiver(scanReceiver);
    }
    protected void startTriggerScan(){}
    protected void startConstantTriggerScan(){}
    protected void stopTriggerScan(){}
    protected int	getPower(){ return 0; }
    protected void	setPower( int val ){}
    protected boolean isReaderPresent(){
        return isReaderPresent;
    }
    protected int getType(){ return 7; }
    protected boolean setRegion( String regionStr ){ return false;}
    protected String getRegion(){ return null;}
    protected String getTemperature(){ return null;}
    protected String getFirmwareVersion(){ return null;}
    protected int getTriggerScanKeyCode(){ return 0; }
    protected void setTriggerScanKeyCode( int keyCode ){}
    protected void setConstantRead( boolean flag ){}
    protected void CModeCommand(boolean flag)  {}
}
