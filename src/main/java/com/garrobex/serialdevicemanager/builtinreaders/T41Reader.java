/*
 * Drives a built-in RFID scanner through the RfidManager library on one device model and turns its
 * tag broadcasts into scan data posted with type code 2. init starts the library, and the
 * library's ready callback marks the reader usable. init also registers a receiver for the
 * tag-scanned, scan-started and scan-stopped broadcasts. A trigger scan is a single read: it
 * starts scanning and arms a one-second timeout, and the first tag seen before the timeout cancels
 * it and stops scanning. Continuous mode, set through CModeCommand, keeps scanning and posts every
 * tag, and every library call is skipped on other models.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.trimble.mcs.rfid.v1.RfidException;
import com.trimble.mcs.rfid.v1.RfidInfo;
import com.trimble.mcs.rfid.v1.RfidManager;
import com.trimble.mcs.rfid.v1.RfidParameters;
import com.trimble.mcs.rfid.v1.RfidStatusCallback;
import com.trimble.mcs.rfid.v1.aei.AeiTag;
import com.trimble.mcs.rfid.v1.aei.Railcar;

public class T41Reader extends BuiltInReader {

    /**
     * Set by init: true once RfidManager.init succeeds, false when either library setup step
     * throws, and left unchanged on other models.
     */
    boolean isReaderPresent;

    /**
     * Follows the library's broadcasts: set on the scan-started action and cleared on the
     * scan-stopped action, so stops from the tag handler and the timeout are only issued while a
     * scan is running.
     */
    boolean bScanningProc;

    /**
     * Both handler fields are non-null only while a single-scan timeout is pending; in single mode
     * onScanComplete drops any tag that arrives while timeoutRunnable is null.
     */
    private Handler 		mHandlerTimeout;
    private Runnable 		timeoutRunnable;
    private Context 		m_Context = null;
    private BroadcastReceiver mRecvr;
    private IntentFilter mFilter;

    /**
     * True while continuous reading is on; in that mode tags are posted without stopping the scan
     * or checking the timeout. init and both trigger methods clear it.
     */
    private boolean cMode;

    protected void setWakeUp( boolean wakeUpFlag ){
        SdmHandler.gLogger.putt("T41Reader. setWakeUp not implemented\n");
    }
    protected void writeEPCTagData(byte[] oldTagID, byte[] newTagID ){
        SdmHandler.gLogger.putt("T41Reader. writeEPCTagData not implemented\n");}


    /**
     * On the expected model this loads the two library classes by name; a ClassNotFoundException
     * is only logged and construction still completes.
     */
    T41Reader(Context contx){
        super(contx);
        if ( Build.MODEL.contentEquals("Juno_T41") ){

            try {
                SdmHandler.gLogger.putt("T41Reader. 1\n");
                Class.forName("com.trimble.mcs.rfid.v1.RfidManager");
                Class.forName("com.trimble.mcs.rfid.v1.RfidStatusCallback");
            } catch (ClassNotFoundException ex) {
                SdmHandler.gLogger.putt("Error T41Reader ClassNotFoundException %s\n", ex.toString());
            }
        }
    }

    /**
     * Returns false on any other model, and then registers no receiver; also returns false when
     * building the callback or RfidManager.init throws. Readiness (bBuiltItReady) is not set here
     * but later, when the library calls onAPIReady.
     */
    public boolean init( Context context ){
        SdmHandler.gLogger.putt("T41Reader.init()\n");
        this.m_Context = context;
        cMode = false;
        bScanningProc = false;
        boolean bReturnStatus = true;
        if (Build.MODEL.contentEquals("Juno_T41"))
        {
            RfidStatusCallback statusCallback;
            try {
                statusCallback = new RfidStatusCallback() {

                    @Override
                    public void onAPIReady() {
                        onRfidReady();
                    }
                };
            } catch (Exception ex) {
                SdmHandler.gLogger.putt("Error initializing RFID Manager: %s\n", ex.toString());
                isReaderPresent = false;
                return false;
            }

            try {
                // The receiver below is registered only after this succeeds, so a failed init
                // leaves no receiver registered.
                RfidManager.init(this.m_Context, 1, statusCallback);
                isReaderPresent = true;
                SdmHandler.gLogger.putt("===== T41Reader.Init: Ok!!! =====\n");
            } catch (RfidException ex) {
                SdmHandler.gLogger.putt("Error initializing RFID Manager: %s\n", ex.toString());
                isReaderPresent = false;
                return false;
            }
            mRecvr = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onScanComplete(intent);
                }

            };

            mFilter = new IntentFilter();

            mFilter.addAction("com.sdgsystems.android.rfid.RFID_TAG_SCANNED");
            mFilter.addAction("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION");
            mFilter.addAction("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION");
            // Tag data reaches this class only through these broadcasts, which the platform
            // delivers on the main thread to onScanComplete.
            this.m_Context.registerReceiver(mRecvr, mFilter);
        }
        else{
            bReturnStatus = false;
        }
        return bReturnStatus;
    }
    /**
     * Passes the base class context, which init then stores in m_Context.
     */
    protected void initReader(){
        init(this.context);
    }

    /**
     * Example: startScan succeeds and the one-second timeout is armed; a tag broadcast within that
     * second cancels the timeout, stops the scan and posts the tag. Otherwise the timeout stops
     * the scan and later tags are dropped. If startScan fails, no timeout is armed.
     */
    protected void startTriggerScan(){
        SdmHandler.gLogger.putt("T41Reader.startTriggerScan\n");
        cMode = false;
        if ( startScan() )
            StartTimeoutSingleScan();
    }
    protected void startConstantTriggerScan(){}
    /**
     * Cancels any pending single-scan timeout before stopping, so the timer cannot fire later and
     * issue a second stop.
     */
    protected void stopTriggerScan(){
        cMode = false;
        removeCallbacksFunc();
        stopScan();
    }

    protected boolean isReaderPresent(){
        return isReaderPresent;
    }
    /**
     * This is the same code passed to postScanData for every tag this reader reports.
     */
    protected int getType(){ return 2; }
    protected boolean setRegion( String regionStr ){ return false;}
    protected String getRegion(){ return null; }
    protected String getTemperature(){ return null; }
    protected String getFirmwareVersion(){ return null; }
    protected int getTriggerScanKeyCode(){
        return triggerScanKeyCode;
    }
    protected void setTriggerScanKeyCode( int keyCode ){
        triggerScanKeyCode = keyCode;
    }
    protected void setConstantRead( boolean flag ){}
    /**
     * Any pending single-scan timeout is cancelled first; otherwise it could fire after continuous
     * mode starts and stop that scan.
     */
    protected void CModeCommand(boolean flag)  {
        SdmHandler.gLogger.putt("T41Reader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady,flag );
        removeCallbacksFunc();
        cMode = flag;
        if (cMode)
            startScan();
        else
            stopScan();
    }
    protected void releaseReaderResource(){
        this.deinit();
    }
    /**
     * The cached power field changes only after setParameters succeeds; on failure, or on another
     * model, it keeps its old value.
     */
    public void		setPower( int val ){
        if ( Build.MODEL.contentEquals("Juno_T41"))
        {
            try {
                RfidParameters params = RfidManager.getParameters();
                SdmHandler.gLogger.putt("T41Reader.set RFID power param: %d\n", val);
                params.setReadPower(val);
                RfidManager.setParameters(params);
                power = val;
            } catch (RfidException ex) {
                SdmHandler.gLogger.putt("T41Reader.Error setting RFID power param: %s\n",
                        ex.toString());
            }
        }
    }
    /**
     * On the expected model this returns the library's current read power, writing the same
     * parameters back first. On another model, or when a call throws, it falls back to the value
     * cached by setPower.
     */
    protected int	getPower(){
        if ( Build.MODEL.contentEquals("Juno_T41"))
        {
            try {
                RfidParameters params = RfidManager.getParameters();
                RfidManager.setParameters(params);
                RfidInfo info = RfidManager.getInfo();
                SdmHandler.gLogger.putt("T41Reader.min power: %d, max power: %d, cur power: %d\n",
                        info.getPowerMin(),
                        info.getPowerMax(),
                        params.getReadPower());
                return params.getReadPower();
            } catch (RfidException ex) {
                SdmHandler.gLogger.putt("T41Reader.Error setting RFID param: %s\n",ex.toString());
            }
        }
        return power;
    }

    /**
     * Runs from the library's onAPIReady callback; bBuiltItReady becomes true only if reading the
     * parameters and info succeeds, otherwise the reader stays not ready.
     */
    private void onRfidReady() {
        SdmHandler.gLogger.putt("T41Reader.onRfidReady\n");
        try {

            RfidParameters params = RfidManager.getParameters();
            RfidInfo info = RfidManager.getInfo();
            SdmHandler.gLogger.putt("T41Reader.min power: %d, max power: %d, cur power: %d\n",
                    info.getPowerMin(),
                    info.getPowerMax(),
                    params.getReadPower());
            bBuiltItReady = true;

        } catch (RfidException ex) {
            SdmHandler.gLogger.putt("T41Reader.Error setting RFID param: %s\n",ex.toString());
        }
    }

    /**
     * Returns true only when RfidManager.deinit succeeds on the expected model, and any pending
     * timeout is cancelled first. mRecvr is nulled after unregistering, so a second successful
     * call skips that step.
     */
    public boolean deinit() {
        if (Build.MODEL.contentEquals("Juno_T41")){
            removeCallbacksFunc();
            try {
                SdmHandler.gLogger.putt("T41Reader.deinit\n");
                RfidManager.deinit();
                if (mRecvr != null) {
                    m_Context.unregisterReceiver(mRecvr);
                    mRecvr = null;
                }
                return true;
            } catch (RfidException ex) {
                SdmHandler.gLogger.putt("T41Reader.RfidManager.deinit failed: %s\n",ex.toString());

                context.unregisterReceiver(mRecvr);
            }
        }
        return false;
    }

    /**
     * Returns true when the library accepted the start request. On RfidException it issues a stop
     * and returns false, which keeps startTriggerScan from arming a timeout.
     */
    public boolean startScan() {

        if ( Build.MODEL.contentEquals("Juno_T41"))
        {
            // Start scanning and processing for tags
            try {
                SdmHandler.gLogger.putt("T41Reader.FRfidManager.startScan\n");
                RfidManager.startScan();
                return true;
            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.Failed to start scan: %s\n",e.toString());
                // Try to stop scan
                stopScan();
            }
        }
        return false;
    }

    /**
     * Returns false on another model or when the library throws; no caller in this class uses the
     * result.
     */
    public boolean stopScan() {
        if (Build.MODEL.contentEquals("Juno_T41"))
        {
            // Stop the current scan
            try {
                SdmHandler.gLogger.putt("T41Reader.FRfidManager.stopScan\n");
                RfidManager.stopScan();
                return true;
            } catch (RfidException ex) {
                SdmHandler.gLogger.putt("T41Reader.Failed to stop scan: %s\n", ex.toString());
            }
        }
        return false;
    }

    // Called when a tag is scanned or scanning starts or stops
    private void onScanComplete(Intent intent) {
        String id, action;
        // Get the Intent's action string.
        action = intent.getAction();
        SdmHandler.gLogger.putt("T41Reader.onScanComplete: %s\n", action);
        // Tag broadcasts carry the tag id in the FIELD_ID extra; the start and stop actions only
        // update bScanningProc.
        if (action.equals("com.sdgsystems.android.rfid.RFID_TAG_SCANNED"))
        {
            // Update data from the returned EPC data.
            id = intent.getStringExtra("com.sdgsystems.android.rfid.FIELD_ID");
            SdmHandler.gLogger.putt("T41Reader.onScanComplete.RFID_FIELD_ID [cMode=%B]: %s\n",cMode, id);
            // In single mode, a tag with no pending timeout is dropped. This happens when no
            // trigger scan was started, when it timed out, or when an earlier tag already
            // cancelled the timeout.
            if ( !cMode ){
                if ( timeoutRunnable == null){
                    SdmHandler.gLogger.putt("T41Reader.onScanComplete.return!!! \n");
                    return;
                }
                SdmHandler.gLogger.putt("T41Reader.onScanComplete.received scan in Single mode. Need to STOP \n");
                removeCallbacksFunc();
                if ( bScanningProc )
                    stopScan();
            }
            AeiTag tag=null;
            try {
                // A decode failure is logged and leaves tag null, so the id is then posted as
                // formatted EPC data.
                tag = AeiTag.decodeTagData(id);
            } catch (RfidException e) {
                SdmHandler.gLogger.putt("T41Reader.RfidException.%s!!! \n", e.getMessage());
                e.printStackTrace();
            }
            // Only equipment groups 19 and 14 are cast to Railcar and reported by car number;
            // every other decoded tag, or a null tag, goes to the else branch.
            if( (tag != null) && ((tag.getEquipmentGroup() == 19) || (tag.getEquipmentGroup() == 14)))
            {
                Railcar railcar = (Railcar)tag;
                SdmHandler.gLogger.putt("Railcar scanned: %s\n",railcar.getCarNumber());
                postScanData(2, String.valueOf(railcar.getCarNumber()) );
            }
            else{
                id = formatEPCData(id);
                postScanData(2,id);
            }
        } else if (action.equals("com.sdgsystems.android.rfid.RFID_STOP_SCAN_NOTIFICATION")) {
            SdmHandler.gLogger.putt("T41Reader.Scanning stopped\n");
            bScanningProc = false;
        }
        else if (action.equals("com.sdgsystems.android.rfid.RFID_START_SCAN_NOTIFICATION")) {
            SdmHandler.gLogger.putt("T41Reader.Scanning started\n");
            bScanningProc = true;
        }
    }
    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
     * After 1000 ms the runnable clears both timeout fields and stops the scan only if one is
     * still running.
     */
    void StartTimeoutSingleScan() {
        SdmHandler.gLogger.putt("T41Reader.StartTimeoutScan\n");
        mHandlerTimeout = new Handler();
        timeoutRunnable = new Runnable(){
            public void run(){
                timeoutRunnable = null;
                mHandlerTimeout = null;
                SdmHandler.gLogger.putt("T41Reader.timeoutRunnable.run()\n");
                if ( bScanningProc ){
                    stopScan();
                }
            }
        };

        mHandlerTimeout.postDelayed(timeoutRunnable, 1000);
    }
    /**
     * Cancels the pending timeout, if any, and clears both fields; when none is pending it only
     * logs. Every stop and mode change calls this first, so a stale timer cannot act later.
     */
    void removeCallbacksFunc(){

        if ( mHandlerTimeout != null ){
            SdmHandler.gLogger.putt("T41Reader.removeCallbacksFunc" +
                    "removeCallbacksFunc.true\n" );
            if ( timeoutRunnable != null ){
                mHandlerTimeout.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
            mHandlerTimeout = null;

        }
        else{
            SdmHandler.gLogger.putt("T41Reader.removeCallbacksFunc" +
                    "removeCallbacksFunc.false\n" );
        }
    }
}
